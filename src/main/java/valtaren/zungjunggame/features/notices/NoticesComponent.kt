/*
 * Draws a scrollable notices panel and reports scrolling as route actions. On each frame, motion
 * advances the overlay's scroll animation, and layout measures the panel as the only gesture
 * region. Draw then rebuilds the markup from fresh render input and renders at the scroll value
 * read from the state port. The overlay holds the animating offset, while the port holds the
 * committed one.
 */
package valtaren.zungjunggame.features.notices

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.i18n.L10n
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

class NoticesComponent(
    route: Route,
    private val overlay: NoticesOverlay = NoticesOverlay(),
    private val renderInput: () -> NoticesRenderInput = { NoticesRenderInput() },
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (Float, Float) -> NoticesGeometry = { _, _ -> overlay.measureGeometry() },
    private val state: StatePort<Float> = StatePort { null },
) : GestureBridge<ModalVerdict>(
        surface = { overlay },
        actionFor = { verdict ->
            // A drag scroll takes precedence over a settled scroll, which takes precedence over closing.
            verdict.dragScrollOffset?.toFloat()?.let { RouteUiActions.scroll(it) }
                ?: verdict.settledScrollOffset.let { settled ->
                    if (settled != null) RouteUiActions.scroll(settled) else NoticesActions.actionFor(verdict)
                }
        },
        scrollActionFor = { offset -> RouteUiActions.scroll(offset) },
    ),
    Component {
    override val id: ComponentId = ComponentId(route.key)

    override fun motion(frame: Frame) {
        val before = overlay.scrollOffset()
        val after = overlay.advance(frame.constraints.deltaSec)
        // Emits only when the animation actually moved the offset and the port does not already
        // hold that value, so a scroll the state already reflects is not sent again.
        if (after != before && after != state.read()) frame.emit(RouteUiActions.scroll(after))
    }

    override fun layout(frame: Frame): Layout =
        frame.constraints.run {
            val geometry = measure(worldWidth, worldHeight)
            val panel = geometry.panel
            // A null panel yields an empty gesture region list.
            Layout(panel = panel, gestureRegions = listOfNotNull(panel), scrollable = true)
        }

    override fun draw(frame: Frame, canvas: Canvas) {
        frame.constraints.run {
            val input = renderInput()
            // The markup is rebuilt on every draw, so the overlay always shows the latest input,
            // including its current time for sent labels.
            overlay.applyMarkup(
                NoticeMarkup.list(
                    notices = input.notices,
                    loading = input.loading,
                    error = input.error,
                    nowMs = input.nowMs,
                ),
            )
            overlay.render(
                batch = canvas.batch,
                camera = camera(),
                screenW = worldWidth,
                screenH = worldHeight,
                title = L10n.get(input.titleKey),
                scrollY = state.read() ?: 0f,
                pointerWorldX = pointerX,
                pointerWorldY = pointerY,
            )
        }
    }
}
