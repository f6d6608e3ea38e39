package valtaren.zungjunggame.net

/**
 * Client mirror of the server's tile contract. The level ladder, the
 * 128-bucket tile structure, and the four-tile request cap decide
 * which requests are valid, so the client builds requests from these
 * integers rather than probing. [tileEndMs] is derived from
 * (index, level) and nothing else.
 */
object RatingHistoryTiles {
    /** Finest directly addressable level: a bucket is 1 ms wide. */
    const val MIN_LEVEL = 0

    /** Coarsest level the ladder contains. */
    const val MAX_LEVEL = 62

    /** Coarsest level with 128-bucket tiles (`128 << 54` fits in a Long). */
    const val MAX_TILE_LEVEL = 54

    /** Buckets per tile. */
    const val BUCKETS_PER_TILE = 128

    /** Tiles one request may carry. */
    const val MAX_TILES_PER_REQUEST = 4

    /** Bucket width in ms at [level]. */
    fun bucketMs(level: Int): Long {
        require(level in MIN_LEVEL..MAX_LEVEL) { "level $level is off the 0..=$MAX_LEVEL ladder" }
        // At level 3 a bucket is 8 ms. A tile at that level spans 128 * 8 = 1024 ms.
        return 1L shl level
    }

    /** Tile span in ms at [level] (`128 << level`). */
    fun tileSpanMs(level: Int): Long {
        // Levels 55..62 are valid for buckets but not for tiles.
        require(level in MIN_LEVEL..MAX_TILE_LEVEL) {
            "level $level cannot be addressed as 128-bucket tiles"
        }
        // At MAX_TILE_LEVEL the span is 2^61 ms, still a positive Long.
        return BUCKETS_PER_TILE.toLong() shl level
    }

    /** Floor-aligned bucket start containing [epochMs]. */
    fun bucketStartMs(epochMs: Long, level: Int): Long {
        val width = bucketMs(level)
        // floorDiv rounds toward negative infinity, so times before the epoch land in the bucket
        // below. At level 2, -5 gives floorDiv(-5, 4) = -2, so the start is -8.
        return Math.floorDiv(epochMs, width) * width
    }

    /** Index of the tile containing [epochMs] at [level]. */
    fun tileIndex(epochMs: Long, level: Int): Long =
        Math.floorDiv(epochMs, tileSpanMs(level))

    /** Inverse of [tileIndex]: the start is `index * span`, so contiguity is exact by construction. */
    fun tileStartMs(index: Long, level: Int): Long =
        index * tileSpanMs(level)

    /** End of the tile: `start + 128 * bucket_ms`. */
    fun tileEndMs(index: Long, level: Int): Long =
        tileStartMs(index, level) + tileSpanMs(level)

    /**
     * The contiguous tile run covering [fromMs, toMs) at [level] - two
     * formula evaluations, so it is O(1) however wide the span. An
     * empty or inverted range yields the single tile of [fromMs].
     */
    fun tilesCovering(level: Int, fromMs: Long, toMs: Long): LongRange {
        // Negative times give negative indices, since tileIndex(-1, 0) = -1.
        val first = tileIndex(fromMs, level)
        // toMs is exclusive, so the last tile holds toMs - 1. At level 0, [0, 128) gives 0..0, not
        // 0..1.
        val last = if (toMs > fromMs) tileIndex(toMs - 1, level) else first
        return first..last
    }
}
