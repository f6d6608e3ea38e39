/*
 * One playout's outcome for the human seat, with handValue 0 unless that seat won.
 */
package valtaren.zungjunggame.hints

internal data class McPlayoutResult(
    val scoreDelta: Int,
    val won: Boolean,
    val handValue: Int
)
