package valtaren.zungjunggame.net

/**
 * The retained hands of one shadow ranked run, one [AttemptHands] per attempt.
 */
data class ChallengeHands(
    val attempts: List<AttemptHands>,
)
