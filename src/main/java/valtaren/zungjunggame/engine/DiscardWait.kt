/*
 * Pairs a tile type with an unseen count and a score.
 */
package valtaren.zungjunggame.engine

data class DiscardWait(
    val tileType: Int,
    val unseen: Int,
    val score: Int,
)
