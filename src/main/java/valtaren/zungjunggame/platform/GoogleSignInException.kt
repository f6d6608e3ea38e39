/*
 * Turns platform sign-in error codes into exceptions a caller can show. Cancellation codes become
 * GoogleSignInCancelled; every other code becomes a GoogleSignInException with a fixed message, a
 * retryable flag and the code. Each of the three mappers handles one platform's code set and ends
 * in a catch-all that treats unknown codes as a retryable generic failure.
 */
package valtaren.zungjunggame.platform

/** Fixed, user-visible Google Sign-In failure mapped from a platform error code. */
class GoogleSignInException(
    message: String,
    val retryable: Boolean,
    val code: String? = null
) : RuntimeException(message) {
    /**
     * The mappers return Exception rather than GoogleSignInException because cancellation is a
     * separate class, so callers need a type check to tell a user cancel from a failure.
     */
    companion object {
        /**
         * Only "insecure" and "init_failed" are non-retryable here. In the catch-all a blank code
         * is stored as null, so "" gives code == null, while "xyz" keeps code "xyz" with the
         * generic message.
         */
        fun fromGisCode(code: String): Exception = when (code) {
            "timeout", "script_load" -> GoogleSignInException(
                "Could not load Google Sign-In. Check your connection and try again.",
                retryable = true,
                code = code
            )
            "user_cancel", "cancelled" -> GoogleSignInCancelled()
            "empty_credential", "fedcm_failed", "button_failed" -> GoogleSignInException(
                "Google Sign-In failed. Try again.",
                retryable = true,
                code = code
            )
            "popup_blocked" -> GoogleSignInException(
                "The Google sign-in window was blocked. Allow pop-ups and try again.",
                retryable = true,
                code = code
            )
            "insecure" -> GoogleSignInException(
                "Google Sign-In requires HTTPS.",
                retryable = false,
                code = code
            )
            "init_failed" -> GoogleSignInException(
                "Google Sign-In is not available for this site.",
                retryable = false,
                code = code
            )
            else -> GoogleSignInException(
                "Google Sign-In failed. Try again.",
                retryable = true,
                code = code.ifBlank { null }
            )
        }

        /**
         * On Android only "unsupported" and "init_failed" are non-retryable. "provider_config"
         * stays retryable even though its message points at missing Play services.
         */
        fun fromAndroidCode(code: String): Exception = when (code) {
            "user_cancel", "cancelled" -> GoogleSignInCancelled()
            "interrupted" -> GoogleSignInException(
                "Google Sign-In was interrupted. Try again.",
                retryable = true,
                code = code
            )
            "no_credential" -> GoogleSignInException(
                "No Google account is available. Try again.",
                retryable = true,
                code = code
            )
            "provider_config" -> GoogleSignInException(
                "Google Sign-In requires Google Play services. Try again.",
                retryable = true,
                code = code
            )
            "unsupported", "init_failed" -> GoogleSignInException(
                "Google Sign-In is not available on this device.",
                retryable = false,
                code = code
            )
            "empty_credential", "parse" -> GoogleSignInException(
                "Google Sign-In failed. Try again.",
                retryable = true,
                code = code
            )
            else -> GoogleSignInException(
                "Google Sign-In failed. Try again.",
                retryable = true,
                code = code.ifBlank { null }
            )
        }

        /**
         * Unlike the other two mappers, "access_denied" counts as a user cancel here. "token" and
         * "network" share the connection message, and "state" falls in with the generic parse
         * failures.
         */
        fun fromDesktopCode(code: String): Exception = when (code) {
            "user_cancel", "access_denied", "cancelled" -> GoogleSignInCancelled()
            "timeout" -> GoogleSignInException(
                "Google Sign-In timed out. Try again.",
                retryable = true,
                code = code
            )
            "token", "network" -> GoogleSignInException(
                "Could not reach Google. Check your connection and try again.",
                retryable = true,
                code = code
            )
            "browser" -> GoogleSignInException(
                "Could not open a browser for Google Sign-In. Try again.",
                retryable = true,
                code = code
            )
            "unsupported", "init_failed" -> GoogleSignInException(
                "Google Sign-In is not available on this computer.",
                retryable = false,
                code = code
            )
            "empty_credential", "parse", "state" -> GoogleSignInException(
                "Google Sign-In failed. Try again.",
                retryable = true,
                code = code
            )
            else -> GoogleSignInException(
                "Google Sign-In failed. Try again.",
                retryable = true,
                code = code.ifBlank { null }
            )
        }
    }
}
