package valtaren.zungjunggame.net

/**
 * A failed `GET`/`PUT /notification-prefs` — the server answered with an error,
 * the request failed or was cancelled.
 *
 * @property unauthorized true when the request came back `401`, i.e. the stored
 * token is expired/invalid. [NotificationPrefsClient] then invokes its
 * `onUnauthorized` callback.
 */
class NotificationPrefsException(
    message: String,
    cause: Throwable? = null,
    val unauthorized: Boolean = false,
) : Exception(message, cause)
