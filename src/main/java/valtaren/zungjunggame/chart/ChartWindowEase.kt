package valtaren.zungjunggame.chart

import kotlin.math.abs
import kotlin.math.exp

/**
 * Eases the drawn chart x-axis window epochs toward target epochs with an exponential blend, so
 * a window change animates instead of jumping. [advance] is pure arithmetic.
 */
class ChartWindowEase {
    var fromEpochMs: Double = 0.0
        private set
    var toEpochMs: Double = 0.0
        private set
    var targetFromEpochMs: Double = 0.0
        private set
    var targetToEpochMs: Double = 0.0
        private set

    var hasValue: Boolean = false
        private set

    val isEasing: Boolean
        get() = hasValue &&
            (abs(targetFromEpochMs - fromEpochMs) > epsilon() ||
                abs(targetToEpochMs - toEpochMs) > epsilon())

    /** Set the settled window. The first value snaps; later targets ease. Invalid values clear. */
    fun setTarget(fromEpochMs: Double, toEpochMs: Double) {
        if (!fromEpochMs.isValid() || !toEpochMs.isValid() || toEpochMs <= fromEpochMs) {
            clear()
            return
        }
        targetFromEpochMs = fromEpochMs
        targetToEpochMs = toEpochMs
        // Later targets only move the target, and advance() carries the drawn window toward it.
        if (!hasValue) {
            snapTo(fromEpochMs, toEpochMs)
        }
    }

    fun snapTo(fromEpochMs: Double, toEpochMs: Double) {
        if (!fromEpochMs.isValid() || !toEpochMs.isValid() || toEpochMs <= fromEpochMs) {
            clear()
            return
        }
        targetFromEpochMs = fromEpochMs
        targetToEpochMs = toEpochMs
        this.fromEpochMs = fromEpochMs
        this.toEpochMs = toEpochMs
        hasValue = true
    }

    fun clear() {
        // The last window values are kept. Only hasValue goes false, so the next setTarget snaps
        // instead of easing.
        hasValue = false
    }

    /**
     * Advance the drawn window toward its target after [deltaSec] of elapsed time. Returns `true`
     * while the window is still easing (caller keeps requesting frames), `false` once settled.
     */
    fun advance(deltaSec: Float): Boolean {
        if (!hasValue || !isEasing) return false
        if (deltaSec <= 0f) return true

        // The blend is frame-rate independent: two steps of dt move the window exactly as far as
        // one step of 2dt. At dt = 0.12 s, about 63% of the remaining gap closes.
        val blend = 1.0 - exp(-(deltaSec / EASE_SECONDS).toDouble())
        fromEpochMs += (targetFromEpochMs - fromEpochMs) * blend
        toEpochMs += (targetToEpochMs - toEpochMs) * blend
        // Once the window is inside epsilon it snaps exactly onto the target, so it does not keep
        // creeping toward it forever.
        if (!isEasing) {
            fromEpochMs = targetFromEpochMs
            toEpochMs = targetToEpochMs
            return false
        }
        return true
    }

    /**
     * Epsilon scales with the target span (1e-4 of it), so the settle threshold stays
     * proportionate at every zoom level. It never drops below 0.001 ms.
     */
    private fun epsilon(): Double =
        maxOf(MIN_EPSILON_MS, (targetToEpochMs - targetFromEpochMs) * EASE_EPSILON)

    private fun Double.isValid(): Boolean = isFinite() && abs(this) <= Double.MAX_VALUE

    private companion object {
        private const val EASE_SECONDS = 0.12f
        private const val EASE_EPSILON = 0.0001
        private const val MIN_EPSILON_MS = 0.001
    }
}
