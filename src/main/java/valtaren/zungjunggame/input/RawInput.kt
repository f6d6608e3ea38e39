package valtaren.zungjunggame.input

import valtaren.zungjunggame.ui.FramePointers
import valtaren.zungjunggame.ui.PointerSample

/**
 * The raw keyboard/pointer state read each frame, behind an interface so it
 * can be replaced by a fake. Default members keep implementations small.
 */
interface RawInput {
    /**
     * By default a touch lasts only for the frame it began, so a fake needs only `justTouched` to
     * report a tap.
     */
    val isTouched: Boolean get() = justTouched
    val touchCancelled: Boolean get() = false
    /**
     * Derived pointer data is at most one pointer with id 0, placed at `touchX()` and `touchY()`.
     */
    val pointerCount: Int get() = if (isTouched) 1 else 0
    val pointers: FramePointers
        get() = if (isTouched) FramePointers(listOf(PointerSample(0, touchX(), touchY())))
        else FramePointers.EMPTY
    val scrollAmountX: Float get() = 0f
    val justTouched: Boolean
    val justReleased: Boolean
    fun touchX(): Float
    fun touchY(): Float
    val ctrl: Boolean
    val shift: Boolean
    val backPressed: Boolean
    fun keysJustPressed(): List<Int>
    /** Wheel scroll state for this frame. */
    val scrollX: Float
    val scrollY: Float
    val scrollAmount: Float
}
