package valtaren.zungjunggame.net

import kotlin.Result

/**
 * Persists the player's [NotificationPrefs] to the host: `PUT /notification-prefs`
 * with a `{"email_opt_in": bool, "digest_interval_hours": n,
 * "language": ..., "timezone": ...}` body, authenticated with the caller's token. The
 * server echoes back what it stored, so [NotificationPrefsClient] can render it.
 *
 * The `Result` carries the saved prefs or the failure
 * ([NotificationPrefsException]; `unauthorized` on a 401). [NotificationPrefsApi]
 * implements it against the server.
 */
fun interface NotificationPrefsWriter {
    fun put(token: String, prefs: NotificationPrefs, onDone: (Result<NotificationPrefs>) -> Unit)
}
