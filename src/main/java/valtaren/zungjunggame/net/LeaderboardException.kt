/*
 * Leaderboard error carrying a message, optional cause and an unauthorized flag.
 */
package valtaren.zungjunggame.net

class LeaderboardException(
  message: String,
  cause: Throwable? = null,
  val unauthorized: Boolean = false,
) : Exception(message, cause)
