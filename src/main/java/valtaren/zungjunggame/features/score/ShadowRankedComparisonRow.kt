package valtaren.zungjunggame.features.score

/** One opponent comparison (bot or human). */
data class ShadowRankedComparisonRow(
    val name: String,
    val isBot: Boolean,
    val opponentRating: Double?,
    val opponentScore: Int,
    val delta: Double?,
)
