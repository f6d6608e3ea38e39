package valtaren.zungjunggame.features.settings

/**
 * One discrete settings-modal interaction.
 * [DigestInterval] is the notifications section's +/- control.
 */
sealed interface SettingsVerdict {
    data class Row(val id: String) : SettingsVerdict
    /**
     * Carries the volume value itself, not a step.
     */
    data class Volume(val value: Int) : SettingsVerdict
    /**
     * A +/- step, not an absolute interval.
     */
    data class DigestInterval(val step: Int) : SettingsVerdict
    data object Close : SettingsVerdict
    data object None : SettingsVerdict
}
