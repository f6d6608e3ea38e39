package valtaren.zungjunggame.input

import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.localPoint
import valtaren.zungjunggame.ui.stack.Stack

/**
 * Topmost-first hit resolution that stops at the first layer owning input.
 */
class HitResolver(private val frames: FrameModel) {

    fun resolve(stack: Stack, x: Float, y: Float): ResolvedHit? {
        // Paint range is base->top, so reverse gives the top->bottom hit order.
        for (instance in stack.paintRange.asReversed()) {
            val layout = frames.layoutFor(instance)
            // Layers the point falls outside of are skipped unless they own input.
            val local = localPoint(layout, x, y)
                ?: if (instance.spec.ownsInput) return ResolvedHit.Outside(instance) else continue

            val hit: ComponentAction? = layout.hitRegions.hitAt(local.first, local.second)
            if (hit != null) {
                return ResolvedHit.On(instance, hit)
            }

            // An opaque (`ownsInput`) boundary ends resolution so lower layers
            // do not receive taps.
            if (instance.spec.ownsInput) {
                // Outside means the tap landed on an input-owning layer but hit no control, so
                // lower layers are never reached.
                return ResolvedHit.Outside(instance)
            }
        }
        // Null only when no layer had a control at the point and none owns input.
        return null
    }
}
