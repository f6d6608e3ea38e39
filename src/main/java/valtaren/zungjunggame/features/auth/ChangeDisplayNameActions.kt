package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * 닉네임 변경 카드의 action 매핑. 같은 카드를 [FirstLoginAliasActions] 와 공유하되 Intent 가 다르다.
 *  - submit: 닉네임 저장.
 *  - back: 취소. back 키와 카드 바깥 클릭도 취소로 처리한다.
 */
object ChangeDisplayNameActions : RouteActions {
    /**
     * Back, an outside click and the back button all give the same cancel Intent, so every way of
     * closing discards the edit.
     */
    override fun back(route: Route): Intent = Intent.CancelDisplayName
    override fun outside(): Intent = Intent.CancelDisplayName
    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? = when (action.id) {
        // Any other action id returns null, leaving it unhandled by this route.
        AliasCardActionIds.SUBMIT -> Intent.SaveDisplayName
        AliasCardActionIds.BACK -> Intent.CancelDisplayName
        else -> null
    }
}
