package valtaren.zungjunggame.net

/**
 * The signed-in player's digest preferences: the opt-in flag and the digest
 * interval in hours. The client reads it to render the preferences form and
 * writes it back on change.
 *
 * @property emailOptIn whether the user wants digest emails at all. With this off,
 * no digest is ever sent, regardless of [digestIntervalHours].
 * @property digestIntervalHours the minimum spacing between digests, in hours,
 * snapped to the slider's [NotificationPrefsScale.HOURS] presets.
 */
data class NotificationPrefs(
    val emailOptIn: Boolean,
    val digestIntervalHours: Int,
    /**
     * IETF language tag the emails are rendered in (e.g. `en`, `ko`), or `null`
     * for the server default.
     */
    val language: String? = null,
    /**
     * The player's IANA time zone (e.g. `Asia/Seoul`), or `null` for the server
     * default.
     */
    val timeZone: String? = null,
) {
    companion object {
        /** Digests off with a 24-hour interval. */
        val DEFAULT = NotificationPrefs(emailOptIn = false, digestIntervalHours = 24)
    }
}
