/*
 * Measures how far a tile-count array is from seven pairs or thirteen terminals, returning -1 when
 * the hand is complete, and counts a player's melds from its openChows and pungsKongs arrays.
 */
package valtaren.zungjunggame.engine

/**
 * Incomplete-hand deficiency metrics. These are distance-only metrics;
 * complete hands are recognised through [HuCheck].
 */
object Deficiency {

    private const val SEVEN_PAIRS_TILES = 14
    private val TERMINAL_HONOR_TILES = intArrayOf(0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33)

    fun countOpenMelds(player: PlayerState): Int {
        var groups = 0
        for (chowCount in player.openChows) groups += chowCount
        for (value in player.pungsKongs) {
            // Any nonzero entry counts as one meld here, unlike countExposedMelds.
            if (value != 0) groups += 1
        }
        return groups
    }

    fun countExposedMelds(player: PlayerState): Int {
        var groups = 0
        for (chowCount in player.openChows) groups += chowCount
        for (value in player.pungsKongs) {
            when (value) {
                // Only values 1 and 2 count as exposed; other nonzero values are skipped.
                1, 2 -> groups += 1
            }
        }
        return groups
    }

    fun sevenPairsDeficiency(counts: IntArray): Int {
        var total = 0
        var oddTypes = 0
        for (t in 0 until NUM_TILE_TYPES) {
            val n = counts[t]
            total += n
            if ((n and 1) == 1) oddTypes += 1
        }
        if (oddTypes == 0) {
            if (total == SEVEN_PAIRS_TILES) return -1
            // With no odd counts, the distance depends on the tile total; for example, 10 tiles
            // gives (14 - 10 + 1) / 2 = 2.
            return (SEVEN_PAIRS_TILES - total + 1) / 2
        }
        // Each two odd counts cost one step; for example, 3 odd types gives (3 - 1) / 2 = 1.
        return (oddTypes - 1) / 2
    }

    fun thirteenTerminalsDeficiency(counts: IntArray): Int {
        if (HuCheck.isThirteenTerminalsHand(counts)) return -1
        var unique = 0
        var hasPair = false
        for (tile in TERMINAL_HONOR_TILES) {
            val n = counts[tile]
            if (n > 0) {
                unique += 1
                if (n >= 2) hasPair = true
            }
        }
        // Holding a pair saves one more step; for example, 11 distinct terminal or honor types
        // plus a pair gives 13 - 11 - 1 = 1.
        return 13 - unique - if (hasPair) 1 else 0
    }
}
