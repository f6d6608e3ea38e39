/*
 * Round-count options for a challenge, each with its string form for the wire.
 */
package valtaren.zungjunggame.net

enum class ChallengeRounds(val wire: String) {
    One("one"),
    Two("two"),
}
