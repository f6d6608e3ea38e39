package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.engine.SessionScoreTable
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
 * Modal host for the score-table overlay. It forwards `draw` to
 * [ScoreTableOverlay] and translates the overlay's [ModalVerdict] into a route
 * action.
 */
class ScoreTableComponent(
    route: Route,
    private val table: () -> SessionScoreTable,
    private val humanSeat: () -> Int,
    private val overlay: ScoreTableOverlay = ScoreTableOverlay(),
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (worldWidth: Float, worldHeight: Float) -> ScoreTableGeometry = { _, _ ->
        overlay.measureGeometry()
    },
    // Row-selector scroll offset.
    private val state: StatePort<Float> = StatePort { null },
) : GestureBridge<ModalVerdict>(
    surface = { overlay },
    actionFor = ::verdictAction,
    scrollActionFor = ::scrollAction,
),
    Component {
    // The component id follows the route key, so each route key maps to one id.
    override val id: ComponentId = ComponentId(route.key)

    /** Moves the overlay's wheel ease or fling on a frame, and stores the offset when it moved. */
    override fun motion(frame: Frame) {
        val before = overlay.scrollOffset()
        val after = overlay.advance(frame.constraints.deltaSec)
        if (after != before && after != state.read()) frame.emit(RouteUiActions.scroll(after))
    }

    override fun layout(frame: Frame): Layout {
        // The default measure ignores the world size and asks the overlay for its own geometry; a
        // supplied measure may use both dimensions.
        val geometry = measure(frame.constraints.worldWidth, frame.constraints.worldHeight)
        val panelRect = geometry.panel
        // A null panel yields no gesture region; the wheel reaches the rows over the panel.
        return Layout(panel = panelRect, gestureRegions = listOfNotNull(panelRect), scrollable = true)
    }

    override fun draw(
        frame: Frame,
        canvas: Canvas,
    ) {
        // Table, seat and camera are read through their providers on every draw, so changes show
        // on the next frame without rebuilding the component.
        overlay.render(
            batch = canvas.batch,
            camera = camera(),
            table = table(),
            humanSeat = humanSeat(),
            screenW = frame.constraints.worldWidth,
            screenH = frame.constraints.worldHeight,
            scrollY = state.read(),
            pointerWorldX = frame.constraints.pointerX,
            pointerWorldY = frame.constraints.pointerY,
        )
    }

    private companion object {
        // Map the overlay's verdict to a route action: a live drag offset first,
        // then a settled offset, else the discrete score-table actions.
        private fun verdictAction(verdict: ModalVerdict): ComponentAction? {
            // A live drag offset wins over a settled one, so a verdict carrying both scrolls to
            // the drag position; the discrete actions are reached only when neither offset is
            // present.
            verdict.dragScrollOffset?.toFloat()?.let { return RouteUiActions.scroll(it) }
            verdict.settledScrollOffset?.toFloat()?.let { return RouteUiActions.scroll(it) }
            return ScoreTableActions.actionFor(verdict)
        }

        private fun scrollAction(offsetPx: Float): ComponentAction = RouteUiActions.scroll(offsetPx)
    }
}
