package valtaren.zungjunggame.features.challenges

import org.junit.Assert.assertEquals
import org.junit.Test
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

class ShadowRankedHandsOverlayTest {

    /**
     * Shared by the test. Each seedLayoutForTest replaces its layout.
     */
    private val overlay = ShadowRankedHandsOverlay()
    private val panel = Rect(0f, 0f, 400f, 600f)

    /** A tap through the overlay's hit test and the route's action table. */
    private fun tap(r: Rect): Intent? {
        overlay.onPointerDown(r.centerX, r.centerY)
        // Taps at the rect's centre. A tap with no action yields null.
        val action = ShadowRankedHandsActions.actionFor(overlay.onPointerUp(r.centerX, r.centerY)) ?: return null
        return ShadowRankedHandsActions.toIntent(Route.Modal("shadow_ranked_hands"), action)
    }

    @Test
    fun stepAndSelect() {
        val prev = Rect(10f, 500f, 40f, 40f)
        val who = Rect(60f, 500f, 200f, 40f)
        val next = Rect(270f, 500f, 40f, 40f)
        overlay.seedLayoutForTest(
            panel,
            mapOf(ShadowRankedHandsControls.PREV to prev, ShadowRankedHandsControls.WHO to who, ShadowRankedHandsControls.NEXT to next),
        )
        assertEquals(Intent.ShadowRankedHandsStep(1), tap(next))
        assertEquals(Intent.ShadowRankedHandsStep(-1), tap(prev))
        assertEquals(Intent.ToggleShadowRankedHandsDropdown, tap(who))
        // A tap on the table body is no control.
        assertEquals(null, tap(Rect(100f, 100f, 10f, 10f)))

        // Open dropdown: an attempt row selects it; a press anywhere else, even on a step
        // button, folds the list.
        val row2 = Rect(60f, 426f, 200f, 34f)
        overlay.seedLayoutForTest(
            panel,
            mapOf(ShadowRankedHandsControls.NEXT to next, ShadowRankedHandsControls.WHO to who, ShadowRankedHandsControls.attempt(2) to row2),
            dropdownOpen = true,
        )
        assertEquals(Intent.SelectShadowRankedHandsAttempt(2), tap(row2))
        // While the list is open, NEXT folds it instead of stepping.
        assertEquals(Intent.ToggleShadowRankedHandsDropdown, tap(next))
        assertEquals(Intent.ToggleShadowRankedHandsDropdown, tap(Rect(100f, 100f, 10f, 10f)))
    }
}
