/*
 * Kinds of Shadow Ranked request failure, carried by ShadowRankedWireException.
 */
package valtaren.zungjunggame.net

enum class ShadowRankedWireError {
    Unauthorized,
    Refused,
    Timeout,
    Network,
}
