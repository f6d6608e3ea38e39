/*
 * Checks that the score table's rows move, first in the running app by a wheel event, then on a
 * standalone overlay with no stored offset by drag and wheel. A script thread drives the app
 * through the dispatcher and waits for each route key to appear. It then samples the modal's
 * offset before and after the wheel. A second overlay is rendered by hand on the GL thread, and
 * its offset is recorded after each frame.
 */
package valtaren.zungjunggame.desktop

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lwjgl.glfw.GLFW
import valtaren.zungjunggame.desktop.DesktopRun.field
import valtaren.zungjunggame.desktop.DesktopRun.onGl
import valtaren.zungjunggame.engine.SessionScoreTable
import valtaren.zungjunggame.features.score.ScoreTableOverlay
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.stack.Route

/** The score table's rows scroll by wheel in the app, and by drag and wheel on a host that stores no offset. */
class ScoreTableScrollTest {
    @Test
    fun wheelAndDragMoveTheRowsAndTheOffsetStays() {
        // Written on the script thread and read only after DesktopRun.start returns, which happens
        // once the app has exited.
        var app = emptyList<Float>()
        var own = emptyList<Float>()
        val failures = DesktopRun.start {
            // The table opens over a local game's board.
            onGl { DesktopRun.dispatcher().handle(Intent.PlayAgainstBots) }
            onGl { DesktopRun.dispatcher().handle(Intent.NewGame) }
            // The first NewGame only opens the setup modal; the second, sent while that modal is
            // on top, starts the local board. A check that times out throws, and start collects
            // that into failures.
            check(DesktopRun.waitFor(5) { "modal:new_game_setup" in DesktopRun.stackKeys() })
            onGl { DesktopRun.dispatcher().handle(Intent.NewGame) }
            check(DesktopRun.waitFor(10) { "layer:local_board" in DesktopRun.stackKeys() })
            onGl { DesktopRun.dispatcher().handle(Intent.PushRoute(Route.Modal("score_table"))) }
            check(DesktopRun.waitFor(5) { "modal:score_table" in DesktopRun.stackKeys() })
            val overlay = onGl {
                val component = DesktopRun.router().stack.entries.last().component
                // The component holds a function that gives the live table, so the 40 hands land
                // in the same table the modal draws, before any offset is read.
                field<() -> SessionScoreTable>(component, "table")().addHands()
                field<ScoreTableOverlay>(component, "overlay")
            }
            // Sleeps 1.5 s on the script thread so frames can render, then reads the offset on the
            // GL thread; an offset that is still null fails through !!.
            fun settled(): Float { Thread.sleep(1500); return onGl { overlay.scrollOffset()!! } }
            val opened = settled()
            onGl {
                // Puts the cursor at window point (640, 400) before the wheel step, so the scroll
                // arrives with a known position.
                GLFW.glfwSetCursorPos((Gdx.graphics as Lwjgl3Graphics).window.windowHandle, 640.0, 400.0)
                Gdx.input.inputProcessor.scrolled(0f, -1f)
            }
            app = listOf(opened, settled())

            // A table whose state port reads null, as the first ScoreTableFeature.register builds it.
            own = onGl {
                val table = SessionScoreTable().addHands()
                val mine = ScoreTableOverlay()
                val batch = SpriteBatch()
                val camera = OrthographicCamera(800f, 600f).apply { position.set(400f, 300f, 0f); update() }
                val seen = mutableListOf<Float>()
                fun frame() {
                    batch.projectionMatrix = camera.combined
                    batch.begin()
                    mine.render(batch, camera, table, 0, 800f, 600f, null)
                    batch.end()
                    seen += mine.scrollOffset()!!
                }
                frame()
                mine.onPointerDown(400f, 300f)
                mine.onPointerDrag(400f, 200f)
                mine.onPointerUp(400f, 200f)
                frame()
                mine.onScroll(-1f, 400f, 300f)
                // Unlike the drag, the wheel step is followed by advance(1f) before the third
                // frame records the offset.
                mine.advance(1f)
                frame()
                batch.dispose()
                seen
            }
        }
        assertTrue(failures.toString(), failures.isEmpty())
        // Each opens on the newest hand, at the bottom; the wheel and the drag move the rows up.
        assertTrue(app.toString(), app[0] > app[1])
        assertTrue(own.toString(), own[0] > own[1] && own[1] > own[2])
        // The drag from y 300 to y 200 covers 100 units, so the offset must drop by 100, within 1.
        assertEquals(0f, own[0] - own[1] - 100f, 1f)
    }

    private fun SessionScoreTable.addHands() = apply { repeat(40) { recordHand(it + 1, 0, -1, -1, IntArray(4)) } }
}
