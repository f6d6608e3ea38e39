package valtaren.zungjunggame.ui

/**
 * Adapts a [GestureSurface] to [GestureHost]. The surface is fetched anew on every call, so the
 * bridge always drives the surface of the current layout.
 *
 * [V] is the surface's verdict type. [actionFor] turns a verdict into an emitted action; returning
 * null emits nothing. [consumeFor] (release only) decides whether the release is consumed;
 * defaults to true.
 * [scrollActionFor], when non-null, is emitted after a consumed wheel scroll changes the surface's
 * offset, with the new offset.
 * [stateActionFor] is emitted for every verdict (press, drag and release), before the action
 * from [actionFor].
 */
open class GestureBridge<V>(
    private val surface: () -> GestureSurface<V>,
    private val actionFor: (V) -> ComponentAction? = { null },
    private val consumeFor: (V) -> Boolean = { true },
    private val scrollActionFor: (Float) -> ComponentAction? = { null },
    private val stateActionFor: (V) -> ComponentAction? = { null }
) : GestureHost {

    override fun onGesturePress(x: Float, y: Float, frame: Frame): Boolean {
        // The surface is fetched anew per call. A press that does not arm returns false, so no
        // verdict is emitted and no drag or release is expected.
        if (!surface().onPointerDown(x, y)) return false
        // This second fetch reads the press verdict from the surface of the current layout, not
        // one captured earlier.
        surface().pressVerdict()?.let { emit(it, frame) }
        return true
    }

    override fun onGestureDrag(x: Float, y: Float, dragging: Boolean, frame: Frame) {
        surface().onPointerDrag(x, y)?.let { emit(it, frame) }
    }

    override fun onGestureRelease(x: Float, y: Float, frame: Frame): Boolean {
        // Release always yields a verdict: emit it, then consume per policy.
        val verdict = surface().onPointerUp(x, y)
        emit(verdict, frame)
        // The policy is consulted only after the verdict has been emitted, so even an unconsumed
        // release still emits its actions.
        return consumeFor(verdict)
    }

    override fun onGestureCancel(frame: Frame) = surface().cancelGesture()

    fun scrollCoasting(): Boolean = surface().scrollCoasting()

    override fun onWheel(amountY: Float, x: Float, y: Float, amountX: Float, frame: Frame): Boolean {
        // Captured once so the offsets before and after the scroll are read from the same surface.
        val s = surface()
        val before = s.scrollOffset()
        val consumed = s.onScroll(amountY, x, y, amountX)
        if (consumed) {
            val after = s.scrollOffset()
            // A consumed scroll that leaves the offset unchanged emits nothing, and neither does a
            // surface reporting a null offset.
            if (after != null && after != before) scrollActionFor(after)?.let { frame.emit(it) }
        }
        return consumed
    }

    override fun onWheel(amount: Float, x: Float, y: Float, frame: Frame): Boolean =
        onWheel(amount, x, y, 0f, frame)

    private fun emit(verdict: V, frame: Frame) {
        // The state action always precedes the verdict's action within the frame.
        stateActionFor(verdict)?.let { frame.emit(it) }
        actionFor(verdict)?.let { frame.emit(it) }
    }
}
