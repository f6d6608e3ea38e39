package valtaren.zungjunggame.ui

import valtaren.zungjunggame.ui.stack.RouteKey

/**
 * Looks up built layouts by route key.
 */
fun interface LayoutLookup {
    /** The layout for [route]. */
    fun of(route: RouteKey): Layout?
}
