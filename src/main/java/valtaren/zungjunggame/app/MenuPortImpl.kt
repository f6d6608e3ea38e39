package valtaren.zungjunggame.app

import valtaren.zungjunggame.session.hosts.FreePlayMenuPort
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router

/** Модалка меню местной партии; здесь нужно только её закрытие. */
private class MenuPortImpl(
    private val routerHolder: Array<Router?>,
    private val menuRoute: Route.Modal,
) : FreePlayMenuPort {

    override fun hide() {
        // A missing router makes closing a no-op rather than an error.
        routerHolder[0]?.remove(menuRoute.key)
    }
}
