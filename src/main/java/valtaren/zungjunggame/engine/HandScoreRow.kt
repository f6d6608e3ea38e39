package valtaren.zungjunggame.engine

/**
 * One completed hand in the running score history, including its pattern components.
 *
 * @property handNumber Number of the hand.
 * @property handValue Base value used for this hand's payout.
 * @property winnerSeat Seat index of the winner, negative on a draw.
 * @property discarderSeat Seat index of the discarder.
 * @property deltas Net change applied to each seat's running total during this hand.
 * @property runningTotals Each seat's running total after this hand is scored.
 * @property patterns Component entries describing why the hand was worth what it was.
 */
data class HandScoreRow(
    val handNumber: Int,
    val handValue: Int,
    val winnerSeat: Int,
    val discarderSeat: Int,
    val deltas: IntArray,
    val runningTotals: IntArray,
    val patterns: List<HandScoreComponent> = emptyList(),
) {
    /**
     * A hand counts as a draw when it paid nothing or had no winner, so either a zero value or a
     * negative seat alone is enough.
     */
    val isDraw: Boolean
        get() = handValue <= 0 || winnerSeat < 0

    /**
     * Arrays compare by identity in a data class's generated equals, so deltas and runningTotals
     * are compared by content here; without this, two rows with equal totals would differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HandScoreRow) return false
        return handNumber == other.handNumber &&
            handValue == other.handValue &&
            winnerSeat == other.winnerSeat &&
            discarderSeat == other.discarderSeat &&
            deltas.contentEquals(other.deltas) &&
            runningTotals.contentEquals(other.runningTotals) &&
            patterns == other.patterns
    }

    /**
     * Must agree with equals: arrays hash by content, so equal rows always give equal hashes and
     * work as map keys.
     */
    override fun hashCode(): Int {
        var result = handNumber
        result = 31 * result + handValue
        result = 31 * result + winnerSeat
        result = 31 * result + discarderSeat
        result = 31 * result + deltas.contentHashCode()
        result = 31 * result + runningTotals.contentHashCode()
        result = 31 * result + patterns.hashCode()
        return result
    }
}
