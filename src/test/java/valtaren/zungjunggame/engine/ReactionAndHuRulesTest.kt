package valtaren.zungjunggame.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReactionAndHuRulesTest {
    /**
     * The array index is the seat.
     */
    private fun bids(vararg bySeat: Choice) = arrayOf(*bySeat)

    @Test
    fun highestBidWinsAndTiesGoToTheNearestSeatAfterTheDiscarder() {
        // Seat 1 discarded: Hu from seat 0 outranks the nearer Pung of seat 2.
        assertEquals(
            ReactionResolution.Winning(0, Choice.hu(8)),
            resolveReactions(1, bids(Choice.hu(8), Choice.pass(), Choice.pung(5), Choice.chow(3))),
        )
        // Two Hu bids off seat 2's discard: seat 3 comes before seat 0 going round.
        assertEquals(
            ReactionResolution.Winning(3, Choice.hu(9)),
            resolveReactions(2, bids(Choice.hu(7), Choice.pass(), Choice.pass(), Choice.hu(9))),
        )
        // The discarder's own entry never counts, and missing seats of the map form are passes.
        assertEquals(ReactionResolution.AllPass, resolveReactions(0, bids(Choice.hu(5), Choice.pass(), Choice.pass(), Choice.pass())))
        // Seat 0 discarded, so seat 1 is the first seat in turn order.
        assertEquals(ReactionResolution.Winning(1, Choice.chow(0)), resolveReactions(0, mapOf(1 to Choice.chow(0))))
    }

    @Test
    fun specialHandShapes() {
        // Counts per tile index across 34 kinds. Five pairs plus four of index 27 make 14 tiles,
        // and the four counts as two pairs.
        val pairs = IntArray(34).also { for (t in listOf(0, 4, 9, 13, 20)) it[t] = 2; it[27] = 4 }
        assertTrue(HuCheck.isSevenPairsHand(pairs))
        // Making index 27 a three and index 28 a single leaves 14 tiles but only six pairs.
        pairs[27] = 3; pairs[28] = 1
        assertFalse(HuCheck.isSevenPairsHand(pairs))

        // Thirteen singles at 0, 8, 9, 17, 18, 26 and 27..33, with 33 doubled, make 14 tiles.
        val orphans = IntArray(34).also { for (t in listOf(0, 8, 9, 17, 18, 26) + (27..33)) it[t] = 1; it[33] = 2 }
        assertTrue(HuCheck.isThirteenTerminalsHand(orphans))
        // With no doubled tile and index 1 added, there are 14 tiles, no pair, and one kind
        // outside the set.
        orphans[33] = 1; orphans[1] = 1
        assertFalse(HuCheck.isThirteenTerminalsHand(orphans))
    }

    @Test
    fun regularHandsDecomposeIntoFourSetsAndAPair() {
        // 123m 456m 789p 555s + 11z
        val hand = IntArray(34).also { for (t in listOf(0, 1, 2, 3, 4, 5, 15, 16, 17)) it[t] = 1; it[22] = 3; it[27] = 2 }
        assertTrue(HuCheck.canDecompose(hand, 4))
        // Splitting the pair leaves no pair, so nothing decomposes.
        hand[27] = 1; hand[28] = 1
        assertFalse(HuCheck.canDecompose(hand, 4))
        // One set already melded leaves three to find in the concealed tiles.
        assertTrue(HuCheck.canDecompose(IntArray(34).also { it[0] = 3; it[9] = 3; it[18] = 3; it[33] = 2 }, 3))
    }
}
