/*
 * Maps notice route events to intents: a closing verdict becomes the dismiss action, which
 * resolves to going back, as a tap outside does.
 */
package valtaren.zungjunggame.features.notices

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.runtime.RouteIds
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.stack.Route

object NoticesActions : RouteActions {
    const val DISMISS = "notices.dismiss"

    fun actionFor(verdict: ModalVerdict): ComponentAction? =
        if (verdict.close) ComponentAction(DISMISS) else null

    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? = if (action.id == DISMISS) Intent.Back else null

    override fun outside(): Intent = Intent.Back

    /**
     * The notice_popup route dismisses with its own intent; every other route using these actions
     * gets the list dismissal.
     */
    override fun back(route: Route): Intent =
        if (RouteIds.catalogIdOf(route) == "notice_popup") Intent.NoticePopupDismiss else Intent.NoticesDismiss
}
