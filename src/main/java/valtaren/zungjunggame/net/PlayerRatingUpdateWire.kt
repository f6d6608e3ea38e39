package valtaren.zungjunggame.net

/** One player's rating change. */
data class PlayerRatingUpdateWire(
    val seat: Int,
    val userId: String,
    val oldRating: Double,
    val newRating: Double,
    val delta: Double,
)
