package valtaren.zungjunggame.net

/**
 * One shadow ranked attempt in the caller's list. [rounds] is the raw wire value; [scores] are
 * filled once the attempt is finished.
 */
data class ChallengeEntry(
    val publicId: String,
    val status: ChallengeStatus,
    val createdAt: String,
    val players: Int,
    val ratingDelta: Double,
    val rounds: String,
    val allowChicken: Boolean,
    val scores: List<ChallengeScoreRow>,
)
