/*
 * Mutable running totals for one choice's playouts. record adds each outcome, and the average
 * methods turn the sums into means, returning 0.0 rather than dividing by zero.
 */
package valtaren.zungjunggame.hints

internal class McHintArmStats {

    var n = 0
        private set

    /**
     * Sums are Long so that many Int deltas cannot overflow them.
     */
    var sumDelta = 0L
        private set
    var wins = 0
        private set
    var sumWinHandValue = 0L
        private set

    var terminalRoot = false

    fun record(delta: Int, won: Boolean, handValue: Int) {
        n++
        sumDelta += delta.toLong()
        if (won) {
            wins++
            sumWinHandValue += handValue.toLong()
        }
    }

    fun avgDelta(): Double = if (n == 0) 0.0 else sumDelta.toDouble() / n

    fun winRate(): Double = if (n == 0) 0.0 else wins.toDouble() / n

    /**
     * Averaged over wins only, not over all playouts; wins of 8 and 12 give 10.0.
     */
    fun avgHandValueWon(): Double {
        if (wins == 0) return 0.0
        return sumWinHandValue.toDouble() / wins
    }
}
