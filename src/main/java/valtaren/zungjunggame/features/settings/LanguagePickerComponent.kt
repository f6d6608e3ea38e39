package valtaren.zungjunggame.features.settings

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.i18n.LocaleController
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
 * The language picker - a Modal route's retained UI component, gesture-wrapped.
 * On first open it scrolls to reveal the current locale's row, emits the overlay's scroll
 * offset whenever it moves away from the host-owned {@link #state}, and maps modal verdicts
 * to scroll actions or a {@link LanguagePickerActions#PICK} {@link ComponentAction}.
 *
 * @param overlay the ui overlay the picker renders and routes gestures against.
 * @param camera supplies the camera the overlay renders through.
 * @param measure resolves the {@link LanguagePickerGeometry} panel region against the world size,
 *        defaulting to the overlay's own geometry.
 */
class LanguagePickerComponent(
    route: Route,
    private val overlay: LanguagePickerOverlay = LanguagePickerOverlay(),
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (worldWidth: Float, worldHeight: Float) -> LanguagePickerGeometry = { _, _ -> overlay.measureGeometry() },
    /** The host-owned scroll offset this re-reads each frame; by default it reads {@code null}. */
    private val state: StatePort<Float> = StatePort { null },
) : GestureBridge<ModalVerdict>({ overlay }, ::verdictAction, scrollActionFor = RouteUiActions::scroll), Component {

    override val id: ComponentId = ComponentId(route.key)

    private var revealed = false

    override fun motion(frame: Frame) {
        // The reveal scroll is emitted once; after that the stored offset or the flag suppresses
        // it.
        pendingReveal()?.let { offset ->
            revealed = true
            frame.emit(RouteUiActions.scroll(offset))
        }
        // Reading the offset before advancing lets a frame with no movement emit nothing.
        val before = overlay.scrollOffset()
        val after = overlay.advance(frame.constraints.deltaSec)
        when {
            after == before -> Unit
            // An offset already equal to the stored one is not re-emitted, which stops a feedback
            // loop with the host.
            after == state.read() -> Unit
            else -> frame.emit(RouteUiActions.scroll(after))
        }
    }

    /** The offset that reveals the current locale's row, while no scroll has been stored yet. */
    private fun pendingReveal(): Float? {
        // A stored offset means the host already scrolled, so the reveal must not override it.
        if (revealed || state.read() != null) return null
        val offset = overlay.revealLocaleOffset(LocaleController.current, 0f)
        // A zero offset means the current row is already visible, so no scroll is needed.
        return offset.takeIf { it > 0f }
    }

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        val geometry = measure(c.worldWidth, c.worldHeight)
        return Layout(panel = geometry.panel, gestureRegions = listOfNotNull(geometry.panel))
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        overlay.render(
            canvas.batch,
            camera(),
            c.worldWidth,
            c.worldHeight,
            state.read() ?: 0f,
            c.pointerX,
            c.pointerY,
        )
        // The frame keeps painting until the reveal has been emitted by motion.
        if (pendingReveal() != null) frame.keepPainting()
    }

    private companion object {
        fun verdictAction(verdict: ModalVerdict): ComponentAction? {
            // A drag offset wins, but if it yields no scroll action the settled offset or a pick
            // is tried next.
            verdict.dragScrollOffset?.let { offset ->
                RouteUiActions.scroll(offset)?.let { return it }
            }
            val settled = verdict.settledScrollOffset
            // A pick is only considered when no scroll is in progress.
            return if (settled != null) RouteUiActions.scroll(settled) else LanguagePickerActions.actionFor(verdict)
        }
    }
}
