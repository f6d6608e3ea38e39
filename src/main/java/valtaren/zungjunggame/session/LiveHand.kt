/*
 * Read-only view of the live hand, its seat, activity and randomness.
 */
package valtaren.zungjunggame.session

import valtaren.zungjunggame.engine.GameState
import kotlin.random.Random

interface LiveHand {
    val state: GameState?
    val humanSeat: Int
    val active: Boolean
    val choiceRng: Random
}
