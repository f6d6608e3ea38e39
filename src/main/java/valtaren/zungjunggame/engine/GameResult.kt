/*
 * Holds one finished game's score-delta array, hand score, winner seat and decision count.
 */
package valtaren.zungjunggame.engine

/**
 * Data class representing the result of a complete Mahjong game.
 */
data class GameResult(
    val scoreDeltas: IntArray,
    val handScore: Int,
    val winnerSeat: Int,
    val decisions: Int
) {
    /**
     * Compares scoreDeltas element by element, because generated data-class equality would compare
     * the array by reference.
     */
    override fun equals(other: Any?) = other is GameResult &&
        scoreDeltas.contentEquals(other.scoreDeltas) &&
        handScore == other.handScore &&
        winnerSeat == other.winnerSeat &&
        decisions == other.decisions

    /**
     * Uses contentHashCode so that results which are equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = scoreDeltas.contentHashCode()
        result = 31 * result + handScore
        result = 31 * result + winnerSeat
        result = 31 * result + decisions
        return result
    }
}
