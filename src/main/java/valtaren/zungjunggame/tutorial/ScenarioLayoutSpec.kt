package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout

/**
 * How a scenario's initial [GameState] is produced.
 */
sealed class ScenarioLayoutSpec {
    /** Initial deal starting from a given wall order. */
    data class WallOrder(
        val wall: IntArray,
        val eastSeat: Int = 0,
        val allowChickenHands: Boolean = false,
    ) : ScenarioLayoutSpec() {
        // Arrays are compared by content, not by reference.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WallOrder) return false
            // IntArray would otherwise compare by reference, so two specs with the same wall order
            // would differ.
            return eastSeat == other.eastSeat &&
                allowChickenHands == other.allowChickenHands &&
                wall.contentEquals(other.wall)
        }

        /**
         * Mixes the same three fields as equals so equal specs hash equally; the array hash is by
         * content, matching contentEquals.
         */
        override fun hashCode(): Int {
            var result = wall.contentHashCode()
            result = result * 31 + eastSeat
            result = result * 31 + allowChickenHands.hashCode()
            return result
        }
    }

    /** State built via [GameState.fromLayout]. */
    data class Layout(val layout: GameStateLayout) : ScenarioLayoutSpec()

    /** State built by a dedicated factory. */
    data class Factory(val build: () -> GameState) : ScenarioLayoutSpec()

    /**
     * Each call builds a fresh state; Factory runs its lambda every time, so callers should not
     * expect a shared instance.
     */
    fun materialize(): GameState =
        when (this) {
            is WallOrder -> GameState.fromWallOrder(wall, eastSeat, allowChickenHands)
            is Layout -> GameState.fromLayout(layout)
            is Factory -> build()
        }
}
