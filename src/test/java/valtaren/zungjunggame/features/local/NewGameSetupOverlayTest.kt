/*
 * Seeds NewGameSetupOverlay with fixed geometry and a GameConfig of 4 rounds without the chicken
 * rule, then taps each control. Round and toggle taps report a draft config in the verdict, while
 * Start and the info button go through NewGameSetupActions to intents.
 */
package valtaren.zungjunggame.features.local

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

class NewGameSetupOverlayTest {
    private val geometry = NewGameSetupGeometry(
        panel = Rect(100f, 100f, 440f, 400f),
        rounds = listOf(
            NewGameSetupRoundGeometry(Rect(120f, 380f, 90f, 50f), 1),
            NewGameSetupRoundGeometry(Rect(330f, 380f, 90f, 50f), null),
        ),
        chickenToggle = Rect(120f, 300f, 400f, 50f),
        chickenInfo = Rect(470f, 305f, 40f, 40f),
        start = Rect(330f, 120f, 120f, 50f),
        cancel = Rect(190f, 120f, 120f, 50f),
    )
    private val body = Rect(120f, 200f, 400f, 250f)

    private fun NewGameSetupOverlay.tap(x: Float, y: Float): NewGameSetupVerdict {
        onPointerDown(x, y)
        return onPointerUp(x, y)
    }

    @Test
    fun choicesEditTheDraftAndButtonsFire() {
        val setup = NewGameSetupOverlay()
        setup.seedLayoutForTest(geometry, body, bodyContentH = 250f, config = GameConfig(4, false))

        assertEquals(GameConfig(1, false), setup.tap(150f, 400f).draft)
        // Each draft starts from the seeded config, not from earlier taps: the toggle below still
        // reports 4 rounds after the taps that chose 1 and null rounds.
        assertEquals(GameConfig(null, false), setup.tap(350f, 400f).draft)
        assertEquals(GameConfig(4, true), setup.tap(200f, 320f).draft)
        // The info button sits on the toggle row and opens the rule instead of toggling.
        val route = Route.Modal("new_game_setup")
        val info = NewGameSetupActions.actionFor(setup.tap(490f, 325f))!!
        assertEquals(Intent.OpenReference("scoring-chicken-hand"), NewGameSetupActions.toIntent(route, info))
        val start = NewGameSetupActions.actionFor(setup.tap(380f, 140f))!!
        assertEquals(Intent.NewGame, NewGameSetupActions.toIntent(route, start))
        // Cancel is read straight from selectedId, and no intent is checked for it.
        assertEquals("cancel", setup.tap(250f, 140f).selectedId)

        // A press off the panel is declined, and its release yields an empty verdict.
        assertFalse(setup.onPointerDown(50f, 50f))
        assertEquals(NewGameSetupVerdict(), setup.onPointerUp(50f, 50f))
    }
}
