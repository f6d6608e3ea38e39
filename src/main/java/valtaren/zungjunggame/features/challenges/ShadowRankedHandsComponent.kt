/*
 * Fits the ranked-hands overlay into the route UI as a gesture-driven component. A gesture verdict
 * becomes a scroll action when it carries a drag offset or a settled offset; otherwise
 * ShadowRankedHandsActions maps it. Each frame, motion advances the overlay, layout measures the
 * panel, and draw renders from the scroll offset held in the state port. The overlay only reaches
 * that port through the scroll actions motion emits.
 */
package valtaren.zungjunggame.features.challenges

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.stack.Route

/**
 * Route-bound component for the ranked-hands shadow modal: forwards gestures to the overlay
 * and keeps its scroll offset in the route state port.
 */
class ShadowRankedHandsComponent(
    private val route: Route,
    private val overlay: ShadowRankedHandsOverlay = ShadowRankedHandsOverlay(),
    private val renderInput: () -> ShadowRankedHandsRenderInput = { ShadowRankedHandsRenderInput() },
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (Float, Float) -> ShadowRankedHandsGeometry = { _, _ ->
        overlay.measureGeometry()
    },
    private val state: StatePort<Float> = StatePort { null },
) : GestureBridge<ModalVerdict>(
    surface = { overlay },
    actionFor = { verdict ->
        verdict.dragScrollOffset?.let(RouteUiActions::scroll)
            ?: verdict.settledScrollOffset?.let(RouteUiActions::scroll)
            ?: ShadowRankedHandsActions.actionFor(verdict)
    },
    scrollActionFor = { offset -> RouteUiActions.scroll(offset) },
), Component {
    override val id = ComponentId(route.key)
    // A missing or null argument becomes an empty string; a non-String value makes the cast throw.
    private val publicId = route.args[ARG_PUBLIC_ID] as String? ?: ""

    override fun motion(frame: Frame) {
        val before = overlay.scrollOffset(); val after = overlay.advance(frame.constraints.deltaSec)
        // Emits only when the offset moved this frame and differs from the stored value. For
        // example, with before 10, after 12 and stored 12, nothing is emitted, so no redundant
        // scroll action goes out.
        if (after != before && after != state.read()) frame.emit(RouteUiActions.scroll(after))
    }

    // A null panel gives a layout with no gesture region.
    override fun layout(frame: Frame): Layout = measure(frame.constraints.worldWidth, frame.constraints.worldHeight).panel.let { panel ->
        Layout(panel = panel, gestureRegions = listOfNotNull(panel))
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints; val r = renderInput()
        // An empty port falls back to offset 0. All other drawing inputs come from a fresh
        // renderInput call each frame.
        overlay.render(canvas.batch, camera(), c.worldWidth, c.worldHeight, publicId, state.read() ?: 0f, r.document,
            r.selectedIndex, r.dropdownOpen, r.loading, r.failed, r.errorCode, c.pointerX, c.pointerY)
    }

    companion object {
        /**
         * Route argument key read into publicId.
         */
        const val ARG_PUBLIC_ID = "publicId"
    }
}
