package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.PlayerLayout

/** Seat names and helpers for building scenario states. */
object ScenarioStateKit {

    /** Your seat. */
    const val YOU = 0

    /** Seat on your left. */
    const val LEFT = 3

    /** Seat across the table. */
    const val OPPOSITE = 2

    /** Seat on your right. */
    const val RIGHT = 1

    /**
     * Per-seat count of copies of each tile type that seat has not seen:
     * 4 minus its own concealed tiles, all discards and, if given, the
     * [pending] tile.
     */
    fun unseenCounts(
        players: Array<PlayerLayout>,
        discards: Array<List<Int>>,
        pending: Int = -1,
    ): Array<IntArray> =
        Array(4) { seat ->
            val out = IntArray(34) { 4 }
            // Subtracts only this seat's own concealed tiles; other seats' hands stay unseen to
            // it.
            for (t in 0 until 34) out[t] -= players[seat].concealed[t]
            // Discards are visible to every seat, so all four discard lists are subtracted for
            // each seat.
            for (s in 0 until 4) for (t in discards[s]) out[t]--
            if (pending in 0..33) out[pending]--
            out
        }
}
