package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.session.board.ChoiceGate

/**
 * A [ChoiceGate] that passes only legal choices whose [ChoiceKind] is in [allowKinds].
 */
class KindChoiceGate(private val allowKinds: Set<ChoiceKind>) : ChoiceGate {
    /**
     * Keeps the legal list's order; an empty allowKinds set yields no choices.
     */
    override fun filter(legal: List<Choice>): List<Choice> = legal.filter { it.kind in allowKinds }
}
