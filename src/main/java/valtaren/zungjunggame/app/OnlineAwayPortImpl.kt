/*
 * Shows and hides the away overlay through the router in the holder's single slot. Show pushes
 * only when the route is not open, and both calls do nothing until the slot is filled.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.online.OnlineAwayPort
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router

/** Оверлей «вас нет на сервере»; открывается не более одного раза. */
private class OnlineAwayPortImpl(routerHolder: Array<Router?>, awayRoute: Route.Overlay) : OnlineAwayPort {
    private val rh = routerHolder
    private val awayRoute = awayRoute

    override fun show() {
        val router = rh[0] ?: return
        if (!router.isOpen(awayRoute.key)) router.push(awayRoute)
    }

    override fun hide() {
        rh[0]?.remove(awayRoute.key)
    }
}
