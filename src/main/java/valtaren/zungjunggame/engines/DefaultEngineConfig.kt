package valtaren.zungjunggame.engines

/**
 * Configuration for [DefaultEngine]'s score tuning.
 *
 *   - `minDefGainToOpen`: DEF tier gate for opening a new pattern via a call.
 *   - `lateWallLiveTiles`: wall-size gate for the defensive block hold.
 *   - `suitWeight` / `offsuitPenalty` / `honorWeight`: value-bias weights;
 *     zero them all to disable the bias.
 */
data class DefaultEngineConfig(
    val minDefGainToOpen: Int = 1,
    val lateWallLiveTiles: Int = 12,
    /** Multiplier on the acceptance term. 1 leaves the core score unchanged. */
    val acceptanceWeight: Int = 1,
    val suitWeight: Int = 6,
    val offsuitPenalty: Int = 6,
    val honorWeight: Int = 4,
    val patternWeight: Int = 1,
    val allowValueHonorOpenOnTie: Boolean = true,
) {
    /** Whether the value-bias pipeline will run at all: any of the three
     *  bias weights is non-zero. */
    fun valueBiasEnabled(): Boolean =
        suitWeight != 0 || offsuitPenalty != 0 || honorWeight != 0

    /**
     * These point constants are not fields, so copy() and clone() cannot change them.
     */
    companion object {
        const val CONCEALED_HAND_POINTS = 5
        const val VALUE_HONOR_POINTS = 10

        /**
         * Each call returns a new instance with every constructor default.
         */
        fun defaults(): DefaultEngineConfig = DefaultEngineConfig()
    }
}
