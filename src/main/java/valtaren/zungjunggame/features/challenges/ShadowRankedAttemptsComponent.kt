/*
 * Connects the attempts overlay to the component system. Overlay gestures become verdicts, and
 * verdictAction turns them into scroll actions or route actions. motion advances scroll coasting,
 * layout exposes the panel as the only gesture region, and draw renders using fresh render input.
 * The scroll offset is shared through the state port: draw reads it, using 0 when unset, and
 * motion emits a scroll action to change it. The panel rectangle comes from the overlay's most
 * recent render, so before the first render there is no gesture region.
 */
package valtaren.zungjunggame.features.challenges

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.stack.Route

class ShadowRankedAttemptsComponent(
    route: Route,
    private val overlay: ShadowRankedAttemptsOverlay =
        ShadowRankedAttemptsOverlay(),
    private val renderInput: () -> ShadowRankedAttemptsRenderInput = {
        ShadowRankedAttemptsRenderInput()
    },
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (Float, Float) -> ShadowRankedAttemptsGeometry = { w, h ->
        overlay.measureGeometry()
    },
    private val state: StatePort<Float> = StatePort { null },
) : GestureBridge<ModalVerdict>(
        surface = { overlay },
        actionFor = { verdict -> verdictAction(verdict) },
        scrollActionFor = ::scrollAction,
    ),
    Component {
    // Each component instance is identified by its route's key.
    override val id: ComponentId = ComponentId(route.key)

    override fun motion(frame: Frame) {
        // Advance the overlay's deceleration and publish the offset only when it changed.
        val before = overlay.scrollOffset()
        val after = overlay.advance(frame.constraints.deltaSec)
        // The second check skips emitting when the state already holds this offset, so a settled
        // list sends no repeated scroll actions.
        if (after != before && after != state.read()) {
            frame.emit(RouteUiActions.scroll(after))
        }
    }

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        // The default measure ignores both sizes and returns the panel that the last overlay
        // render computed.
        val g = measure(c.worldWidth, c.worldHeight)
        // The panel is the only gesture region; a null panel leaves no interactive area.
        return Layout(panel = g.panel, gestureRegions = listOfNotNull(g.panel))
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        // The input supplier is called on every draw, so list changes show up on the next frame
        // without rebuilding the component.
        val input = renderInput()
        overlay.render(
            canvas.batch,
            camera(),
            c.worldWidth,
            c.worldHeight,
            state.read() ?: 0f,
            c.pointerX,
            c.pointerY,
            input.attempts,
            input.loading,
            input.loadingMore,
            input.error,
            input.loadMoreError,
            input.hasMore,
            input.nowMs,
        )
    }

    private companion object {
        /**
         * Priority: a live drag offset, then a settled offset after a drag, then the tap or close
         * mapping. For example, a verdict with a drag offset of 120 scrolls to 120 even if it also
         * names an id.
         */
        fun verdictAction(verdict: ModalVerdict): ComponentAction? =
            verdict.dragScrollOffset?.let { RouteUiActions.scroll(it) }
                ?: verdict.settledScrollOffset.let { settled ->
                    if (settled != null) {
                        RouteUiActions.scroll(settled)
                    } else {
                        ShadowRankedAttemptsActions.actionFor(verdict)
                    }
                }

        /**
         * Wheel and other scroll gestures map straight to a scroll action carrying the new offset.
         */
        fun scrollAction(offset: Float): ComponentAction =
            RouteUiActions.scroll(offset)
    }
}
