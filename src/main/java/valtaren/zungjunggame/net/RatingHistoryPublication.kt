package valtaren.zungjunggame.net

/** Headline data of a published rating history, without any candles. */
data class RatingHistoryPublication(
    val state: RatingHistoryStatus,
    val displayName: String,
    val epoch: Long?,
    val publishedSequence: Long?,
    val eventCount: Long?,
    val initialRating: Double?,
    val lastRating: Double?,
    val firstEventAt: Long?,
    val lastEventAt: Long?,
    val allTimeLevel: Int?,
)
