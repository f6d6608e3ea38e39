/*
 * Captures a game session for saving; gameConfig is rebuilt on each read from the stored round
 * count and the game's chicken-hand flag.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.HandScoreRow

data class SessionSnapshot(
    val scoreRows: List<HandScoreRow>,
    val game: GameState,
    val nextEastSeat: Int,
    val currentHandRecorded: Boolean,
    val dealSeed: Long,
    val rounds: Int? = 4,
) {
    val gameConfig: GameConfig
        get() = GameConfig(rounds = rounds, allowChickenHands = game.allowChickenHands)
}
