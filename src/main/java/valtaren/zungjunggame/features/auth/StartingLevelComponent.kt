/*
 * Mounts the starting-level card as a component whose id is the route key. Each layout measures
 * the card geometry, and the panel rect becomes the only hit region that GestureBridge uses. Each
 * draw passes the world size and the pointer position to the overlay.
 */
package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.stack.Route

/**
 * Bridges the modal [StartingLevelOverlay] to the component layer
 * through [GestureBridge]. Layout reports the measured panel as both
 * the panel and the only gesture region.
 */
class StartingLevelComponent(
    route: Route,
    private val overlay: StartingLevelOverlay = StartingLevelOverlay(),
    private val measure: (Float, Float) -> StartingLevelGeometry = { w, h ->
        overlay.measureGeometry()
    },
) : GestureBridge<StartingLevelOverlay.PointerResult>(
        surface = { overlay },
        actionFor = StartingLevelActions::actionFor,
    ),
    Component {
    override val id = ComponentId(route.key)

    override fun layout(frame: Frame): Layout {
        val w = frame.constraints.worldWidth
        val h = frame.constraints.worldHeight
        // The default measurer asks the overlay for its geometry and does not use the world width
        // or height.
        val geo = measure(w, h)
        val panel = geo.panel
        return Layout(
            panel = panel,
            gestureRegions = listOfNotNull(panel),
        )
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        overlay.render(canvas.batch, c.worldWidth, c.worldHeight, c.pointerX, c.pointerY)
    }
}
