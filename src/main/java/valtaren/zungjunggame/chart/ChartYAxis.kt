package valtaren.zungjunggame.chart

import kotlin.math.abs
import kotlin.math.exp

/**
 * Adaptive, eased y-axis for the chart.
 *
 * The target `[low, high]` is the finite data range plus vertical padding; the drawn range eases
 * toward it via [advance] (pure arithmetic) so the axis does not snap on every target change.
 *
 * Non-finite data yields no target at all.
 */
class ChartYAxis {
    var low: Double = 0.0
        private set
    var high: Double = 1.0
        private set
    var targetLow: Double = 0.0
        private set
    var targetHigh: Double = 1.0
        private set

    var hasTarget: Boolean = false
        private set
    private var hasValue: Boolean = false

    val isEasing: Boolean
        get() = hasTarget && hasValue &&
            (abs(targetLow - low) > epsilon() || abs(targetHigh - high) > epsilon())

    /**
     * Set the target range from finite domain bounds. The first value snaps; later targets ease.
     * Degenerate input pads symmetrically; non-finite or inverted input clears both target and
     * drawn value.
     */
    fun setTarget(min: Double, max: Double, snap: Boolean = false) {
        if (!min.isFinite() || !max.isFinite() || max < min) {
            clear()
            return
        }

        val range = max - min
        val pad = if (range <= 0.0) {
            // For a flat series, the range is padded by 1% of its magnitude and by at least 1.0,
            // which avoids a zero-height axis. For example, 2000..2000 is drawn as 1980..2020.
            maxOf(1.0, abs(max) * 0.01)
        } else {
            // For example, a range of 1000..1500 gets 30 of padding on each side, giving
            // 970..1530.
            range * PADDING_FRACTION
        }
        targetLow = min - pad
        targetHigh = max + pad
        hasTarget = true
        if (!hasValue || snap) {
            low = targetLow
            high = targetHigh
            hasValue = true
        }
    }

    fun clear() {
        hasTarget = false
        hasValue = false
    }

    fun snapToTarget() {
        if (!hasTarget) return
        low = targetLow
        high = targetHigh
        hasValue = true
    }

    /**
     * Advance the drawn range toward its target after [deltaSec] of elapsed time. Returns whether
     * another frame is useful.
     */
    fun advance(deltaSec: Float): Boolean {
        if (!hasTarget || !hasValue) return false
        // If a new target sits within epsilon, the drawn range is pinned onto it exactly instead
        // of easing.
        if (!isEasing) {
            snapToTarget()
            return false
        }
        if (deltaSec <= 0f) return true

        // This uses the same exponential blend as the x-axis window, so both axes settle at the
        // same rate.
        val blend = 1.0 - exp(-(deltaSec / EASE_SECONDS).toDouble())
        low += (targetLow - low) * blend
        high += (targetHigh - high) * blend
        if (!isEasing) {
            snapToTarget()
            return false
        }
        return true
    }

    /** Domain → drawn plot pixel (linear, low→bottom, high→bottom + height). Unclamped (caller clips). */
    fun y(rating: Double, bottom: Float, height: Float): Float {
        val span = high - low
        // A drawn range with zero or negative height puts every value at the vertical middle.
        if (span <= 0.0) return bottom + height * 0.5f
        return bottom + ((rating - low) / span * height).toFloat()
    }

    /**
     * The floor of 1e-9 keeps easing from stalling on a zero-height target.
     */
    private fun epsilon(): Double = maxOf(1e-9, (targetHigh - targetLow) * EASE_EPSILON)

    private companion object {
        private const val PADDING_FRACTION = 0.06
        private const val EASE_SECONDS = 0.12f
        private const val EASE_EPSILON = 0.0001
    }
}
