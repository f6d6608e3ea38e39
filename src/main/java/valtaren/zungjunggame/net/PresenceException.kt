package valtaren.zungjunggame.net

class PresenceException(
    message: String,
    cause: Throwable? = null,
    /** True when the server rejected the token; heartbeats stop. */
    val unauthorized: Boolean = false,
) : Exception(message, cause)
