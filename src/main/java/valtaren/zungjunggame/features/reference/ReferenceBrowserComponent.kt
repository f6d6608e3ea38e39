/*
 * Hosts the reference browser overlay as a scrollable UI component. GestureBridge passes gesture
 * verdicts through ReferenceActions.actionFor. Scroll and state changes instead call
 * referenceNavAction, which may emit a navigation write. Each frame, motion advances the overlay
 * and runs the same check. draw renders with the stored navigation, or with the Rules section's
 * default page when nothing is stored, and keeps painting while the overlay's chrome animates. The
 * overlay and camera are fetched through their lambdas on every use.
 */
package valtaren.zungjunggame.features.reference

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.persist.ReferenceNavState
import valtaren.zungjunggame.render.reference.ReferenceCatalog
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.stack.Route

/** Reference browser component; navigation is persisted as {@code ReferenceNavState}. */
class ReferenceBrowserComponent(
    route: Route,
    private val overlay: () -> ReferenceBrowserOverlay,
    private val camera: () -> Camera = { OrthographicCamera() },
    private val state: StatePort<ReferenceNavState> = StatePort { null },
    private val canGoBack: () -> Boolean = { false },
) : GestureBridge<ReferenceVerdict>(
    surface = overlay,
    actionFor = ReferenceActions::actionFor,
    scrollActionFor = { _, -> referenceNavAction(overlay(), state) },
    stateActionFor = { referenceNavAction(overlay(), state) },
),
    Component {

    override val id: ComponentId = ComponentId(route.key)

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        // A viewport is set only when both world dimensions exceed 1. For example, a 0×600 world
        // before sizing gives a null panel.
        val viewport =
            if (c.worldWidth > 1f && c.worldHeight > 1f) {
                Rect(0f, 0f, c.worldWidth, c.worldHeight)
            } else {
                null
            }
        return Layout(panel = viewport, scrollable = true)
    }

    override fun motion(frame: Frame) {
        overlay().advance(frame.constraints.deltaSec)
        // This runs after advance, so navigation the overlay applied during this frame can be
        // compared with the stored state and written in the same frame.
        referenceNavAction(overlay(), state)?.let { frame.emit(it) }
    }

    override fun draw(
        frame: Frame,
        canvas: Canvas,
    ) {
        val c = frame.constraints
        val overlay = overlay()
        overlay.render(
            canvas.batch,
            camera(),
            c.worldWidth,
            c.worldHeight,
            state.read() ?: defaultNavigation(),
            c.pointerX,
            c.pointerY,
            canGoBack(),
        )
        // Asking for another paint keeps frames coming until the chrome animation stops.
        if (this.overlay().chromeAnimating()) {
            frame.keepPainting()
        }
    }

    private fun defaultNavigation(): ReferenceNavState =
        ReferenceNavState(
            section = ReferenceCatalog.Section.Rules,
            pageId = ReferenceCatalog.defaultPageId(ReferenceCatalog.Section.Rules),
        )
}
