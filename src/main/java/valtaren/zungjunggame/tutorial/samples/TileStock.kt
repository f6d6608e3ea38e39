package valtaren.zungjunggame.tutorial.samples

import kotlin.random.Random

/**
 * Stock of tiles for building a scenario position: by default 4 copies
 * of each of the 34 tile types, so no tile can be dealt more than its
 * copies allow.
 */
class TileStock(
    private val rng: Random,
    private val counts: IntArray = IntArray(34) { 4 },
    /** Tiles taken so far, in order; they open the wall built by [completeWall]. */
    val drawn: ArrayList<Int> = ArrayList(),
) {

    // Copies of tile still available to take, 0 to 4 with the default counts.
    fun remaining(tile: Int) = counts[tile]

    /** Take a specific tile. */
    fun take(tile: Int): Int {
        // Fails once every copy of tile has been taken, so a position can never hold a fifth copy.
        check(counts[tile] > 0) { "tile $tile exhausted" }
        counts[tile]--
        drawn.add(tile)
        return tile
    }

    /**
     * Takes a random tile, weighted by the remaining copies. Tile types
     * with a positive count in [avoid] are skipped.
     */
    fun takeRandom(avoid: IntArray? = null): Int {
        // Sum of the copies still eligible; with no avoid list this is every tile left in stock.
        var total = 0
        for (t in 0 until 34) if (avoid == null || avoid[t] <= 0) total += counts[t]
        // Fails when no eligible tile remains, including when avoid excludes every type still in
        // stock.
        check(total > 0) { "stock empty" }
        // pick falls in 0 until total, and each type covers a span as wide as its count; e.g. with
        // counts 2 and 3, picks 0-1 give the first type and 2-4 the second.
        var pick = rng.nextInt(total)
        for (t in 0 until 34) {
            if (avoid == null || avoid[t] <= 0) {
                pick -= counts[t]
                // Goes through take, so the tile is also appended to drawn and its count lowered.
                if (pick < 0) return take(t)
            }
        }
        // Not reached while total matches the spans walked in the loop.
        error("takeRandom missed")
    }

    /** Takes [count] random tiles and returns them as a per-type tally. */
    fun dealConcealed(count: Int): IntArray {
        val tally = IntArray(34)
        // Each random tile is also recorded in drawn, so dealt hands open the wall built later.
        repeat(count) { tally[takeRandom()]++ }
        return tally
    }

    /** Shuffle the leftover tiles behind those drawn, in draw order. */
    fun completeWall(expectedDrawn: Int): IntArray {
        // The drawn count must match what the caller expects to sit at the front of the wall, or
        // the hands in the wall would not line up.
        check(drawn.size == expectedDrawn) { "drawn ${drawn.size}, expected $expectedDrawn" }
        val wall = IntArray(136)
        // Drawn tiles keep their draw order at the start of the wall.
        for (i in drawn.indices) wall[i] = drawn[i]
        var w = drawn.size
        val rest = ArrayList<Int>(136 - drawn.size)
        // Only the copies left in counts are added, so the full wall holds four of each type when
        // counts started at four.
        for (t in 0 until 34) repeat(counts[t]) { rest.add(t) }
        // Only the leftover tiles are shuffled, with the same rng, leaving the drawn prefix
        // untouched.
        rest.shuffle(rng)
        for (t in rest) wall[w++] = t
        // Holds only when drawn plus what remains in counts comes to exactly 136, as with the
        // default counts.
        check(w == 136)
        return wall
    }
}
