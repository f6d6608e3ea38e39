/*
 * Captures a LiveHand's game state, active flag and human seat as a data class with value
 * equality, for rendering and settlement.
 */
package valtaren.zungjunggame.session.snapshots

import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.session.LiveHand

/** Состояние раздачи для view-кадра и settlement-логики. */
data class HandSnapshot(
    val state: GameState?,
    val active: Boolean,
    val humanSeat: Int,
) {
    companion object {
        /**
         * Reads each field once at call time, so later reassignments on the hand do not show in
         * this snapshot.
         */
        fun from(hand: LiveHand) = HandSnapshot(
            state = hand.state,
            active = hand.active,
            humanSeat = hand.humanSeat,
        )
    }
}
