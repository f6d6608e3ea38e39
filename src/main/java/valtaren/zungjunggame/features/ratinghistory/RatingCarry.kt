package valtaren.zungjunggame.features.ratinghistory

/** A rating held constant over the span from [fromMs] to [toMs]. */
data class RatingCarry(
    val fromMs: Long,
    val toMs: Long,
    val rating: Double,
)
