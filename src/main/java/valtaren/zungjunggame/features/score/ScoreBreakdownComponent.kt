package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.runtime.appModel
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.stack.Route

/**
 * The score breakdown screen on the component tree: a [ScoreBreakdownOverlay] used as a gesture
 * bridge, whose gesture outcomes are translated into route intents by [ScoreBreakdownActions].
 * It is drawn with the overlay's own camera.
 */
class ScoreBreakdownComponent(
    route: Route,
    private val preferences: StateSlot<UiPreferences>,
    private val overlay: ScoreBreakdownOverlay = ScoreBreakdownOverlay(),
    /** The camera the panel draws under; a lambda so it can be replaced. */
    private val camera: () -> Camera = { OrthographicCamera() },
    /** Measures the panel geometry for the given world size. */
    private val measure: (Float, Float) -> ScoreBreakdownGeometry = { w, h -> overlay.measureGeometry() },
) : GestureBridge<ScoreBreakdownOverlay.PointerUpResult>(
        { overlay },
        ScoreBreakdownActions::actionFor,
        scrollActionFor = ScoreBreakdownActions::scrollActionFor,
    ),
    Component {
    override val id = ComponentId(route.key)

    /** Advances the overlay's motion and emits a scroll action when the scroll offset moved. */
    override fun motion(frame: Frame) {
        // Content is reapplied at the start of motion, layout and draw, so each pass works from
        // the current model.
        applyContent(frame)
        val before = overlay.scrollOffset()
        // A scroll action goes out only when advancing actually changed the offset, so an idle
        // overlay emits nothing.
        if (overlay.advance(frame.constraints.deltaSec) != before) frame.emit(ScoreBreakdownActions.scrollActionFor(overlay.scrollOffset()))
    }

    override fun layout(frame: Frame): Layout {
        applyContent(frame)
        val constraints = frame.constraints
        // The fold always restores; the remembered park only while no drag is riding the panel
        val prefs = preferences.requireValue()
        // The stored fold state is applied on every layout.
        overlay.setCollapsed(prefs.breakdownCollapsed)
        // While a drag is in progress the stored park is not applied, so the panel stays under the
        // pointer instead of snapping back to its saved position.
        if (!overlay.dragging) overlay.restorePark(prefs.breakdownParkX, prefs.breakdownParkY)
        val geometry = measure(constraints.worldWidth, constraints.worldHeight)
        // The hand's pattern tokens' info buttons open the reader on that pattern's page
        val regions = HitRegions<ComponentAction>()
        // Each pattern info rectangle gets its own hit region, carrying the page id that the
        // reader opens.
        for ((rect, pageId) in geometry.patternInfos) {
            regions.add(rect, ComponentAction(ScoreBreakdownActions.PATTERN_INFO, mapOf(ScoreBreakdownActions.KEY_PAGE_ID to pageId)))
        }
        // Panel and gesture region both use the block when it exists, otherwise the panel.
        return Layout(
            hitRegions = regions,
            panel = geometry.block ?: geometry.panel,
            gestureRegions = listOfNotNull(geometry.block ?: geometry.panel),
        )
    }

    override fun draw(
        frame: Frame,
        canvas: Canvas,
    ) {
        applyContent(frame)
        val constraints = frame.constraints
        // The scroll offset comes from the preferences, not from the overlay, and the camera
        // lambda is called on every draw.
        overlay.render(
            canvas.batch,
            camera(),
            constraints.worldWidth,
            constraints.worldHeight,
            preferences.requireValue().breakdownScrollY,
            constraints.pointerX,
            constraints.pointerY,
        )
        // A fold in flight keeps frames coming
        if (overlay.foldAnimating()) frame.keepPainting()
    }

    private fun applyContent(frame: Frame) {
        val content = frame.appModel()
        overlay.apply(content.scoreBreakdown)
    }
}
