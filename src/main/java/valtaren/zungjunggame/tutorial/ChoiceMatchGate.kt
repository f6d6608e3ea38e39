package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.session.board.ChoiceGate

/**
 * A [ChoiceGate] that passes only the legal choices that [match] matches.
 */
class ChoiceMatchGate(private val match: ChoiceMatch) : ChoiceGate {
    /**
     * Keeps the legal list's order; a match that fits no legal choice yields no choices.
     */
    override fun filter(legal: List<Choice>): List<Choice> = legal.filter { match.matches(it) }
}
