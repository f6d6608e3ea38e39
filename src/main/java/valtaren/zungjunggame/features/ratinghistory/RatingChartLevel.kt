/*
 * Picks a power-of-two time level, where level L means buckets of 2^L ms, from the visible span
 * and the plot width. The select function keeps the previous level while its visible bucket count
 * stays near the target; otherwise it falls back to preferred. It then coarsens the level until
 * the visible range needs at most eight tiles.
 */
package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.net.RatingHistoryTiles
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

/** Temporal level selection derived only from visible time and predicted plot width. */
object RatingChartLevel {
    /** Logical pixels per candle that level selection aims for. */
    const val TARGET_CANDLE_PX: Float = 10f

    /**
     * The target candle count stays in this band whatever the width, so a 100px plot still aims
     * for 16 candles.
     */
    private const val MIN_TARGET_CANDLES = 16.0
    private const val MAX_TARGET_CANDLES = 512.0
    /**
     * These ratios give hysteresis: a previous level survives while its visible bucket count is
     * between half and twice the target.
     */
    private const val FINE_RATIO = 0.5
    private const val COARSE_RATIO = 2.0

    fun preferred(spanMs: Double, plotWidthPx: Float): Int? {
        if (!spanMs.isFinite() || spanMs <= 0.0 || !plotWidthPx.isFinite() || plotWidthPx <= 0f) return null
        val targetCandles = targetCandles(plotWidthPx)
        val idealBucketMs = spanMs / targetCandles
        // This is the level whose bucket is closest to the ideal bucket. For example, 3,600,000 ms
        // at 1000px gives 100 candles and a 36,000 ms ideal; log2 ≈ 15.14 rounds to 15.
        val raw = ln(idealBucketMs) / LN2
        return floor(raw + 0.5).toInt().coerceIn(0, 54)
    }

    fun select(
        previous: Int?,
        spanMs: Double,
        plotWidthPx: Float,
        atAllTime: Boolean,
        allTimeLevel: Int?,
        fromMs: Double,
        toMs: Double,
    ): Int? {
        if (!spanMs.isFinite() || spanMs <= 0.0) return previous
        // The all-time view bypasses hysteresis and uses the supplied level, still tile-clamped.
        if (atAllTime && allTimeLevel != null) return tileClamped(allTimeLevel.coerceIn(0, 54), fromMs, toMs)

        val preferred = preferred(spanMs, plotWidthPx) ?: return previous
        val current = previous
            ?.takeIf { it in 0..54 }
            ?.let { level ->
                val bucketsVisible = spanMs / 2.0.pow(level.toDouble())
                val target = targetCandles(plotWidthPx)
                // A previous level outside the band becomes null, so the elvis below falls back to
                // preferred.
                level.takeUnless { bucketsVisible < target * FINE_RATIO || bucketsVisible > target * COARSE_RATIO }
            }
            ?: preferred
        return tileClamped(current, fromMs, toMs)
    }

    private fun targetCandles(plotWidthPx: Float): Double =
        (plotWidthPx / TARGET_CANDLE_PX).toDouble().coerceIn(MIN_TARGET_CANDLES, MAX_TARGET_CANDLES)

    /** Coarsens the level until the visible range spans at most eight tiles. */
    private fun tileClamped(level: Int, fromMs: Double, toMs: Double): Int {
        if (!fromMs.isFinite() || !toMs.isFinite() || toMs <= fromMs) return level
        var clamped = level.coerceIn(0, 54)
        val floorMs = floor(fromMs).toLong()
        val ceilMs = ceil(toMs).toLong()
        // At most 54 is reached, so the loop always ends.
        while (clamped < 54) {
            val tiles = RatingHistoryTiles.tilesCovering(clamped, floorMs, ceilMs)
            if (tiles.last - tiles.first + 1L <= 8L) break
            clamped++
        }
        return clamped
    }

    private val LN2 = ln(2.0)
}
