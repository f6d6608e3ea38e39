/*
 * Holds one participant's score for an attempt, with optional per-hand rows.
 */
package valtaren.zungjunggame.net

data class AttemptHands(
    val seq: Int,
    val isBot: Boolean,
    val isYou: Boolean,
    val name: String?,
    val rating: Double?,
    val score: Int,
    val hands: List<HandScoreRowWire>?,
)
