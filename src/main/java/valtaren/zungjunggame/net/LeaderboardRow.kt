package valtaren.zungjunggame.net

/**
 * One ranked player. [historyId] is the id a row's match history is opened on; [liveGames] and
 * [shadowRankedGames] are the player's game counts.
 */
data class LeaderboardRow(
    val place: Int,
    val displayName: String,
    val historyId: String,
    val rating: Int,
    val liveGames: Int,
    val shadowRankedGames: Int,
)
