package valtaren.zungjunggame.net

import kotlin.Result

/**
 * Reads the current [NotificationPrefs] from the host: `GET /notification-prefs`,
 * authenticated with the caller's token. [NotificationPrefsApi] implements it
 * against the server, which keeps [NotificationPrefsClient] unit-testable headlessly.
 *
 * The `Result` carries either the parsed prefs or the failure
 * ([NotificationPrefsException]; `unauthorized` on a 401).
 */
fun interface NotificationPrefsReader {
    fun get(token: String, onDone: (Result<NotificationPrefs>) -> Unit)
}
