/*
 * Carries one score per seat as plain data for free-play rendering.
 */
package valtaren.zungjunggame.features.board

internal data class FreePlayRenderFacts(
    val seatScores: IntArray,
)
