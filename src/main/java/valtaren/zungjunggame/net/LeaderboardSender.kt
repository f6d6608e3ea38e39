package valtaren.zungjunggame.net

/**
 * The call that fetches one leaderboard window.
 */
interface LeaderboardSender {
    /**
     * A null generation leaves the snapshot version unset in the request.
     */
    fun list(
        token: String?,
        generation: Long?,
        limit: Int,
        offset: Int,
        onDone: (Result<LeaderboardPage>) -> Unit,
    )
}
