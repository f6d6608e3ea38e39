/*
 * Defines the 34-index tile encoding: characters 0–8, dots 9–17, bamboo 18–26, then winds 27–30
 * and dragons 31–33. It also has bitmask-based tests that sort tiles into simples and terminals or
 * honors.
 */
package valtaren.zungjunggame.engine

/** Tile constants (34-tile encoding). */
object Tiles {
    const val CHAR_1 = 0
    const val CHAR_2 = 1
    const val CHAR_3 = 2
    const val CHAR_4 = 3
    const val CHAR_5 = 4
    const val CHAR_6 = 5
    const val CHAR_7 = 6
    const val CHAR_8 = 7
    const val CHAR_9 = 8
    const val DOT_1 = 9
    const val DOT_2 = 10
    const val DOT_3 = 11
    const val DOT_4 = 12
    const val DOT_5 = 13
    const val DOT_6 = 14
    const val DOT_7 = 15
    const val DOT_8 = 16
    const val DOT_9 = 17
    const val BAMBOO_1 = 18
    const val BAMBOO_2 = 19
    const val BAMBOO_3 = 20
    const val BAMBOO_4 = 21
    const val BAMBOO_5 = 22
    const val BAMBOO_6 = 23
    const val BAMBOO_7 = 24
    const val BAMBOO_8 = 25
    const val BAMBOO_9 = 26
    const val EAST = 27
    const val SOUTH = 28
    const val WEST = 29
    const val NORTH = 30
    const val RED = 31
    const val GREEN = 32
    const val WHITE = 33

    // Bitmask of the simple tiles: ranks 2–8 of each suit.
    const val SIMPLES_MASK = 66714878L

    /**
     * Bit n of SIMPLES_MASK marks tile n. The 0..63 check keeps the shift inside a Long's 64 bits.
     */
    fun isSimple(tile: Int): Boolean {
        if (tile !in 0..63) return false
        return (SIMPLES_MASK ushr tile) and 1L != 0L
    }

    /**
     * Limiting this to 0..33 stops out-of-range codes from counting as terminals or honors just
     * because they are not simple.
     */
    fun isTerminalOrHonor(tile: Int): Boolean {
        if (tile !in 0..33) return false
        return !isSimple(tile)
    }
}
