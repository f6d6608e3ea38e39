package valtaren.zungjunggame.ui

import valtaren.zungjunggame.ui.stack.RouteKey

/** Remembered state, consulted when the in-memory route state has no entry. */
interface RememberedRouteState {
    /**
     * Returns null when nothing is remembered for the key.
     */
    fun recall(key: RouteKey): RouteUiValue?
    fun store(key: RouteKey, value: RouteUiValue)
}
