/*
 * Shows alias editing as modal routes on the router, with the route's presence on the stack as the
 * only record of which kind is open. Every query and setter first checks that route, then reads or
 * writes the shared overlay.
 */
package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router

/**
 * Desktop strategy: each alias surface is a stacked modal route, pushed
 * and removed around the SHARED [AliasCardOverlay] instance, which holds
 * the edited text and the busy and error state.
 */
internal class StackAliasPrompt(
    private val router: () -> Router?,
    private val overlay: AliasCardOverlay,
) : AliasPrompt {

    private fun isRouteOpen(id: String): Boolean {
        // With no router, every kind counts as closed, so the setters do nothing.
        val nav = router() ?: return false
        return nav.isOpen(Route.Modal(id).key)
    }

    private fun push(id: String) {
        val nav = router() ?: return
        if (!nav.isOpen(Route.Modal(id).key)) nav.push(Route.Modal(id))
    }

    private fun remove(id: String) {
        router()?.remove(Route.Modal(id).key)
    }

    override fun show(kind: AliasPrompt.Kind, seed: String) {
        // Returns early if the route is already open, so the overlay keeps its current text.
        if (isRouteOpen(kind.routeId)) return
        // The seed goes into the shared overlay before the route is pushed.
        overlay.edit(seed)
        push(kind.routeId)
    }

    override fun hide(kind: AliasPrompt.Kind) {
        remove(kind.routeId)
    }

    override fun isOpen(kind: AliasPrompt.Kind) = isRouteOpen(kind.routeId)

    override fun isBusy(kind: AliasPrompt.Kind) = isOpen(kind) && overlay.busy

    override fun text(kind: AliasPrompt.Kind) = if (isOpen(kind)) overlay.aliasText else ""

    override fun setBusy(kind: AliasPrompt.Kind, busy: Boolean) {
        if (!isOpen(kind)) return
        overlay.busy = busy
    }

    override fun setError(kind: AliasPrompt.Kind, message: String) {
        if (!isOpen(kind)) return
        overlay.setError(message)
    }
}
