/*
 * Builds one settlement line per seat for a hand (name, total before, change, total after) from
 * arrays indexed by absolute seat, then sorts them by final total. The row and list overloads both
 * feed into the array version.
 */
package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.engine.HandScoreRow
import valtaren.zungjunggame.render.seats.PlayerLabels

data class SettlementSeatLine(
    val name: String,
    val before: Int,
    val delta: Int,
    val after: Int,
    val isHuman: Boolean,
    val isBot: Boolean = false,
    val relativeSeat: Int = 0,
) {
    companion object {
        // Highest total first, ties broken by seat order relative to the human
        val COMPARATOR: Comparator<SettlementSeatLine> =
            compareByDescending<SettlementSeatLine> { it.after }.thenBy { it.relativeSeat }

        fun build(
            deltas: IntArray,
            runningTotals: IntArray,
            humanSeat: Int,
        ): List<SettlementSeatLine> {
            // Arrays shorter than four give an empty list; entries past index 3 are ignored.
            if (deltas.size < 4 || runningTotals.size < 4) return emptyList()
            return (0 until 4).map { seat ->
                val delta = deltas[seat]
                val after = runningTotals[seat]
                // The +4 keeps the result non-negative: with human seat 2, seat 1 gives (1 - 2 +
                // 4) % 4 = 3.
                val rel = (seat - humanSeat + 4) % 4
                // `before` is derived, not stored: after 120 with a delta of -30 gives before 150.
                SettlementSeatLine(
                    name = PlayerLabels.nameForAbsoluteSeat(seat, humanSeat),
                    before = after - delta,
                    delta = delta,
                    after = after,
                    isHuman = seat == humanSeat,
                    isBot = PlayerLabels.isBot(seat),
                    relativeSeat = rel,
                )
            }.sortedWith(COMPARATOR)
        }

        fun build(row: HandScoreRow?, humanSeat: Int): List<SettlementSeatLine> =
            if (row == null) emptyList() else build(row.deltas, row.runningTotals, humanSeat)

        fun build(deltas: List<Int>, runningTotals: List<Int>, humanSeat: Int): List<SettlementSeatLine> =
            build(deltas.toIntArray(), runningTotals.toIntArray(), humanSeat)
    }
}
