/*
 * Holds a nonce string together with its lifetime in seconds.
 */
package valtaren.zungjunggame.net

data class GoogleChallenge(
    val nonce: String,
    val expiresInSeconds: Long,
)
