/*
 * Boots the app through DesktopRun.start; the script pauses 1.5 s, then on the GL thread copies
 * the route keys and reads the centre pixel and one four pixels in from the corner. The assertions
 * run only after start returns, once the app has exited, and any script error arrives in failures.
 */
package valtaren.zungjunggame.desktop

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.desktop.DesktopRun.onGl

/** The desktop start under xvfb-run: Main through [DesktopLauncher] reaches the root menu. */
class DesktopStartTest {
    @Test
    fun startDrawsTheRootMenu() {
        var keys = emptyList<String>()
        var centre = 0
        var corner = 0
        val failures = DesktopRun.start {
            Thread.sleep(1500)
            onGl {
                keys = DesktopRun.stackKeys()
                val shot = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.backBufferWidth, Gdx.graphics.backBufferHeight)
                centre = shot.getPixel(shot.width / 2, shot.height / 2)
                corner = shot.getPixel(4, 4)
                shot.dispose()
            }
        }
        // Using the failures list as the message prints any script error.
        assertTrue(failures.toString(), failures.isEmpty())
        assertEquals(listOf("screen:root_menu"), keys)
        // The menu card covers the middle of the felt.
        assertNotEquals(corner, centre)
    }
}
