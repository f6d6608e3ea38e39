package valtaren.zungjunggame.features.online.hub

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.StatePort
import valtaren.zungjunggame.ui.stack.Route
import kotlin.collections.listOf

/**
 * The Online Hub route behind the uniform [Component] contract: the panel's hit map ([layout]:
 * the panel card, and above it the account control, rejoin, tabs, leaderboard, rating-history
 * link and close), its scroll animation ([motion], writing the settled offset into the route
 * state), and the shared overlay's rendering ([draw], which re-reads the [view]/[shadowView]
 * providers each frame).
 *
 * Bridge members:
 * - gesture surface: always [OnlineHubOverlay.panelFor] for the current tab.
 * - verdict: a Ranked draft edit is written into the route state; otherwise a settled scroll
 *   offset is written; every other verdict is mapped through [OnlineHubActions].
 * - scroll: writes the scroll offset into the route state.
 */
class OnlineHubComponent(
    route: Route,
    private val overlay: OnlineHubOverlay = OnlineHubOverlay(),
    private val view: () -> OnlineHubView = ::defaultView,
    private val shadowView: () -> ShadowRankedView = ::defaultShadowView,
    private val camera: () -> Camera = ::defaultCamera,
    private val state: StatePort<OnlineHubState> = StatePort { null },
) : GestureBridge<HubVerdict>(
    surface = { overlay.panelFor((state.read() ?: DEFAULT_ONLINE_HUB_STATE).tab) },
    actionFor = { verdictAction(state, view, it) },
    scrollActionFor = { scrollAction(state, it) },
),
    Component {
    override val id: ComponentId = ComponentId(route.key)

    private fun currentState(): OnlineHubState = state.read() ?: DEFAULT_ONLINE_HUB_STATE

    // Runs only while the overlay reports a scroll offset for the tab, and writes only when the
    // settled value differs from the stored one, so an idle panel emits no state writes.
    override fun motion(frame: Frame) {
        val current = currentState()
        if (overlay.scrollOffset(current.tab) == null) return
        val settled = overlay.advance(current.tab, frame.constraints.deltaSec)
        if (settled == current.scrollFor(current.tab)) return
        frame.emit(RouteUiActions.write(OnlineHubCodec, current.withScroll(current.tab, settled)))
    }

    override fun layout(frame: Frame): Layout {
        val constraints = frame.constraints
        val v = view()
        val geometry = OnlineHubOverlay.measure(
            screenW = constraints.worldWidth,
            screenH = constraints.worldHeight,
            state = currentState(),
            searching = v.searching,
            account = v.signedInLabel == null,
            rejoinAvailable = v.rejoinAvailable,
        )
        val regions = HitRegions<ComponentAction>().apply {
            // The card sits at a higher rank than its controls so a tap on a control wins, while a
            // tap elsewhere on the card is still absorbed instead of reaching routes below.
            add(geometry.panel, ComponentAction("onlineHub.absorb"), CARD_RANK)
            geometry.accountControl?.let { control ->
                accountActionId(v)?.let { action -> add(control, ComponentAction(action), CONTROL_RANK) }
            }
            geometry.rejoin?.let {
                add(it, ComponentAction("onlineHub.rejoin"), CONTROL_RANK)
            }
            add(geometry.liveTab, ComponentAction("onlineHub.tab.live"), CONTROL_RANK)
            add(geometry.shadowTab, ComponentAction("onlineHub.tab.shadowRanked"), CONTROL_RANK)
            add(geometry.leaderboard, ComponentAction("onlineHub.leaderboard"), CONTROL_RANK)
            // The rating-history link is hit-testable only when the view has a rating and the
            // geometry has a slot for it.
            v.eloRating?.let { geometry.rating?.let { rating -> add(rating, ComponentAction("onlineHub.ratingHistory"), CONTROL_RANK) } }
            add(geometry.close, ComponentAction("onlineHub.dismiss"), CONTROL_RANK)
        }
        // Absorbing keeps input from falling through the overlay to whatever is underneath.
        return Layout(
            hitRegions = regions,
            panel = geometry.panel,
            gestureRegions = listOf(geometry.body),
            scrollable = true,
        )
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        overlay.render(
            batch = canvas.batch,
            camera = camera(),
            screenW = c.worldWidth,
            screenH = c.worldHeight,
            state = currentState(),
            view = view(),
            shadowView = shadowView(),
            pointerWorldX = c.pointerX,
            pointerWorldY = c.pointerY,
        )
    }

    // Lower rank means higher hit priority.
    private companion object {
        // Hit-region ranks of the panel card and of the controls on it.
        const val CARD_RANK = 1
        const val CONTROL_RANK = 0

        private fun defaultView() = OnlineHubView()

        private fun defaultShadowView() = ShadowRankedView()

        private fun defaultCamera(): Camera = OrthographicCamera()

        private fun verdictAction(
            state: StatePort<OnlineHubState>,
            view: () -> OnlineHubView,
            verdict: HubVerdict,
        ): ComponentAction? {
            // With no stored state yet, edits and scrolls start from the default hub state.
            val current = state.read() ?: DEFAULT_ONLINE_HUB_STATE
            // Route-local draft edits first.
            return draftEdit(verdict, current)
                // A settled scroll offset is written into the route state for the current tab.
                ?: verdict.settledScrollOffset?.let {
                    RouteUiActions.write(OnlineHubCodec, current.withScroll(current.tab, it))
                }
                // Every other verdict goes through OnlineHubActions' mapping.
                ?: OnlineHubActions.actionFor(verdict, primaryActionFor(view()))
        }

        private fun scrollAction(state: StatePort<OnlineHubState>, scrollOffset: Float): ComponentAction {
            val current = state.read() ?: DEFAULT_ONLINE_HUB_STATE
            return RouteUiActions.write(OnlineHubCodec, current.withScroll(current.tab, scrollOffset))
        }
    }
}
