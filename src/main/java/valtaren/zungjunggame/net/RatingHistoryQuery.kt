package valtaren.zungjunggame.net

import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

/**
 * What an inspector asks the rating history for - the two server
 * queries with their request bounds made structural. An invalid
 * request is a caller bug (`require`), never an empty tile.
 */
sealed interface RatingHistoryQuery {
    val target: RatingHistoryTarget

    /** The target's whole coverage. */
    data class AllTime(override val target: RatingHistoryTarget) : RatingHistoryQuery {}

    /**
     * One or more directly resolvable tiles at `level`. A single
     * tile is a one-element run; several tiles must form an
     * ascending contiguous run. This validates the invariant, it
     * does not pad the request.
     */
    data class Tiles(
        override val target: RatingHistoryTarget,
        val level: Int,
        val tiles: List<Long>,
    ) : RatingHistoryQuery {
        init {
            // Tile levels stop at MAX_TILE_LEVEL, not MAX_LEVEL, because tileSpanMs rejects
            // anything coarser.
            require(level in RatingHistoryTiles.MIN_LEVEL..RatingHistoryTiles.MAX_TILE_LEVEL) {
                "level $level cannot be addressed as tiles"
            }
            // An empty list is rejected, so every Tiles query names at least one tile.
            require(tiles.size in 1..RatingHistoryTiles.MAX_TILES_PER_REQUEST) {
                "a request carries 1..${RatingHistoryTiles.MAX_TILES_PER_REQUEST} tiles, got ${tiles.size}"
            }
            // A one-tile list has no pairs, so it always passes. [5, 6, 7] passes. [5, 7] and [6,
            // 5] fail.
            require(tiles.zipWithNext().all { (a, b) -> b == a + 1 }) {
                "tiles must be an ascending contiguous run: $tiles"
            }
        }
    }
}
