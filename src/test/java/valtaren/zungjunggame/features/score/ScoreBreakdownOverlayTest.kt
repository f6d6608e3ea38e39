/*
 * Seeds ScoreBreakdownOverlay with a block, its panel, a fold button, three action chips and a
 * body. It then runs gestures through ScoreBreakdownActions to intents, and a gesture with no
 * action gives null.
 */
package valtaren.zungjunggame.features.score

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.render.handend.HandEndActionHit
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

class ScoreBreakdownOverlayTest {
    private val route = Route.Overlay("score_breakdown")

    /**
     * Sends down, one drag to the end point and up there. With the default end point the drag has
     * zero length, so the gesture acts as a tap.
     */
    private fun ScoreBreakdownOverlay.gesture(x: Float, y: Float, toX: Float = x, toY: Float = y): Intent? {
        onPointerDown(x, y)
        onPointerDrag(toX, toY)
        return ScoreBreakdownActions.actionFor(onPointerUp(toX, toY))?.let { ScoreBreakdownActions.toIntent(route, it) }
    }

    @Test
    fun chipsFoldAndParkGiveTheirIntents() {
        val breakdown = ScoreBreakdownOverlay()
        breakdown.seedLayoutForTest(
            panel = Rect(100f, 200f, 400f, 300f),
            block = Rect(100f, 100f, 400f, 400f),
            collapse = Rect(450f, 450f, 40f, 40f),
            chips = listOf(
                HandEndActionHit(HandEndAction.ScoreTable, 120f, 110f, 100f, 40f),
                HandEndActionHit(HandEndAction.NextHand, 260f, 110f, 120f, 40f),
                HandEndActionHit(HandEndAction.PlayAgain, 390f, 110f, 100f, 40f, enabled = false),
            ),
            bodyRect = Rect(120f, 220f, 360f, 200f),
            bodyContentH = 200f,
        )

        // The NextHand chip spans x 260..380 and y 110..150.
        assertEquals(Intent.NextHand, breakdown.gesture(300f, 130f))
        assertEquals(Intent.PushRoute(Route.Modal("score_table")), breakdown.gesture(150f, 130f))
        // A disabled chip, or a tap in the body, does nothing.
        assertNull(breakdown.gesture(420f, 130f))
        assertNull(breakdown.gesture(300f, 300f))
        assertEquals(Intent.ToggleScoreBreakdownFold, breakdown.gesture(470f, 470f))
        // Dragging the header or the fold button parks the block where it was dropped.
        assertEquals(Intent.ParkScoreBreakdown(-50f, -30f), breakdown.gesture(300f, 470f, 250f, 440f))
        // The park offset adds up: this drag moves (-40, -30), and with the earlier (-50, -30) the
        // intent carries (-90, -60).
        assertEquals(Intent.ParkScoreBreakdown(-90f, -60f), breakdown.gesture(470f, 470f, 430f, 440f))
        // Off the block the press is declined, so it reaches the table beneath.
        assertFalse(breakdown.onPointerDown(50f, 50f))
    }
}
