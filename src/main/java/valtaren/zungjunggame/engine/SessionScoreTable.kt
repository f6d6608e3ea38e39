/*
 * Keeps the per-hand score rows of a session together with the running totals for all four seats.
 * Rows come from a finished GameState, from explicit values, or from a restored list. Each row
 * stores a snapshot of the totals as they stood after that hand, and restore resets the totals
 * from the last row.
 */
package valtaren.zungjunggame.engine

class SessionScoreTable {
    /**
     * Rows are stored in hand order, and each row's runningTotals must match the totals after that
     * row.
     */
    private val rows = mutableListOf<HandScoreRow>()
    private val totals = IntArray(4)

    val handCount: Int
        get() = rows.size

    /**
     * This returns the backing list under a read-only type, so later recordings show up through
     * it.
     */
    fun rows(): List<HandScoreRow> = rows

    /**
     * A copy is returned so callers cannot change the stored totals.
     */
    fun runningTotals(): IntArray = totals.copyOf()

    fun clear() {
        rows.clear()
        totals.fill(0)
    }

    /**
     * The delta and total arrays are copied so the table does not share arrays with the caller's
     * list.
     */
    fun restore(restored: List<HandScoreRow>) {
        rows.clear()
        rows += restored.map { (handNumber, handValue, winnerSeat, discarderSeat, deltas, runningTotals, patterns) ->
            HandScoreRow(
                handNumber,
                handValue,
                winnerSeat,
                discarderSeat,
                deltas.copyOf(),
                runningTotals.copyOf(),
                patterns,
            )
        }
        if (rows.isEmpty()) {
            totals.fill(0)
        } else {
            // Only the first four entries of the last row's totals are taken.
            rows.last().runningTotals.copyInto(totals, 0, 0, 4)
        }
    }

    /**
     * Returns null for a state that is not terminal. For a hand with no winning score, winner and
     * discarder are both -1.
     */
    fun recordTerminal(state: GameState): HandScoreRow? {
        if (!state.isTerminal) return null
        val handScore = state.handScore
        val winnerSeat = if (handScore > 0) {
            state.winnerSeat.takeIf { it >= 0 } ?: state.currentPlayer
        } else {
            -1
        }
        val discarderSeat = if (handScore > 0) {
            when {
                // winSource takes priority. lastDiscarder is used only while the decision is still
                // a discard reaction; otherwise the win is treated as having no discarder.
                state.winSource >= 0 -> state.winSource
                state.decisionType == DecisionType.ReactToDiscard -> state.lastDiscarder
                else -> -1
            }
        } else {
            -1
        }
        val deltas = state.computeScoreDeltas()
        for (i in 0 until 4) totals[i] += deltas[i]
        val patterns = if (handScore > 0) Scoring.computeHandScoreDetails(state).components.toList() else emptyList()
        // The hand number is the row's position, counted from 1, and totals are snapshotted after
        // this hand's deltas are added.
        val row = HandScoreRow(
            rows.size + 1,
            handScore,
            winnerSeat,
            discarderSeat,
            deltas,
            totals.copyOf(),
            patterns,
        )
        rows += row
        return row
    }

    fun recordHand(
        handNumber: Int,
        handValue: Int,
        winnerSeat: Int,
        discarderSeat: Int,
        deltas: IntArray,
        runningTotals: IntArray? = null,
        patterns: List<HandScoreComponent> = emptyList(),
    ): HandScoreRow {
        // With no runningTotals given, the deltas are added to the current totals. With
        // runningTotals given, they replace the totals outright and the deltas are not added.
        val row = if (runningTotals == null) {
            for (i in 0 until 4) totals[i] += deltas[i]
            HandScoreRow(
                handNumber,
                handValue,
                winnerSeat,
                discarderSeat,
                deltas.copyOf(),
                totals.copyOf(),
                patterns,
            )
        } else {
            runningTotals.copyInto(totals, 0, 0, 4)
            HandScoreRow(
                handNumber,
                handValue,
                winnerSeat,
                discarderSeat,
                deltas.copyOf(),
                totals.copyOf(),
                patterns,
            )
        }
        rows += row
        return row
    }
}
