package valtaren.zungjunggame.render.tiles

/**
 * Целевое состояние плитки в следующем логическом состоянии игры.
 */
data class DesiredSlot(
    val pose: TilePose,
    val tileType: Int,
    val seatIndex: Int,
    val slotKey: SlotKey,
    val selectableHand: Boolean = false,
    val isDrawnSlot: Boolean = false,
    val focusGlow: TileFocusGlow = TileFocusGlow.None,
    val tutorialOutline: TileFocusGlow = TileFocusGlow.None,
    val tutorialGroupKey: Int = 0
)
