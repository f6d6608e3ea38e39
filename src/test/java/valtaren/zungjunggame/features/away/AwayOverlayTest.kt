/*
 * Seeds AwayOverlay's panel and Resume rectangles, then sends pointer down, drag and up events. A
 * result counts only if AwayActions maps it to an action, which toIntent turns into
 * Intent.AwayResume.
 */
package valtaren.zungjunggame.features.away

import org.junit.Assert.assertEquals
import org.junit.Test
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

class AwayOverlayTest {
    private fun AwayOverlay.tap(x: Float, y: Float): AwayOverlay.PointerResult {
        onPointerDown(x, y)
        return onPointerUp(x, y)
    }

    @Test
    fun onlyAnUndraggedTapOnResumeResumes() {
        val away = AwayOverlay()
        // Rect is x, y, width, height: Resume spans 250..350 by 120..170, inside the panel's
        // 100..500 by 100..400.
        away.seedLayoutForTest(panel = Rect(100f, 100f, 400f, 300f), resume = Rect(250f, 120f, 100f, 50f))

        val resume = AwayActions.actionFor(away.tap(300f, 140f))!!
        assertEquals(Intent.AwayResume, AwayActions.toIntent(Route.Overlay("away"), resume))
        // Elsewhere on the card, or outside it, nothing happens.
        assertEquals(AwayOverlay.PointerResult.None, away.tap(150f, 350f))
        assertEquals(AwayOverlay.PointerResult.None, away.tap(20f, 20f))
        // A press on Resume that turns into a drag does not fire.
        away.onPointerDown(300f, 140f)
        // The drag reaches y 250, off Resume, before the release back at (300, 140).
        away.onPointerDrag(300f, 250f)
        assertEquals(AwayOverlay.PointerResult.None, away.onPointerUp(300f, 140f))
    }
}
