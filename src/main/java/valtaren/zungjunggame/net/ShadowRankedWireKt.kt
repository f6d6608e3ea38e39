/*
 * Turns a transport failure into a ShadowRankedWireException, classing it by elapsed time against
 * TIMEOUT_MS.
 */
@file:JvmName("ShadowRankedWireKt")

package valtaren.zungjunggame.net

fun shadowRankedTransportFailure(cause: Throwable, elapsedMs: Long): ShadowRankedWireException {
    // 15,000 ms or more counts as Timeout; 14,999 ms counts as Network.
    val error = if (elapsedMs >= ShadowRankedWire.TIMEOUT_MS) {
        ShadowRankedWireError.Timeout
    } else {
        ShadowRankedWireError.Network
    }
    return ShadowRankedWireException(
        message = cause.message ?: "Could not reach the server",
        error = error,
        cause = cause,
    )
}
