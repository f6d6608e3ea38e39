package valtaren.zungjunggame.engine

/**
 * Configuration options for a complete Mahjong game.
 *
 * @property rounds Number of rounds to play (each seat becomes East once per round). null = unlimited.
 * @property allowChickenHands Whether chicken hands (0 points) are allowed.
 */
data class GameConfig(
    val rounds: Int? = DEFAULT_ROUNDS,
    val allowChickenHands: Boolean = false,
) {
    init {
        // Zero or negative rounds are rejected at construction, so maxHands is either null or at
        // least 4.
        require(rounds == null || rounds > 0) { "rounds must be positive or null" }
    }

    /**
     * Calculate the maximum number of hands for this configuration.
     * Returns null for unlimited games.
     */
    val maxHands: Int? get() = rounds?.times(HANDS_PER_ROUND)

    companion object {
        /** Default number of rounds. */
        const val DEFAULT_ROUNDS = 4

        /** Number of hands in one round. */
        const val HANDS_PER_ROUND = 4

        /** Default configuration: 4 rounds, chicken hands not allowed. */
        val DEFAULT = GameConfig()

        /** Unlimited rounds. */
        fun unlimited(allowChickenHands: Boolean = false) = GameConfig(rounds = null, allowChickenHands = allowChickenHands)
    }
}
