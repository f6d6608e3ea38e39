/*
 * Identifies a board slot by kind and seat; index and subIndex default to zero.
 */
package valtaren.zungjunggame.render.tiles

data class SlotKey(
    val kind: SlotKind,
    val seat: Int,
    val index: Int = 0,
    val subIndex: Int = 0,
)
