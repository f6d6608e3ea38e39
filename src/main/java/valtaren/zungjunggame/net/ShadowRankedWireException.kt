/*
 * Failure carrying a ShadowRankedWireError kind, optional server error code and cause.
 */
package valtaren.zungjunggame.net

class ShadowRankedWireException(
    message: String,
    val error: ShadowRankedWireError,
    val code: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
