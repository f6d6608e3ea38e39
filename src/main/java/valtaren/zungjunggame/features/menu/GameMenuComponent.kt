package valtaren.zungjunggame.features.menu

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.stack.Route

/** In-game menu component whose scroll and drawer state live in the route's state port. */
class GameMenuComponent(
    private val route: Route,
    private val overlay: GameMenuOverlay = GameMenuOverlay(),
    private val renderInput: (Route) -> GameMenuRenderInput = { GameMenuRenderInput() },
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (Float, Float) -> GameMenuGeometry = { _, _ -> overlay.measureGeometry() },
    private val state: StatePort<GameMenuCardState> = StatePort { null },
) : GestureBridge<GameMenuVerdict>(
    surface = { overlay },
    actionFor = GameMenuActions::actionFor,
    scrollActionFor = { scroll -> cardWrite(state, scroll, false) },
    stateActionFor = { verdict -> cardActionFor(state, verdict) },
), Component {

    override val id: ComponentId = ComponentId(route.key)

    override fun motion(frame: Frame) {
        val before = overlay.scrollOffset()
        val after = overlay.advance(frame.constraints.deltaSec)
        // Only a change in offset emits a write, and the stored drawer flag is carried over so
        // animation never closes an open drawer.
        if (after != before) {
            cardWrite(state, after, state.read()?.accountDropdownOpen ?: false)?.let(frame.emit)
        }
    }

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        // Geometry is measured fresh each layout, so a resize moves both the claimed panel and the
        // gesture regions together.
        val geometry = measure(c.worldWidth, c.worldHeight)
        // A null panel or dropdown is simply dropped from the gesture regions.
        return Layout(
            panel = geometry.panel,
            gestureRegions = listOfNotNull(geometry.panel, geometry.dropdownItem),
        )
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        val input = renderInput(route)
        val card = state.read()
        overlay.render(
            batch = canvas.batch,
            camera = camera(),
            worldW = c.worldWidth,
            worldH = c.worldHeight,
            // Scroll offset comes from the route card state, which is written only when the
            // offset actually changes.
            scrollOffset = card?.scrollOffset ?: 0f,
            // The drawer shows only when the identity row is shown and the card state has it open.
            accountDropdownOpen = input.showIdentity && (card?.accountDropdownOpen ?: false),
            pointerX = c.pointerX,
            pointerY = c.pointerY,
            context = input.context,
            showScoreTable = input.showScoreTable,
            showForfeit = input.showForfeit,
            showContinue = input.showContinue,
            showIdentity = input.showIdentity,
            signedInLabel = input.signedInLabel,
            eloRating = input.eloRating,
            showExit = input.showExit,
            showNotices = input.showNotices,
            hasUnseenNotices = input.hasUnseenNotices,
        )
    }
}

/** Drag scroll takes precedence over settled scroll; a verdict without a drawer change keeps the
 *  stored drawer state. */
private fun cardActionFor(
    state: StatePort<GameMenuCardState>,
    verdict: GameMenuVerdict,
): ComponentAction? {
    val currentCard = state.read()
    // A live drag offset wins over a settled one; when both are null the verdict may still carry a
    // drawer change alone.
    val scroll = verdict.dragScrollOffset ?: verdict.settledScrollOffset
    // Drawer state falls back to the stored card, then to closed when no card has been written
    // yet.
    val drawerOpen = verdict.accountDropdownOpen ?: currentCard?.accountDropdownOpen ?: false
    return when {
        scroll != null -> cardWrite(state, scroll, drawerOpen)
        // A drawer-only verdict keeps the stored scroll, or zero on an empty card, so toggling the
        // drawer never resets scrolling.
        verdict.accountDropdownOpen != null ->
            cardWrite(state, currentCard?.scrollOffset ?: 0f, drawerOpen)
        else -> null
    }
}

private fun cardWrite(
    state: StatePort<GameMenuCardState>,
    scroll: Float,
    accountDropdownOpen: Boolean,
): ComponentAction? {
    // Returning null when the new card equals the stored one keeps unchanged frames from emitting
    // a route write, so a repeated verdict or an idle frame costs nothing.
    val next = GameMenuCardState(scroll, accountDropdownOpen)
    return if (next == state.read()) null
    else RouteUiActions.write(GameMenuCardCodec, next)
}
