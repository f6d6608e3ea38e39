package valtaren.zungjunggame.render.table

data class HandHit(
    val worldX: Float,
    val worldY: Float,
    val w: Float,
    val h: Float,
    val tileType: Int,
    val isDrawnSlot: Boolean,
    val visualId: Int = -1,
    /** Index of the hand slot this hit was laid out for, or null when not set. */
    val slotIndex: Int? = null,
) {
    /**
     * Treats worldX, worldY as the centre of the hit box; edges count as inside.
     */
    fun contains(px: Float, py: Float): Boolean {
        val hw = w * 0.5f
        val hh = h * 0.5f
        return px in (worldX - hw)..(worldX + hw) &&
            py in (worldY - hh)..(worldY + hh)
    }
}
