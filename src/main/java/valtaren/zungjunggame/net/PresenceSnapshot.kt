package valtaren.zungjunggame.net

/**
 * [PresenceSnapshot] is the latest presence counts plus the caller's identity.
 *
 * @property online      Number of connected users.
 * @property playing     Number of users currently in a match.
 * @property waiting     Number of users waiting in the queue.
 * @property self        The caller's identity, or `null` if absent.
 * @property needsStartingLevel `true` if this session still needs a
 *   starting level.
 * @property serverShutdown Shutdown notice from the server, or `null`
 *   when none was announced. See [PresenceServerShutdown].
 */
data class PresenceSnapshot(
    val online: Int,
    val playing: Int,
    val waiting: Int,
    val self: PresenceSelf?,
    val needsStartingLevel: Boolean = false,
    val serverShutdown: PresenceServerShutdown? = null,
)
