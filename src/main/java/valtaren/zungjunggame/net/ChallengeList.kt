package valtaren.zungjunggame.net

/**
 * One page of challenges; [hasMore] tells whether another page exists.
 */
data class ChallengeList(
    val challenges: List<ChallengeEntry>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
