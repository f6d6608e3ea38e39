package valtaren.zungjunggame.features.leaderboard

import valtaren.zungjunggame.net.LeaderboardReading

/**
 * The explicitly drawn input seam for the scoreboard
 * component: the last fetched reading (or loading/error
 * state) from the app, read at draw time.
 */
data class LeaderboardRenderInput(
    val reading: LeaderboardReading? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
