package valtaren.zungjunggame.net

/**
 * One tile's coverage at [level]/[index], bounded by [startMs]/[endMs].
 * [status] says whether [candles] is published coverage or another
 * finding; a [RatingTileStatus.Covered] tile may still have no candles.
 * [carryRating] is an optional rating carried into the tile's start.
 */
class RatingTileCoverage(
    val level: Int,
    val index: Long,
    val startMs: Long,
    val endMs: Long,
    val status: RatingTileStatus,
    val candles: List<RatingCandle>,
    val carryRating: Double?,
    val epoch: Long,
    val publishedSequence: Long,
) {
    /** Estimated memory footprint: a fixed cost per tile plus a cost per candle. */
    val bytes: Int
        get() = candles.size * CANDLE_BYTES + TILE_BYTES

    /**
     * The footprint counts only candles and a fixed per-tile cost, so a Covered tile with no
     * candles still costs 256. Ten candles cost 10 * 64 + 256 = 896 bytes.
     */
    companion object {
        /** Estimated bytes per candle. */
        const val CANDLE_BYTES = 64

        /** Fixed estimated bytes per tile. */
        const val TILE_BYTES = 256
    }
}
