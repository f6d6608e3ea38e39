/*
 * Answers range and proximity queries over one level's tiles, each holding candles of width
 * bucketMs. Tile searches rely on tiles being ordered by start and end, and candle searches on
 * candles being ordered by startMs. The tile helpers bound each loop and the candle helpers test
 * each tile within it. In every pair, a first index above the last means nothing lies in range.
 */
package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.net.RatingCandle
import valtaren.zungjunggame.net.RatingCoverage
import valtaren.zungjunggame.net.RatingTileCoverage
import valtaren.zungjunggame.net.RatingTileStatus
import kotlin.math.max
import kotlin.math.min

/**
 * Immutable lookups over a time-ordered tile snapshot. Binary searches locate the useful tile range
 * and the candles within each tile.
 */
class RatingChartSeries private constructor(
    val level: Int,
    val bucketMs: Long,
    val tiles: List<RatingTileCoverage>,
    val hasCoveredTiles: Boolean,
) {
    /**
     * This is a lower-bound search: it returns the first tile whose endMs exceeds epochMs, or
     * tiles.size if there is none.
     */
    fun firstTileEndingAfter(epochMs: Double): Int {
        var low = 0
        var high = tiles.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (tiles[mid].endMs <= epochMs) low = mid + 1 else high = mid
        }
        return low
    }

    /**
     * Returns the last tile starting before epochMs, or -1 if there is none.
     */
    fun lastTileStartingBefore(epochMs: Double): Int {
        var low = 0
        var high = tiles.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (tiles[mid].startMs < epochMs) low = mid + 1 else high = mid
        }
        return low - 1
    }

    fun firstCandleOverlapping(candles: List<RatingCandle>, fromMs: Double): Int {
        // A candle overlaps fromMs when startMs + bucketMs > fromMs. With a 1000 ms bucket and
        // fromMs 5000, minStart is 4001, so the candle covering [4000, 5000) is excluded.
        val minStart = fromMs - bucketMs + 1.0
        var low = 0
        var high = candles.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (candles[mid].startMs < minStart) low = mid + 1 else high = mid
        }
        return low
    }

    fun lastCandleStartingBefore(candles: List<RatingCandle>, toMs: Double): Int {
        var low = 0
        var high = candles.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (candles[mid].startMs < toMs) low = mid + 1 else high = mid
        }
        return low - 1
    }

    /** Nearest candle within [toleranceMs], searched only in the tiles around [epochMs]. */
    fun candleNear(epochMs: Double, toleranceMs: Double): RatingCandle? {
        if (!epochMs.isFinite() || toleranceMs < 0.0) return null
        // The clamp handles epochMs past the last tile. With no tiles the center is -1, and the
        // loop range 0..-1 is empty.
        val center = firstTileEndingAfter(epochMs).coerceAtMost(tiles.lastIndex)
        var best: RatingCandle? = null
        var bestDistance = Double.MAX_VALUE
        // Only the center tile and its two neighbours are searched, so a nearer candle further
        // away is never seen.
        for (tileIndex in max(0, center - 1)..min(tiles.lastIndex, center + 1)) {
            val candles = tiles[tileIndex].candles
            if (candles.isEmpty()) continue
            val ahead = firstCandleOverlapping(candles, epochMs)
            if (ahead < candles.size) {
                val candle = candles[ahead]
                // The distance is zero when this candle already contains epochMs.
                val distance = max(0.0, candle.startMs - epochMs)
                if (distance < bestDistance) {
                    bestDistance = distance
                    best = candle
                }
            }
            if (ahead > 0) {
                val candle = candles[ahead - 1]
                // This measures the gap from the end of the preceding candle's bucket to epochMs.
                val distance = max(0.0, epochMs - (candle.startMs + bucketMs))
                if (distance < bestDistance) {
                    bestDistance = distance
                    best = candle
                }
            }
        }
        return best?.takeIf { bestDistance <= toleranceMs }
    }

    /** True iff a candle in a covered tile has a bucket intersecting the half-open interval. */
    fun hasCandleBetween(fromMs: Double, toMs: Double): Boolean {
        if (toMs <= fromMs) return false
        for (index in firstTileEndingAfter(fromMs)..lastTileStartingBefore(toMs)) {
            val tile = tiles[index]
            // Candles in tiles that are not Covered are ignored.
            if (tile.status != RatingTileStatus.Covered) continue
            val first = firstCandleOverlapping(tile.candles, fromMs)
            val last = lastCandleStartingBefore(tile.candles, toMs)
            if (first <= last) return true
        }
        return false
    }

    fun hasCoveredTileBetween(fromMs: Double, toMs: Double): Boolean {
        if (toMs <= fromMs) return false
        for (index in firstTileEndingAfter(fromMs)..lastTileStartingBefore(toMs)) {
            if (tiles[index].status == RatingTileStatus.Covered) return true
        }
        return false
    }

    companion object {
        fun of(coverage: RatingCoverage): RatingChartSeries = RatingChartSeries(
            level = coverage.level,
            bucketMs = coverage.bucketMs,
            tiles = coverage.tiles,
            hasCoveredTiles = coverage.tiles.any { it.status == RatingTileStatus.Covered },
        )
    }
}
