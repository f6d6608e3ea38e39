/*
 * Hosts the quiz overlay as a full-screen component and asks the supplier for the overlay on every
 * call instead of keeping it. In motion, it feeds the app model's tutorial quiz state and the
 * frame's elapsed seconds to the overlay. In layout, it claims the world area as both panel and
 * gesture region. In draw, it reapplies the state and renders with the pointer position.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.runtime.appModel
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

internal class TutorialQuizComponent(
    route: Route,
    private val overlay: () -> TutorialQuizOverlay,
) : GestureBridge<TutorialQuizOverlay.PointerUpResult>({ overlay() }, TutorialQuizActions::actionFor),
    Component {
    override val id: ComponentId = ComponentId(route.key)

    override fun motion(frame: Frame) {
        val layer = overlay()
        layer.apply(frame.appModel().tutorial.quiz, frame.constraints.deltaSec)
        // Painting continues only while the overlay reports it still needs frames.
        if (layer.needsFrames()) frame.keepPainting()
    }

    override fun layout(frame: Frame): Layout {
        val constraints = frame.constraints
        val bounds =
            if (constraints.worldWidth > 1f && constraints.worldHeight > 1f) {
                Rect(0f, 0f, constraints.worldWidth, constraints.worldHeight)
            } else {
                null
            }
        return Layout(panel = bounds, gestureRegions = listOfNotNull(bounds))
    }

    override fun draw(
        frame: Frame,
        canvas: Canvas,
    ) {
        val layer = overlay()
        // A dtSec of 0 syncs the overlay to the current quiz state without advancing time, which
        // only motion does.
        layer.apply(frame.appModel().tutorial.quiz, dtSec = 0f)
        val constraints = frame.constraints
        layer.render(
            batch = canvas.batch,
            screenW = constraints.worldWidth,
            screenH = constraints.worldHeight,
            pointerWorldX = constraints.pointerX,
            pointerWorldY = constraints.pointerY,
        )
    }
}
