/*
 * Turns per-seat rating updates from the network into display rows for the online rating table,
 * rounding fractional ratings to whole numbers and sorting the rows. build finds the human seat's
 * update, or falls back to a pending placeholder row with zero ratings, then adds other non-bot
 * seats and sorts with COMPARATOR. runningTotals is indexed by absolute seat, and an index outside
 * it gives a null cumScore, so sorting falls back to the new rating.
 */
package valtaren.zungjunggame.render.online

import valtaren.zungjunggame.net.PlayerRatingUpdateWire
import valtaren.zungjunggame.render.seats.PlayerLabels
import kotlin.collections.getOrNull
import kotlin.math.roundToInt

data class RatingSeatLine(
    val name: String,
    val before: Int,
    val delta: Int,
    val after: Int,
    val isHuman: Boolean,
    val isBot: Boolean = false,
    val relativeSeat: Int = 0,
    val pending: Boolean = false,
    val cumScore: Int? = null
) {
    val oldRating: Int
        get() = before
    val newRating: Int
        get() = after

    companion object {
        // Highest running score (or new rating when absent) first, ties broken by relative seat
        val COMPARATOR: Comparator<RatingSeatLine> = compareByDescending<RatingSeatLine> { it.cumScore ?: it.after }
            .thenBy { it.relativeSeat }

        fun build(
            updates: List<PlayerRatingUpdateWire>,
            humanSeat: Int,
            runningTotals: IntArray? = null
        ): List<RatingSeatLine> {
            val mine = updates.find { it.seat == humanSeat }
            val humanLine = if (mine != null) {
                // cumScore comes from runningTotals by absolute seat, not relative seat.
                fromWire(mine, humanSeat, runningTotals?.getOrNull(mine.seat))
            } else {
                RatingSeatLine(
                    name = PlayerLabels.nameForAbsoluteSeat(humanSeat, humanSeat),
                    before = 0,
                    delta = 0,
                    after = 0,
                    isHuman = true,
                    relativeSeat = 0,
                    pending = true,
                    cumScore = runningTotals?.getOrNull(humanSeat)
                )
            }

            // The human seat is skipped because it already has its own row, and a repeated seat in
            // updates yields one row per entry.
            val others = updates
                .filter { it.seat != humanSeat && !PlayerLabels.isBot(it.seat) }
                .map { fromWire(it, humanSeat, runningTotals?.getOrNull(it.seat)) }

            return (listOf(humanLine) + others).sortedWith(COMPARATOR)
        }

        /**
         * Converts the list to an array so both overloads share one path, and a null list stays
         * null.
         */
        fun build(updates: List<PlayerRatingUpdateWire>, humanSeat: Int, runningTotals: List<Int>?): List<RatingSeatLine> {
            return build(updates, humanSeat, runningTotals?.toIntArray())
        }

        private fun fromWire(u: PlayerRatingUpdateWire, humanSeat: Int, cumScore: Int?): RatingSeatLine {
            // Each value is rounded on its own, so after can differ from before plus delta:
            // 1500.4, 1500.8 and 0.4 give 1500, 1501 and 0.
            val oldInt = u.oldRating.roundToInt()
            val newInt = u.newRating.roundToInt()
            // Seat position counted from the human player's seat, out of four
            val rel = (u.seat - humanSeat + 4) % 4
            return RatingSeatLine(
                name = PlayerLabels.nameForAbsoluteSeat(u.seat, humanSeat),
                before = oldInt,
                delta = u.delta.roundToInt(),
                after = newInt,
                isHuman = u.seat == humanSeat,
                isBot = PlayerLabels.isBot(u.seat),
                relativeSeat = rel,
                pending = false,
                cumScore = cumScore
            )
        }
    }
}
