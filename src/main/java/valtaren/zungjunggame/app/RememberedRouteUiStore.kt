/*
 * Keeps per-route UI values inside the one RememberedRouteUi held by a StateSlot, reading it and
 * replacing it whole on each change.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.persist.RememberedRouteUi
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.RememberedRouteState
import valtaren.zungjunggame.ui.RouteUiValue
import valtaren.zungjunggame.ui.stack.RouteKey

class RememberedRouteUiStore(private val slot: StateSlot<RememberedRouteUi>) : RememberedRouteState {

    override fun recall(key: RouteKey): RouteUiValue? = slot.requireValue().entries[key.value]

    override fun store(key: RouteKey, value: RouteUiValue) {
        val current = slot.requireValue()
        // An equal stored value skips set, so the slot is written only on a real change.
        if (current.entries[key.value] == value) return
        slot.set(current.copy(entries = current.entries + (key.value to value)))
    }
}
