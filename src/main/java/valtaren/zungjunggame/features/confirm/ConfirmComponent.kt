package valtaren.zungjunggame.features.confirm

import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.stack.Route

/**
 * The confirm sheet. Drawing is delegated to [ConfirmOverlay]; pointer handling and
 * gesture resolution come from [GestureBridge], with verdicts mapped through
 * [ConfirmActions].
 *
 * Live measurement is funneled through the injectable [measure] provider; the default
 * wraps the [overlay]'s own measurement.
 */
internal class ConfirmComponent(
    private val route: Route,
    private val overlay: ConfirmOverlay = ConfirmOverlay(),
    private val measure: (viewportW: Float, viewportH: Float) -> ConfirmGeometry =
        { w, h -> overlay.measure(w, h) },
) : GestureBridge<ConfirmOverlay.PointerResult>(
        surface = { overlay },
        actionFor = ConfirmActions::actionFor,
    ),
    Component {
    // Keyed by the route key, so each confirm route gets its own component id.
    override val id: ComponentId = ComponentId(route.key)

    /** The prompt this sheet serves, decoded from [route]. */
    val prompt: ConfirmPrompt = requireNotNull(ConfirmPrompt.of(route)) {
        "confirm route carries no question: ${route.args}"
    }

    override fun layout(frame: Frame): Layout {
        val viewport = frame.constraints
        // The question must be set before measuring, since the panel size may depend on the text.
        overlay.setQuestion(prompt.titleKey)
        // Goes through the injectable provider rather than the overlay directly, so geometry can
        // be swapped without a real overlay.
        val geometry = measure(viewport.worldWidth, viewport.worldHeight)
        // The panel is both the layout bounds and the only gesture region; taps elsewhere fall to
        // outside handling.
        return Layout(
            panel = geometry.panel,
            gestureRegions = listOfNotNull(geometry.panel),
        )
    }

    override fun draw(
        frame: Frame,
        canvas: Canvas,
    ) {
        val viewport = frame.constraints
        // The overlay gets the live pointer position, so it can draw hover feedback per frame.
        overlay.render(
            canvas.batch,
            viewport.worldWidth,
            viewport.worldHeight,
            viewport.pointerX,
            viewport.pointerY,
        )
    }
}
