/*
 * Wraps a LeaderboardOverlay as a routed modal component. Each frame, motion advances the
 * overlay's scroll kinetics and emits a scroll action when the offset moved and differs from the
 * stored route state, then asks for the first missing row window unless a fetch is in flight.
 * layout takes the panel rect from measure, which by default reads the geometry the overlay stored
 * on its last render. draw paints from the state port's offset, so emitted scroll actions show
 * only once they reach that state. Gesture verdicts pass through GestureBridge, where
 * verdictAction turns them into scroll, close or row actions.
 */
package valtaren.zungjunggame.features.leaderboard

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

/**
 * The scoreboard as a routed component: geometry comes from
 * the inner [LeaderboardOverlay] through [measure], so the
 * painted panel and the laid-out panel share the same rect.
 */
class LeaderboardComponent(
    route: Route,
    private val overlay: LeaderboardOverlay =
        LeaderboardOverlay(),
    private val renderInput: () ->
        LeaderboardRenderInput =
        { LeaderboardRenderInput() },
    private val camera: () -> Camera = {
        OrthographicCamera()
    },
    private val measure: (
        worldWidth: Float,
        worldHeight: Float,
    ) -> LeaderboardGeometry = { _, _ ->
        overlay.measureGeometry()
    },
    private val state: StatePort<Float> = StatePort { null },
) : GestureBridge<ModalVerdict>(
        surface = { overlay },
        actionFor = ::verdictAction,
        scrollActionFor = ::scrollAction,
    ),
    Component {
    override val id: ComponentId =
        ComponentId(route.key)

    override fun motion(frame: Frame) {
        val constraints = frame.constraints
        // previous is read before advance, so a frame where the kinetics do not move emits
        // nothing; the second check skips an offset the route state already holds.
        val previous = overlay.scrollOffset()
        val current = overlay.advance(
            constraints.deltaSec,
        )
        if (current != previous &&
            current != state.read()
        ) {
            frame.emit(RouteUiActions.scroll(current))
        }
        val input = renderInput()
        // While the input reports a fetch in flight no load is emitted; otherwise the same offset
        // is emitted again each frame until a render with a covering reading clears it or loading
        // turns on.
        if (!input.loading) {
            overlay.missingWindowOffset()?.let {
                frame.emit(
                    LeaderboardActions
                        .loadWindow(it),
                )
            }
        }
    }

    override fun layout(
        frame: Frame,
    ): Layout {
        val constraints = frame.constraints
        // With the default measure the world size is ignored and the rect is the one the overlay
        // computed on its previous render.
        val geometry = measure(
            constraints.worldWidth,
            constraints.worldHeight,
        )
        // gestureRegions is empty while measureGeometry returns a null panel, which is the case
        // until a render has given the panel a positive size.
        return Layout(
            panel = geometry.panel,
            gestureRegions = listOfNotNull(geometry.panel),
            scrollable = true,
        )
    }

    override fun draw(
        frame: Frame,
        canvas: Canvas,
    ) {
        val constraints = frame.constraints
        val input = renderInput()
        // scrollY falls back to 0 when the port holds nothing; the overlay clamps it to its own
        // scroll range.
        overlay.render(
            batch = canvas.batch,
            camera = camera(),
            screenW = constraints.worldWidth,
            screenH = constraints.worldHeight,
            scrollY = state.read() ?: 0f,
            pointerWorldX = constraints.pointerX,
            pointerWorldY = constraints.pointerY,
            reading = input.reading,
            loading = input.loading,
            error = input.error,
        )
    }

    companion object {
        /**
         * A drag or settled scroll offset takes precedence
         * over the verdict's own close or row action.
         */
        private fun verdictAction(
            verdict: ModalVerdict,
        ): ComponentAction? =
            verdict.dragScrollOffset
                ?.let(RouteUiActions::scroll)
                ?: verdict.settledScrollOffset
                    ?.let(RouteUiActions::scroll)
                ?: LeaderboardActions.actionFor(verdict)

        /**
         * Plain scroll offsets from GestureBridge, such as wheel scrolling, become the same route
         * scroll action as drags.
         */
        private fun scrollAction(
            offset: Float,
        ): ComponentAction =
            RouteUiActions.scroll(offset)
    }
}
