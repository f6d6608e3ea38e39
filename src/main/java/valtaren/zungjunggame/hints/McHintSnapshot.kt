/*
 * Collected hint result whose bestChoices maps each best index to its arm's choice, in order; an
 * index outside arms throws.
 */
package valtaren.zungjunggame.hints

import valtaren.zungjunggame.engine.Choice

data class McHintSnapshot(
    val arms: List<McHintArmSnapshot>,
    val totalPlayouts: Int,
    val bestIndices: IntArray
) {
    fun bestChoices(): List<Choice> = bestIndices.map { arms[it].choice }
}
