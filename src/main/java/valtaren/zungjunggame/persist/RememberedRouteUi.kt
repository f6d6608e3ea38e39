/*
 * Maps each route key to a remembered UI value; EMPTY holds none.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.ui.RouteUiValue

data class RememberedRouteUi(
    val entries: Map<String, RouteUiValue>,
) {
    companion object {
        val EMPTY = RememberedRouteUi(emptyMap())
    }
}
