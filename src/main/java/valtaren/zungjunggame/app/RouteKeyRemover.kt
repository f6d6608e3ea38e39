/*
 * Wraps routeUiState.remove as a plain (RouteKey) -> Unit function.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.RouteKey

private class RouteKeyRemover(
    private val routeUiState: RouteUiState,
) : ((RouteKey) -> Unit) {
    override fun invoke(key: RouteKey) {
        routeUiState.remove(key)
    }
}
