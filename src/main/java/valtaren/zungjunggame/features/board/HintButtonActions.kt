package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * 힌트 버튼 탭 액션을 [Intent.Hint] 로 변환. 그 외 액션은 null.
 */
internal object HintButtonActions : RouteActions {
    const val TAP = "hintButton.tap"

    /**
     * Only the tap id maps to an intent; any other action on this route returns null and is left
     * unhandled here.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        TAP -> Intent.Hint
        else -> null
    }
}
