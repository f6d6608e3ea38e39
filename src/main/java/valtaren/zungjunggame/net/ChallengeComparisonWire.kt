package valtaren.zungjunggame.net

/**
 * One opponent in a shadow ranked score breakdown. [opponentName] is null for a bot; [s] is the
 * result score against that opponent and [delta] its rating change.
 */
data class ChallengeComparisonWire(
    val opponentName: String?,
    val playerScore: Int,
    val opponentScore: Int,
    val opponentRating: Double,
    val s: Double,
    val delta: Double,
)
