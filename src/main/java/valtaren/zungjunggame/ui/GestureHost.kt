package valtaren.zungjunggame.ui

/**
 * Receives the pointer lifecycle (press, drag, release, cancel) plus wheel input, in screen
 * coordinates, and answers with actions through the frame's `emit`. Every default ignores the
 * event: a host without gesture handling is inert.
 */
internal interface GestureHost {
    /** Press: true = a gesture armed (drag/release will follow). */
    fun onGesturePress(x: Float, y: Float, frame: Frame): Boolean = false

    /** Move while armed. [dragging] tells whether the pointer is actually dragging. */
    fun onGestureDrag(x: Float, y: Float, dragging: Boolean, frame: Frame) {}

    /** Release: true = consumed. */
    fun onGestureRelease(x: Float, y: Float, frame: Frame): Boolean = false

    /** The gesture ended without a release: reset any mid-gesture state. */
    fun onGestureCancel(frame: Frame) {}

    /**
     * Wheel: true = consumed. [amountX] is the horizontal component; by default it is ignored
     * and the vertical-only overload decides.
     */
    fun onWheel(amountY: Float, x: Float, y: Float, amountX: Float, frame: Frame): Boolean =
        onWheel(amountY, x, y, frame)

    /** Vertical-only wheel handling. */
    fun onWheel(amount: Float, x: Float, y: Float, frame: Frame): Boolean = false
}
