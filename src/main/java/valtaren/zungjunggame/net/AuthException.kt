package valtaren.zungjunggame.net

/**
 * A failed auth call. The flags classify the failure so callers branch
 * without re-inspecting the message:
 * - [unauthorized]: HTTP 401 — the token or sign-in was rejected; the user must
 *   sign in again.
 * - [rateLimited]: HTTP 429 (e.g. alias cooldown) — back off rather than retry.
 * Anything else (a validation error, a network failure) leaves both flags false;
 * the [AuthException.message] carries the user-facing reason where present.
 */
class AuthException(
    message: String,
    cause: Throwable? = null,
    val unauthorized: Boolean = false,
    val rateLimited: Boolean = false,
) : Exception(message, cause)
