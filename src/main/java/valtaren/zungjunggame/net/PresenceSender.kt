/*
 * Asynchronous presence calls. heartbeat reports activity, plus queue preferences when waiting,
 * and delivers a snapshot through onDone. leave reports only success or failure through its
 * Result.
 */
package valtaren.zungjunggame.net

import kotlin.Result

interface PresenceSender {
    fun heartbeat(
        token: String,
        activity: PresenceActivity,
        minOtherHumans: Int? = null,
        rounds: QueueRounds? = null,
        chicken: QueueChicken? = null,
        onDone: (Result<PresenceSnapshot>) -> Unit,
    )
    fun leave(token: String, onDone: (Result<Unit>) -> Unit)
}
