package valtaren.zungjunggame.app

import valtaren.zungjunggame.session.hosts.FreePlayBreakdownPort
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router

/**
 * Оверлей разбора. Повторный [show] при уже открытом оверлее ничего не делает;
 * [hide] убирает именно этот узел.
 */
private class BreakdownPortImpl(
    private val routerHolder: Array<Router?>,
    private val breakdownRoute: Route.Overlay,
) : FreePlayBreakdownPort {
    override fun show() {
        // No router yet means nothing is shown; the call is silently dropped.
        val router = routerHolder[0] ?: return
        // Guards against pushing a second copy of the same overlay.
        if (router.isOpen(breakdownRoute.key)) return
        router.pushContent(breakdownRoute)
    }

    override fun hide() {
        // removeExact targets only this overlay's key.
        routerHolder[0]?.removeExact(breakdownRoute.key)
    }
}
