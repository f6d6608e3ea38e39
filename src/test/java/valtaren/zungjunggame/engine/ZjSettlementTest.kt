/*
 * Checks ZjSettlement.computeDeltas, which returns four per-seat score changes for a hand value,
 * the winning seat and, when given, the discarding seat.
 */
package valtaren.zungjunggame.engine

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ZjSettlementTest {
    @Test
    fun discardOverTheCapMakesTheDiscarderPayTheExcessForTheOthers() {
        // 30 off seat 2's discard: seats 1 and 3 pay the cap, seat 2 pays 30 + 2 * 5.
        assertArrayEquals(intArrayOf(90, -25, -40, -25), ZjSettlement.computeDeltas(30, 0, 2))
    }

    @Test
    fun selfDrawAndHandsUpToTheCapAreStraightPay() {
        // Self-draw worth 30: each of the three other seats pays 30, and seat 1 gains 90.
        assertArrayEquals(intArrayOf(-30, 90, -30, -30), ZjSettlement.computeDeltas(30, 1))
        assertArrayEquals(intArrayOf(-25, -25, 75, -25), ZjSettlement.computeDeltas(25, 2, 0))
        assertArrayEquals(IntArray(4), ZjSettlement.computeDeltas(40, -1))
    }
}
