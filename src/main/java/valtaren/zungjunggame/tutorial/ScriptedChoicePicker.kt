/*
 * Replays scripted moves in the order given. Each applyOne call looks only at the head of the
 * queue and applies at most one choice, so the caller decides how many scripted moves run per
 * turn.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.board.NonHumanPicker
import kotlin.collections.ArrayDeque

/**
 * Deterministic [NonHumanPicker]: feed choices with [enqueue], then [applyOne] matches the
 * next queued intent against [GameState.enumerateChoices] and applies it.
 */
class ScriptedChoicePicker : NonHumanPicker {
    private val queue = ArrayDeque<Choice>()

    fun clear() {
        queue.clear()
    }

    fun enqueue(choice: Choice) {
        queue.addLast(choice)
    }

    val pending: Int
        get() = queue.size

    override fun applyOne(state: GameState): Boolean {
        // An empty queue returns false without enumerating the state's choices.
        val requested = queue.firstOrNull() ?: return false
        val legal = state.enumerateChoices().asList()
        // If nothing matches, the request stays at the head and false is returned. On a match, the
        // legal choice found is applied, not the queued one.
        val match = legal.firstOrNull { BoardController.matches(it, requested) } ?: return false
        queue.removeFirst()
        state.applyChoice(match)
        return true
    }
}
