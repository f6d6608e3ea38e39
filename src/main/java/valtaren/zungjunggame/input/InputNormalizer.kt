package valtaren.zungjunggame.input

/**
 * Per-frame producer of the typed [InputEvent] stream.
 */
class InputNormalizer {
    /**
     * Translates one [RawInput] snapshot into zero or more [InputEvent]s.
     *
     * Touch-derived events come first, then scroll, key and back events.
     * Depends only on [raw].
     */
    fun normalize(raw: RawInput): List<InputEvent> {
        // Capacity 5 covers the common frame: one touch event, up and tap, one scroll, one key;
        // longer lists just grow.
        val out = ArrayList<InputEvent>(5)
        // Cancel wins over press, move and release in the same frame, so no PointerDown, PointerUp
        // or Tap can follow it.
        if (raw.touchCancelled) {
            // Suppress every other touch-derived event for this frame (a
            // cancelled touch must not also be usable as a tap), but still
            // report whether the screen is touched.
            out.add(InputEvent.PointerCancel(stillTouched = raw.isTouched))
        } else {
            // A just-pressed frame yields PointerDown only, never also PointerMove, so handlers
            // see the press exactly once.
            if (raw.justTouched) {
                out.add(InputEvent.PointerDown(raw.touchX(), raw.touchY(), pointerCount = raw.pointerCount))
            } else if (raw.isTouched) {
                out.add(InputEvent.PointerMove(raw.touchX(), raw.touchY(), pointerCount = raw.pointerCount))
            }
            // Checked independently of the press branch, so a press and release in one frame yield
            // PointerDown, PointerUp and Tap in that order.
            if (raw.justReleased) {
                val x = raw.touchX()
                val y = raw.touchY()
                // Release events carry pointer 0 and no pointer count, unlike PointerDown and
                // PointerMove.
                out.add(InputEvent.PointerUp(x, y))
                out.add(InputEvent.Tap(x, y))
            }
        }
        val scroll = raw.scrollAmount
        val scrollX = raw.scrollAmountX
        // Either axis alone is enough; a purely horizontal scroll still emits with amountY 0.
        if (scrollX != 0f || scroll != 0f) {
            out.add(InputEvent.Scroll(scroll, raw.scrollX, raw.scrollY, amountX = scrollX))
        }
        // Every key gets the same ctrl and shift values, read once from this snapshot rather than
        // per key.
        raw.keysJustPressed().forEach { k ->
            out.add(InputEvent.KeyDown(k, ctrl = raw.ctrl, shift = raw.shift))
        }
        if (raw.backPressed) {
            // Always last in the list, after any KeyDown events from the same frame.
            out.add(InputEvent.SystemBack)
        }
        return out
    }
}
