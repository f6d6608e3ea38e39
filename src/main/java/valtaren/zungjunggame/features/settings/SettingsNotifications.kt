package valtaren.zungjunggame.features.settings

import valtaren.zungjunggame.net.NotificationPrefs

/**
 * The settings panel's notifications section's current view state: whether the
 * section shows at all, plus the email opt-in toggle and the digest-interval
 * control's current values, defaulting to [NotificationPrefs.DEFAULT].
 */
data class SettingsNotifications(
    val visible: Boolean = false,
    val emailOptIn: Boolean = NotificationPrefs.DEFAULT.emailOptIn,
    val digestIntervalHours: Int = NotificationPrefs.DEFAULT.digestIntervalHours,
)
