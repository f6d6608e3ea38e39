package valtaren.zungjunggame.net

/**
 * One rating candle: its start time, open, high, low and close ratings, and a count.
 */
data class RatingCandle(
    val startMs: Long,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val count: Long
)
