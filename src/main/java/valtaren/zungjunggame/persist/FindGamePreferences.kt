package valtaren.zungjunggame.persist

import valtaren.zungjunggame.net.QueueChicken
import valtaren.zungjunggame.net.QueueRounds

/**
 * The player's "find a game" criteria: how many other humans are
 * required, plus the rounds and chicken filters.
 */
data class FindGamePreferences(
    val minOtherHumans: Int = DEFAULT_MIN_OTHER_HUMANS,
    val rounds: QueueRounds = DEFAULT_ROUNDS,
    val chicken: QueueChicken = DEFAULT_CHICKEN,
) {
    /**
     * Values the "find" state key falls back to when nothing valid is stored.
     */
    companion object {
        /** At least one other human by default. */
        const val DEFAULT_MIN_OTHER_HUMANS = 1

        /** Upper bound on [minOtherHumans]. */
        const val MAX_MIN_OTHER_HUMANS = 3

        val DEFAULT_ROUNDS = QueueRounds.Either

        val DEFAULT_CHICKEN = QueueChicken.Either

        /**
         * All three defaults together: one other human, Either rounds, Either chicken.
         */
        val DEFAULT = FindGamePreferences()
    }
}
