package valtaren.zungjunggame.ui

/**
 * A layout wired into the press/drag/release grammar. [onPointerDown] says whether a gesture
 * arms; [pressVerdict] may decide the gesture on press alone; [onPointerDrag] may return a
 * verdict while dragging; [onPointerUp] always returns a verdict at release. Scroll state is
 * reported through [scrollOffset] and [scrollCoasting].
 */
interface GestureSurface<V> {
    /** Wheel scroll with a horizontal component [amountX]; by default the horizontal part is
     *  ignored and the vertical-only overload decides. True = consumed. */
    fun onScroll(amountY: Float, x: Float, y: Float, amountX: Float): Boolean = onScroll(amountY, x, y)

    /**
     * The base of the wheel chain. By default the scroll is not consumed, so a surface overriding
     * neither overload lets wheel input pass on. Overriding this overload alone also covers
     * horizontal-capable calls, whose horizontal part is dropped.
     */
    fun onScroll(amountY: Float, x: Float, y: Float): Boolean = false

    /** True = the press armed a gesture. */
    fun onPointerDown(x: Float, y: Float): Boolean = true

    /** A verdict decided on press alone, or null when the gesture needs a drag or release. */
    fun pressVerdict(): V? = null

    /** Tracks the pointer while dragging; returns a verdict decided mid-drag, or null. */
    fun onPointerDrag(x: Float, y: Float): V? = null

    /** The verdict for the release point. */
    fun onPointerUp(x: Float, y: Float): V

    /** Current scroll offset, or null when there is no offset to report. */
    fun scrollOffset(): Float? = null

    /** True while a scroll glide is still moving toward its target. */
    fun scrollCoasting(): Boolean = false

    /** Drop any mid-gesture visual state. */
    fun cancelGesture() {}
}
