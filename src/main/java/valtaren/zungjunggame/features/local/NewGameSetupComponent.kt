/*
 * Connects the setup overlay to the component system. The GestureBridge supertype sends gesture
 * verdicts through cardActionFor and scroll changes through cardWrite, while motion, layout and
 * draw run each frame. The card state, a draft config and a scroll offset, is read through the
 * StatePort. This component never writes that state itself; it returns or emits write actions
 * instead. Draw falls back to the supplied config and zero scroll while nothing is stored.
 */
package valtaren.zungjunggame.features.local

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.stack.Route

/**
 * The new-game setup modal's [Component].
 *
 * Its layout claims the card as its only gesture region, and drawing is
 * delegated to the wrapped overlay.
 */
class NewGameSetupComponent(
    route: Route,
    private val overlay: NewGameSetupOverlay = NewGameSetupOverlay(),
    private val config: () -> GameConfig = { GameConfig.DEFAULT },
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (Float, Float) -> NewGameSetupGeometry = { w, h -> overlay.measureGeometry() },
    private val actions: (NewGameSetupVerdict) -> ComponentAction? = NewGameSetupActions::actionFor,
    private val state: StatePort<SetupCardState> = StatePort { null },
) : GestureBridge<NewGameSetupVerdict>(
    surface = { overlay },
    actionFor = { cardActionFor(state, config, actions, it) },
    scrollActionFor = { cardWrite(state, config, scroll = it) },
),
    Component {

    override val id: ComponentId = ComponentId(route.key)

    // Advances the overlay's scroll animation by the frame's elapsed seconds and emits a write
    // only when the offset moved, so idle frames emit nothing.
    override fun motion(frame: Frame) {
        val before = overlay.scrollOffset()
        val scroll = overlay.advance(frame.constraints.deltaSec)
        if (scroll != before) {
            // cardWrite also returns null when the stored state already holds this offset, and
            // then nothing is emitted.
            cardWrite(state, config, scroll = scroll)?.let { frame.emit(it) }
        }
    }

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        // The default measure ignores the world size and asks the overlay for its geometry.
        val geometry = measure(c.worldWidth, c.worldHeight)
        return Layout(
            panel = geometry.panel,
            gestureRegions = listOfNotNull(geometry.panel),
        )
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        val card = state.read()
        overlay.render(
            batch = canvas.batch,
            camera = camera(),
            worldWidth = c.worldWidth,
            worldHeight = c.worldHeight,
            scrollOffset = card?.scroll ?: 0f,
            config = card?.draft ?: config(),
            pointerX = c.pointerX,
            pointerY = c.pointerY,
        )
    }
}
