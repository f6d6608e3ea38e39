package valtaren.zungjunggame.net

/**
 * Server-provided matchmaking cooldown: how many seconds remain and why.
 */
data class MatchmakingCooldown(
    val secondsRemaining: Int,
    val reason: String,
)
