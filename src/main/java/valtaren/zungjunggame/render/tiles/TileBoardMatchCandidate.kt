/*
 * Pairs a tile index with a desired slot index and a float cost.
 */
package valtaren.zungjunggame.render.tiles

internal data class TileBoardMatchCandidate(
    val cost: Float,
    val visualIndex: Int,
    val desiredIndex: Int,
)
