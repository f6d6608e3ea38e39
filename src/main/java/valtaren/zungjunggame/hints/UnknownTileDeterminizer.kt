/*
 * Rebuilds the hidden part of a state for one observer. Tiles from the tail of the wall and from
 * every other seat's concealed hand are pooled, shuffled and dealt back, with each seat's hand
 * size unchanged, and the remainder refills the same wall slots. The observer's hand and the wall
 * slots before wallStart are not touched.
 */
package valtaren.zungjunggame.hints

import valtaren.zungjunggame.engine.GameState
import kotlin.random.Random

/**
 * Redistributes unknown tiles (wall + other seats’ concealed) so the observer sees
 * plausible hidden hands. Hand sizes are taken from [GameState.players] and kept fixed.
 */
class UnknownTileDeterminizer {
    private val pool = IntArray(136)
    private val handSizes = IntArray(4)

    fun determinize(state: GameState, observerSeat: Int, rng: Random) {
        require(observerSeat in 0 until 4)
        // The pool takes every wall slot from wallStart to the end, which is liveWallSize + 14
        // tiles; a liveWallSize of 70 gives a wallStart of 52 and 84 wall tiles.
        val wallStart = 122 - state.liveWallSize
        check(wallStart in 0 until 123)
        check(state.liveWallSize + wallStart + 14 == 136)

        var p = 0
        for (i in wallStart until 136) pool[p++] = state.wall[i]

        for (seat in 0 until 4) {
            if (seat == observerSeat) {
                handSizes[seat] = 0
                continue
            }
            val concealed = state.players[seat].concealed
            var sz = 0
            // concealed holds a count for each tile type 0..33, and each count is expanded here
            // into one pool entry per tile.
            for (t in 0 until 34) {
                val c = concealed[t]
                if (c > 0) {
                    repeat(c) { pool[p++] = t }
                    sz += c
                }
            }
            handSizes[seat] = sz
        }

        // Fisher–Yates shuffle over the filled prefix pool[0, p).
        for (i in p - 1 downTo 1) {
            val j = rng.nextInt(i + 1)
            val tmp = pool[i]
            pool[i] = pool[j]
            pool[j] = tmp
        }

        var cursor = 0
        // Seats are dealt first in seat order from the front of the shuffled pool, and what
        // remains goes back to the wall.
        for (seat in 0 until 4) {
            if (seat == observerSeat) continue
            val ps = state.players[seat]
            ps.concealed.fill(0)
            val n = handSizes[seat]
            for (k in 0 until n) {
                ps.concealed[pool[cursor++]]++
            }
            ps.activeConcealedTileCount = -1
            state.handRevisions[seat]++
        }

        for (i in wallStart until 136) {
            state.wall[i] = pool[cursor++]
        }
        check(cursor == p) { "determinize pool mismatch: used $cursor of $p" }
    }
}
