package valtaren.zungjunggame.net

/**
 * One leaderboard response.
 *
 * [rows] is the requested window (`limit` rows starting at `offset`). [total] is the full ranked
 * population, and [generation] versions the snapshot. [self] is the caller's own standing, if any.
 */
data class LeaderboardPage(
    val generation: Long,
    val replaced: Boolean,
    val total: Int,
    val offset: Int,
    val limit: Int,
    val rows: List<LeaderboardRow>,
    val self: LeaderboardSelf?,
)
