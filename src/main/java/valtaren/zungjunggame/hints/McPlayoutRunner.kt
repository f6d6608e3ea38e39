/*
 * Plays a game state forward with a PlayingEngine's choices and scores the result for the human
 * seat. runToTerminal changes the given state in place and reuses one ChoiceList on every step, so
 * one runner should not run two playouts at once. terminalResult only scores a state that is
 * already over.
 */
package valtaren.zungjunggame.hints

import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engines.PlayingEngine
import kotlin.random.Random

internal class McPlayoutRunner(private val engine: PlayingEngine) {

    private val choices = ChoiceList()

    fun runToTerminal(work: GameState, humanSeat: Int, rng: Random): McPlayoutResult {
        var guard = 0
        // At most MAX_DECISIONS decisions, so a stuck playout cannot loop forever
        while (!work.isTerminal && ++guard <= MAX_DECISIONS) {
            work.enumerateChoicesInto(choices)
            if (choices.isEmpty()) break
            // Pass-only reactions are applied directly, without asking the engine.
            if (work.isTrivialPassOnlyReaction(choices)) {
                work.applyChoice(choices[0])
                continue
            }
            val index = engine.selectIndex(work, choices, rng)
            // An index out of range throws IllegalStateException here instead of an index error
            // later.
            check(index >= 0 && index < choices.size) {
                "${engine.name()} returned out-of-range index $index"
            }
            work.applyChoice(choices[index])
        }
        // Scoring also runs after the guard or an empty choice list ends the loop, so the state
        // may not be terminal.
        val deltas = work.computeScoreDeltas()
        val hv = work.handScore
        // The human wins only with a positive hand score while that seat is the current player.
        val hu = hv > 0 && work.currentPlayer == humanSeat
        return McPlayoutResult(
            scoreDelta = deltas[humanSeat],
            won = hu,
            handValue = if (hu) hv else 0
        )
    }

    fun terminalResult(state: GameState, humanSeat: Int): McPlayoutResult {
        // Precondition: the state must already be over; otherwise IllegalStateException is thrown.
        check(state.isTerminal)
        val deltas = state.computeScoreDeltas()
        val hv = state.handScore
        val hu = hv > 0 && state.currentPlayer == humanSeat
        return McPlayoutResult(
            scoreDelta = deltas[humanSeat],
            won = hu,
            handValue = if (hu) hv else 0
        )
    }

    companion object {
        private const val MAX_DECISIONS = 512
    }
}
