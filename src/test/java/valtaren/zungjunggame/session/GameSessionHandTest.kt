/*
 * Plays whole hands with engine-driven bots in every seat through GameSession and BoardController.
 * It then checks that each recorded score row matches the engine's own settlement and scoring. The
 * test keeps dealing until a hand is won, at most 12 times, and checks that every finished hand is
 * persisted before the next deal.
 */
package valtaren.zungjunggame.session

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.engine.Scoring
import valtaren.zungjunggame.engine.ZjSettlement
import valtaren.zungjunggame.engines.DefaultEngine
import valtaren.zungjunggame.persist.gameConfigKey
import valtaren.zungjunggame.persist.sessionSnapshotKey
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.board.EngineNonHumanPicker
import valtaren.zungjunggame.state.DefaultStateStore
import valtaren.zungjunggame.state.InMemoryStateBackend
import valtaren.zungjunggame.state.StateSlot

class GameSessionHandTest {
    private val store = DefaultStateStore(InMemoryStateBackend())
    private val session = GameSession(StateSlot(store, sessionSnapshotKey), StateSlot(store, gameConfigKey))
    private val board = BoardController()
    /**
     * The lambda reads session.choiceRng on each call, so bot choices follow the session's current
     * random source.
     */
    private val bots = EngineNonHumanPicker(board, DefaultEngine()) { session.choiceRng }

    /** Plays the dealt hand to its end with the bots in every seat, through the board controller. */
    private fun playOut() {
        val st = session.state!!
        // guard caps the loop at 2000 moves, so a stalled hand fails the assertion below instead
        // of looping forever.
        var guard = 0
        while (!st.isTerminal && guard++ < 2000) assertTrue(bots.applyOne(st))
        assertTrue("hand did not end", st.isTerminal)
    }

    @Test
    fun botHandsSettleAsTheEngineScoresThem() {
        assertEquals(DealResult.Dealt(restored = false), session.startGame(GameConfig.unlimited(allowChickenHands = true)))
        var won = false
        var hands = 0
        while (!won && hands++ < 12) {
            playOut()
            val st = session.state!!
            // Recording must succeed for each finished hand; the new row is the last one, and its
            // handNumber counts from 1.
            assertTrue(session.maybeRecordFinishedHand())
            val row = session.scores.rows().last()
            assertEquals(hands, row.handNumber)
            // Deltas must agree with both ZjSettlement and the state's own computation and sum to
            // zero, so points only move between seats.
            assertArrayEquals(ZjSettlement.computeDeltas(row.handValue, row.winnerSeat, row.discarderSeat), row.deltas)
            assertArrayEquals(st.computeScoreDeltas(), row.deltas)
            assertEquals(0, row.deltas.sum())
            // The total-score and pattern checks apply only to a won hand, not to a draw.
            if (!row.isDraw) {
                won = true
                assertEquals(Scoring.computeHandScoreDetails(st).totalScore, row.handValue)
                assertTrue(row.patterns.isNotEmpty())
            }
            // The finished hand is saved, and the next deal starts from it.
            assertEquals(hands, session.persistedSnapshot()!!.scoreRows.size)
            // Another hand is dealt only after a draw; a win ends the loop with that hand as the
            // last row.
            if (!won) assertEquals(DealResult.Dealt(restored = false), session.dealHand())
        }
        assertTrue("no bot hand was won in 12 deals", won)
        assertArrayEquals(session.scores.rows().last().runningTotals, session.persistedSnapshot()!!.scoreRows.last().runningTotals)
    }
}
