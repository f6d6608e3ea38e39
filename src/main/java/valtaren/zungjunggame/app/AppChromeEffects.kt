/*
 * Carries out chrome actions. Showing and hiding the menu go to the route controller for the
 * current session kind; fullscreen and exit call the lambdas passed in.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.runtime.RouteController
import valtaren.zungjunggame.session.SessionRegistry
import valtaren.zungjunggame.ui.stack.SessionKind

class AppChromeEffects(
    private val sessionRegistry: SessionRegistry,
    private val routes: RouteController,
    private val toggleFullscreen: () -> Unit,
    private val exitApp: () -> Unit,
) : ChromeEffects {
    /**
     * Read from the registry on every access, so menu calls use the kind that is current when they
     * run.
     */
    private val kind: SessionKind
        get() = sessionRegistry.kind

    override fun showMenu() = routes.showGameMenuCard(kind)

    override fun hideMenu() = routes.hideGameMenuCard(kind)

    /**
     * The explicit invoke calls the constructor lambda, not this method.
     */
    override fun toggleFullscreen() = toggleFullscreen.invoke()

    override fun exitApp() = exitApp.invoke()
}
