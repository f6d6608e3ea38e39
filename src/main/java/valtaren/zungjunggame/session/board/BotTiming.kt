package valtaren.zungjunggame.session.board

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Bot pacing delays. By default both are sampled from a normal distribution
 * (dwell: mean 700 ms, stddev 200 ms; think: mean 1000 ms, stddev 250 ms) and clamped at zero.
 */
class BotTiming(
    private val dwellSample: () -> Long = { normal(DWELL_MEAN_MS, DWELL_STDDEV_MS) },
    private val thinkSample: () -> Long = { normal(THINK_MEAN_MS, THINK_STDDEV_MS) },
) {
    /** Milliseconds of dwell (clamped ≥ 0). */
    fun dwellMs(): Long = dwellSample().coerceAtLeast(0L)

    /** Milliseconds of thinking (clamped ≥ 0). */
    fun thinkMs(): Long = thinkSample().coerceAtLeast(0L)

    companion object {
        const val DWELL_MEAN_MS = 700L
        const val DWELL_STDDEV_MS = 200.0
        const val THINK_MEAN_MS = 1000L
        const val THINK_STDDEV_MS = 250.0

        /** Box-Muller sample of a normal distribution, rounded to whole milliseconds. */
        private fun normal(meanMs: Long, stdDevMs: Double): Long {
            // The floor keeps ln(u1) finite when nextDouble returns 0.0.
            val u1 = Random.nextDouble().coerceAtLeast(1e-12)
            val u2 = Random.nextDouble()
            // z is a standard normal sample; for example, z = 1.5 gives 700 + 300 = 1000 ms of
            // dwell.
            val z = sqrt(-2.0 * ln(u1)) * cos(2.0 * PI * u2)
            // The result can be negative; dwellMs and thinkMs clamp it to zero.
            return (meanMs + z * stdDevMs).roundToLong()
        }
    }
}
