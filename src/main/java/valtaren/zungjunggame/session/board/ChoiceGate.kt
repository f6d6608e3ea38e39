package valtaren.zungjunggame.session.board

import valtaren.zungjunggame.engine.Choice

/**
 * Filter applied to already-legal choices. Identity by default.
 */
fun interface ChoiceGate {
    fun filter(legal: List<Choice>): List<Choice>

    companion object {
        // Returns the input list unchanged, so every legal choice is allowed.
        val identity = ChoiceGate { it }
    }
}
