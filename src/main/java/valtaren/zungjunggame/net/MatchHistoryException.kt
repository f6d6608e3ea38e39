package valtaren.zungjunggame.net

/**
 * A failed history read. [unauthorized] lets the UI return to the sign-in
 * gate instead of showing a vague error.
 */
class MatchHistoryException(
    message: String,
    cause: Throwable? = null,
    val unauthorized: Boolean = false,
) : Exception(message, cause)
