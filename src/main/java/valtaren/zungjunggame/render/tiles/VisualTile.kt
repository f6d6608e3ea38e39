package valtaren.zungjunggame.render.tiles

/**
 * Single animated visual instance of one game tile.
 * (slot-level identity for animation lives on [slotKey]).
 */
class VisualTile(
    val id: Int,
    /** Game tile type. */
    var tileType: Int,
    /** Displayed seat index. */
    var seatIndex: Int,
    var slotKey: SlotKey,
    /** True when clicking this tile may discard. */
    var selectableHand: Boolean,
    /**
     * True when this tile sits at the freshly drawn slot (right end of hand row).
     */
    var isDrawnSlot: Boolean,
    /**
     * Last selectable / non-selectable focus glow. Persists across animation
     * settle; not auto-cleared when the visual tile stops animating.
     */
    var focusGlow: TileFocusGlow = TileFocusGlow.None,
    var tutorialOutline: TileFocusGlow = TileFocusGlow.None,
    /** Outline group identity; 0 = no outline group. */
    var tutorialGroupKey: Int = 0,
    current: TilePose,
    from: TilePose,
    target: TilePose,
    elapsed: Float,
    startDelay: Float,
) {
    /**
     * Constructor parameters are copied into mutable properties so the animator can retarget a
     * tile in place.
     */
    var current: TilePose = current
    var from: TilePose = from
    var target: TilePose = target
    var elapsed: Float = elapsed
    var startDelay: Float = startDelay

    /**
     * Settled requires three things: the start delay has run out, elapsed has reached duration
     * (within epsilon), and the current pose has actually converged on target.
     */
    fun isSettled(duration: Float, epsilon: Float = 0.01f): Boolean =
        startDelay <= epsilon &&
            elapsed + epsilon >= duration &&
            current.nearlyEquals(target)
}
