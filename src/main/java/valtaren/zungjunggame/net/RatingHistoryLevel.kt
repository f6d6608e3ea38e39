package valtaren.zungjunggame.net

/** Resolution of a rating history page. */
data class RatingHistoryLevel(
    /** Rung of the resolution ladder. */
    val level: Int,
    /** Bucket width, in milliseconds. */
    val bucketMs: Long,
)
