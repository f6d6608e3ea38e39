/*
 * One score entry with a nullable name and flags for isBot and isYou.
 */
package valtaren.zungjunggame.net

data class ChallengeScoreRow(
    val name: String?,
    val score: Int,
    val isBot: Boolean,
    val isYou: Boolean,
)
