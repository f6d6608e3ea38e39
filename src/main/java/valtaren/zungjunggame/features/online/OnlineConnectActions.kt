package valtaren.zungjunggame.features.online

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/** 연결 경로의 [RouteActions] 인스턴스. */
object OnlineConnectActions : RouteActions {

    /**
     * These IDs are the only ones toIntent maps; any other action ID yields a null intent, so a
     * new button needs a constant here and a branch in both toIntent and idFor.
     */
    const val RETRY = "onlineConnect.retry"
    const val CANCEL = "onlineConnect.cancel"
    const val SIGN_IN = "onlineConnect.signIn"
    const val RETURN_HOME = "onlineConnect.returnHome"

    /**
     * Route is ignored, so the same mapping applies to every route registered with this object.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        RETRY -> Intent.OnlineConnectRetry
        RETURN_HOME -> Intent.OnlineReturnHome
        CANCEL -> Intent.OnlineConnectCancel
        SIGN_IN -> Intent.OnlineConnectSignIn
        else -> null
    }

    /**
     * 브릿지가 넘긴 표준 포인터 히트 결과를 연결 경로의 표준 액션으로 매핑한다.
     */
    fun actionFor(result: OnlineConnectOverlay.PointerResult): ComponentAction? {
        // Panel and outside hits give no ID, so the bridge gets null and no action is raised for
        // them.
        val id = idFor(result) ?: return null
        return ComponentAction(id)
    }

    /**
     * 브릿지가 넘긴 표준 포인터 히트 결과를 연결 경로의 액션 ID 로 매핑한다.
     * 패널·바깥 히트는 액션이 없다(null).
     */
    fun idFor(result: OnlineConnectOverlay.PointerResult): String? = when (result) {
        OnlineConnectOverlay.PointerResult.Retry -> RETRY
        OnlineConnectOverlay.PointerResult.Cancel -> CANCEL
        OnlineConnectOverlay.PointerResult.SignIn -> SIGN_IN
        OnlineConnectOverlay.PointerResult.ReturnHome -> RETURN_HOME
        OnlineConnectOverlay.PointerResult.Panel,
        OnlineConnectOverlay.PointerResult.Outside -> null
    }
}
