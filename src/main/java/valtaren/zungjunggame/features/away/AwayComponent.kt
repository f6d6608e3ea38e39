/*
 * Hosts the away overlay as a routed component. The GestureBridge base gets the overlay as its
 * surface and AwayActions.actionFor as its result mapper. Each frame, layout measures the geometry
 * and draw renders the overlay at the current pointer position.
 */
package valtaren.zungjunggame.features.away

import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.stack.Route

class AwayComponent(
    route: Route,
    private val overlay: AwayOverlay = AwayOverlay(),
    private val measure: (Float, Float) -> AwayGeometry = { _, _ -> overlay.measureGeometry() },
) : GestureBridge<AwayOverlay.PointerResult>(
    surface = { overlay },
    actionFor = AwayActions::actionFor,
),
    Component {

    override val id: ComponentId = ComponentId(route.key.value)

    override fun layout(frame: Frame): Layout {
        // The default measure ignores both world dimensions and asks the overlay for its geometry.
        // Only the panel rect is used here.
        val geometry = measure(frame.constraints.worldWidth, frame.constraints.worldHeight)
        // A null panel gives an empty list, so no gesture region is published that frame.
        val gestureRegions = listOfNotNull(geometry.panel)
        return Layout(panel = geometry.panel, gestureRegions = gestureRegions)
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        overlay.render(canvas.batch, c.worldWidth, c.worldHeight, c.pointerX, c.pointerY)
    }
}
