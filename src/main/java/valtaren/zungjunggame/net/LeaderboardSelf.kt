package valtaren.zungjunggame.net

/**
 * The caller's own standing: its [offset] in the list and its [place].
 */
data class LeaderboardSelf(
    val offset: Int,
    val place: Int,
)
