/*
 * Shutdown notice from a snapshot. When parsed, phase defaults to "warning" and remainingMs to 0,
 * and message is null when absent.
 */
package valtaren.zungjunggame.net

data class PresenceServerShutdown(
    val phase: String,
    val remainingMs: Long,
    val message: String? = null,
)
