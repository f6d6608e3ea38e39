package valtaren.zungjunggame.features.ratinghistory

/** A history window as millisecond epoch bounds. */
data class RatingHistoryWindow(
    val fromEpochMs: Double,
    val toEpochMs: Double,
)
