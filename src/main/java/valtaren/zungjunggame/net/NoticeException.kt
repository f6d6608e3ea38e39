package valtaren.zungjunggame.net

/**
 * Thrown for an inbox-API failure. [unauthorized] marks a rejected
 * session, so callers can handle that case instead of just surfacing
 * an error message.
 */
class NoticeException(
    message: String,
    cause: Throwable? = null,
    val unauthorized: Boolean = false,
) : Exception(message, cause)
