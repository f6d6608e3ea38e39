/*
 * The current user's presence from a snapshot's "self" object. Optional fields stay null when the
 * server omits them or sends JSON null.
 */
package valtaren.zungjunggame.net

data class PresenceSelf(
    val userId: String,
    val displayName: String,
    val activity: PresenceActivity,
    val queue: PresenceQueue? = null,
    val table: PresenceTable? = null,
    val lastMatch: MatchSummary? = null,
    val matchmakingCooldown: MatchmakingCooldown? = null,
)
