/*
 * Seeds SettingsOverlay's control rectangles and a 2-hour digest interval, then taps each control.
 * It checks either the SettingsVerdict or, through SettingsActions, the intent that verdict leads
 * to.
 */
package valtaren.zungjunggame.features.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

class SettingsOverlayTest {
    private val geometry = SettingsGeometry(
        panel = Rect(100f, 100f, 400f, 500f),
        tileLabelsRow = Rect(120f, 500f, 360f, 50f),
        soundsRow = Rect(120f, 440f, 360f, 50f),
        volumeTrack = Rect(120f, 360f, 360f, 64f),
        emailRow = Rect(120f, 290f, 360f, 50f),
        digestTrack = Rect(120f, 230f, 360f, 50f),
        closeButton = Rect(430f, 550f, 40f, 40f),
    )

    /**
     * Some controls answer on the press through pressVerdict(). A tap returns that verdict when
     * there is one, and the release verdict otherwise.
     */
    private fun SettingsOverlay.tap(x: Float, y: Float): SettingsVerdict {
        onPointerDown(x, y)
        val pressed = pressVerdict()
        val released = onPointerUp(x, y)
        return pressed ?: released
    }

    @Test
    fun eachControlGivesItsVerdictAndOutsideIsDeclined() {
        val settings = SettingsOverlay()
        settings.seedLayoutForTest(geometry, digestIntervalHours = 2)

        assertEquals(SettingsVerdict.Row("tileLabels"), settings.tap(200f, 520f))
        assertEquals(SettingsVerdict.Row("sounds"), settings.tap(200f, 460f))
        assertEquals(SettingsVerdict.Row("emailOptIn"), settings.tap(200f, 310f))
        assertEquals(SettingsVerdict.Close, settings.tap(450f, 570f))
        // The right end of the volume track is the loudest step.
        val loudest = SettingsActions.actionFor(settings.tap(470f, 390f))!!
        // x 470 is 10 units from the track's right end at 480.
        assertEquals(Intent.SetSoundVolume(10), SettingsActions.toIntent(Route.Modal("settings"), loudest))
        // The right half of the digest control steps 2 h (step 1) up, the left half down.
        val up = SettingsActions.actionFor(settings.tap(400f, 255f))!!
        assertEquals(Intent.SetDigestIntervalHours(3), SettingsActions.toIntent(Route.Modal("settings"), up))
        // The verdict carries the step, so one below step 1 gives 0, while the intent above
        // carries hours instead.
        assertEquals(SettingsVerdict.DigestInterval(0), settings.tap(140f, 255f))
        // Off every control, on the card or outside it, nothing happens; outside is declined.
        assertEquals(SettingsVerdict.None, settings.tap(200f, 150f))
        assertFalse(settings.onPointerDown(50f, 50f))
        assertEquals(SettingsVerdict.None, settings.onPointerUp(50f, 50f))
    }
}
