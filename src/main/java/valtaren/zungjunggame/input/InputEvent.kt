package valtaren.zungjunggame.input

/**
 * Typed input events derived from a [RawInput] snapshot by [InputNormalizer].
 */
sealed interface InputEvent {
    /**
     * One pointer pressed.  Carries the pointer index and the pointer count
     * taken from [RawInput] at the time of the event.
     */
    data class PointerDown(
        val x: Float,
        val y: Float,
        val pointer: Int = 0,
        val pointerCount: Int = 1,
    ) : InputEvent

    /**
     * Continuous pointer move, emitted while a pointer is held down but did
     * not just press (i.e. not the frame of [PointerDown]).
     */
    data class PointerMove(
        val x: Float,
        val y: Float,
        val pointer: Int = 0,
        val pointerCount: Int = 1,
    ) : InputEvent

    /**
     * Pointer released.  [InputNormalizer] always emits a matching [Tap] for
     * the same coordinates right after.
     */
    data class PointerUp(val x: Float, val y: Float, val pointer: Int = 0) : InputEvent

    /** Same coordinates as the [PointerUp] that preceded this event. */
    data class Tap(val x: Float, val y: Float) : InputEvent

    /**
     * A touch this frame was cancelled (see [RawInput.touchCancelled]).
     * Emitted *instead of* [PointerDown]/[PointerMove]/[PointerUp]/[Tap] for
     * that frame, so a cancelled touch is never read as a valid tap.
     *
     * [stillTouched] is true when the screen is still touched at the time of
     * the cancel.
     */
    data class PointerCancel(val stillTouched: Boolean = false) : InputEvent

    /**
     * Mouse-wheel scroll.
     *
     * [amountY] is the vertical scroll amount, [amountX] the horizontal one
     * (0 when there is none).  [x]/[y] is the scroll position reported by
     * [RawInput].
     */
    data class Scroll(
        val amountY: Float,
        val x: Float,
        val y: Float,
        val amountX: Float = 0f,
    ) : InputEvent

    /**
     * One newly-pressed (not held) [keycode].  [ctrl]/[shift] reflect modifier
     * state at the time the key fired, snapshotted from [RawInput] in
     * [InputNormalizer.normalize].
     */
    data class KeyDown(
        val keycode: Int,
        val ctrl: Boolean = false,
        val shift: Boolean = false,
    ) : InputEvent

    /** The system back key was pressed. */
    data object SystemBack : InputEvent {
        /**
         * Spelled out because a data object already prints its name; this keeps the text fixed to
         * "SystemBack".
         */
        override fun toString(): String = "SystemBack"
    }
}
