/*
 * Axis-aligned rectangle for one action chip. Its edges count as inside, and the enabled flag is
 * checked by actionAt.
 */
package valtaren.zungjunggame.render.handend

data class HandEndActionHit(
    val action: HandEndAction,
    val left: Float,
    val bottom: Float,
    val w: Float,
    val h: Float,
    val enabled: Boolean = true,
) {
    fun contains(x: Float, y: Float): Boolean =
        x >= left && x <= left + w && y >= bottom && y <= bottom + h
}
