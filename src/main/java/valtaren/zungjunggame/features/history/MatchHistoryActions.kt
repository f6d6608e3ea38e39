package valtaren.zungjunggame.features.history

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.stack.Route

/**
 * 매치 히스토리 모달의 액션 id 와 그 id 를 [Intent] 로 바꾸는 매핑.
 */
object MatchHistoryActions : RouteActions {

    const val DISMISS = "matchHistory.dismiss"
    const val LOAD_MORE = "matchHistory.loadMore"

    /**
     * 닫기 판정([ModalVerdict.close])은 [DISMISS], 더보기 셀 선택은 [LOAD_MORE] 액션이 된다. 그 외에는
     * 액션이 없다.
     */
    fun actionFor(verdict: ModalVerdict): ComponentAction? = when {
        verdict.close -> ComponentAction(DISMISS)
        // This id has to match the id of the overlay's load-more cell. Otherwise the cell produces
        // no action.
        verdict.selectedId == "load_more" -> ComponentAction(LOAD_MORE)
        else -> null
    }

    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        DISMISS -> Intent.Back
        LOAD_MORE -> Intent.LoadMoreMatchHistory
        else -> null
    }

    /**
     * A tap outside the panel goes back directly; only the system back in the next line sends the
     * dedicated dismiss intent.
     */
    override fun outside(): Intent = Intent.Back
    override fun back(route: Route): Intent = Intent.MatchHistoryDismiss
}
