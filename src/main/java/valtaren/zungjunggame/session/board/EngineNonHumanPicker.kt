package valtaren.zungjunggame.session.board

import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engines.PlayingEngine
import kotlin.random.Random

/** Non-human picker that lets a playing engine choose through the board controller. */
class EngineNonHumanPicker(
    private val board: BoardController,
    private val engine: PlayingEngine,
    private val rng: () -> Random,
) : NonHumanPicker {
    /**
     * A fresh Random is fetched from the provider on each apply; returns false when nothing could
     * be applied.
     */
    override fun applyOne(state: GameState): Boolean =
        board.tryApplyEngineOrTrivialPass(state, engine, rng())
}
