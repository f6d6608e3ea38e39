/*
 * Queue preferences the server reports for the current user, as read by PresenceJson.parseQueue.
 */
package valtaren.zungjunggame.net

data class PresenceQueue(
    val minOtherHumans: Int,
    val rounds: QueueRounds,
    val chicken: QueueChicken,
)
