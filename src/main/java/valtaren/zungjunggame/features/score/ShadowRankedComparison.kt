package valtaren.zungjunggame.features.score

/** Full shadow-ranked comparison of a player's score against every opponent, bot or human. */
data class ShadowRankedComparison(
    val publicId: String,
    val playerScore: Int,
    val ratingBefore: Double?,
    val ratingAfter: Double?,
    val ratingDelta: Double,
    val comparisons: List<ShadowRankedComparisonRow>,
)
