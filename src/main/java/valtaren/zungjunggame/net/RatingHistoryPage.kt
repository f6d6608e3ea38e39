package valtaren.zungjunggame.net

/** One page of rating history as decoded by [RatingHistoryJson]. */
data class RatingHistoryPage(
    val state: RatingHistoryStatus,
    val displayName: String,
    val epoch: Long?,
    val publishedSequence: Long?,
    val eventCount: Long?,
    val initialRating: Double?,
    val lastRating: Double?,
    val firstEventAt: Long?,
    val lastEventAt: Long?,
    /** Resolution of this page; null when the server sends none. */
    val resolution: RatingHistoryLevel?,
    val tiles: List<RatingHistoryTile>,
    val carryRating: Double?,
    val candles: List<RatingCandle>,
)
