package valtaren.zungjunggame.input

import valtaren.zungjunggame.ui.GestureHost
import valtaren.zungjunggame.ui.stack.Stack

/**
 * Routes mouse-wheel motion to one destination, walking the paint stack top
 * down:
 *
 * - the topmost **scrollable instance under the pointer's `panel`** receives
 *   [GestureHost.onWheel]; an instance with no panel counts as "under the
 *   pointer";
 * - a pointer outside that panel goes to the layer **underneath**;
 * - an `ownsInput` instance with no scrollable instance above it swallows the
 *   wheel without changing anything;
 * - a non-scrollable instance without `ownsInput` forwards the wheel down.
 */
internal object ScrollRouter {

    fun route(
        stack: Stack,
        frames: FrameModel,
        amountY: Float,
        x: Float,
        y: Float,
        amountX: Float,
    ): Boolean {
        // The walk runs top-down, so the highest layer gets the first chance to take the wheel.
        for (instance in stack.paintRange.asReversed()) {
            val layout = frames.layoutFor(instance)
            val component = frames.componentFor(instance)
            val host = component as? GestureHost
            // A layout without a panel counts as covering the whole screen.
            val underPointer = layout.panel?.contains(x, y) ?: true
            if (layout.scrollable && underPointer && host != null) {
                // When the host declines the wheel, the walk goes on to the `ownsInput` check
                // below and does not return at once.
                if (host.onWheel(amountY, x, y, amountX, frames.frameFor(instance))) return true
            }
            // An input-owning layer ends the walk with true even when nothing scrolled, so layers
            // under a modal never scroll.
            if (instance.spec.ownsInput) return true
        }
        // False means no layer took or swallowed the wheel.
        return false
    }
}
