package valtaren.zungjunggame.ui

/**
 * Per-frame world size, pointer position, time step, optional safe area and touches.
 */
data class Constraints(
    val worldWidth: Float,
    val worldHeight: Float,
    val pointerX: Float,
    val pointerY: Float,
    val deltaSec: Float,
    val safeArea: Rect? = null,
    /** Live per-finger touches this frame. */
    val pointers: FramePointers = FramePointers.EMPTY,
)
