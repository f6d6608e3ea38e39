package valtaren.zungjunggame.persist

/**
 * App-wide display preferences, persisted through the same
 * [valtaren.zungjunggame.state.Schema] machinery the session state uses.
 *
 * [breakdownParkX]/[breakdownParkY] (schema v2) are the park position of the scoring-breakdown
 * panel. [breakdownCollapsed] (schema v3) collapses the parked panel.
 * [hintParkX]/[hintParkY]/[claimParkX]/[claimParkY] (schema v4) are the park positions of the
 * hint card and the claim-offer card. [breakdownScrollY] (schema v5) keeps the breakdown
 * panel's scroll position. [soundsEnabled] and [soundVolume] were added in schema v6.
 *
 * When an older blob is migrated, fields it doesn't contain take their default values.
 */
data class UiPreferences(
    val showTileLabels: Boolean = false,
    /** Whether sound effects play at all. */
    val soundsEnabled: Boolean = true,
    /** Sound effect volume level; [MAX_SOUND_VOLUME] is the loudest. */
    val soundVolume: Int = DEFAULT_SOUND_VOLUME,
    val breakdownParkX: Float = 0f,
    val breakdownParkY: Float = 0f,
    val breakdownCollapsed: Boolean = false,
    val breakdownScrollY: Float = 0f,
    val hintParkX: Float = 0f,
    val hintParkY: Float = 0f,
    val claimParkX: Float = 0f,
    val claimParkY: Float = 0f,
) {
    /**
     * DEFAULT is the fallback the storage key hands out when nothing readable is stored, so it
     * must stay equal to a plain UiPreferences() built from the constructor defaults.
     */
    companion object {
        val DEFAULT = UiPreferences()

        const val MAX_SOUND_VOLUME = 10

        /**
         * A v1 to v5 blob decodes with this volume, because it has no stored volume field.
         */
        const val DEFAULT_SOUND_VOLUME = 5
    }
}
