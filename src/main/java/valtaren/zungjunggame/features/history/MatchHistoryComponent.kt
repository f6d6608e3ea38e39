package valtaren.zungjunggame.features.history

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
 * 매치 히스토리 모달을 [Component]로 내놓는다.
 */
class MatchHistoryComponent(
    route: Route,
    private val overlay: MatchHistoryOverlay = MatchHistoryOverlay(),
    private val renderInput: () -> MatchHistoryRenderInput = { MatchHistoryRenderInput() },
    private val camera: () -> Camera = { OrthographicCamera() },
    private val measure: (Float, Float) -> MatchHistoryGeometry = { _, _ -> overlay.measureGeometry() },
    /**
     * 라우트에 저장된 스크롤 오프셋. [motion] 은 이미 저장된 값과 같은 스크롤을 다시 내보내지 않는다.
     * 기본값은 늘 null 을 읽으므로 바뀐 스크롤을 매번 내보낸다.
     */
    private val state: StatePort<Float> = StatePort { null },
) : GestureBridge<ModalVerdict>(
    surface = { overlay },
    actionFor = ::actionForVerdict,
    scrollActionFor = ::scrollAction,
), Component {

    // The id comes from the route key, so each route maps to exactly one component id.
    override val id: ComponentId = ComponentId(route.key)

    /**
     * 오버레이의 스크롤 관성을 한 프레임 진행시킨다. 오프셋이 바뀌었고 저장된 값과 다를 때만 스크롤 액션을
     * 내보낸다.
     */
    override fun motion(frame: Frame) {
        val before = overlay.scrollOffset()
        val after = overlay.advance(frame.constraints.deltaSec)
        // Inertia that did not move the offset has nothing to report.
        if (after == before) return
        // An offset already stored for the route is not emitted again, so repeated frames at the
        // same position add no actions.
        if (after == state.read()) return
        frame.emit(RouteUiActions.scroll(after))
    }

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        val geometry = measure(c.worldWidth, c.worldHeight)
        // The layout is always modal. When the measured panel is null, bounds are null and the
        // container list is empty.
        return Layout(
            panel = geometry.panel,
            scrollable = true,
            gestureRegions = listOfNotNull(geometry.panel),
        )
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        // Render input and camera are fetched on every draw, so suppliers can hand back fresh
        // values each frame.
        val input = renderInput()
        overlay.render(
            canvas.batch, camera(),
            c.worldWidth, c.worldHeight,
            // 저장된 스크롤이 없으면 오프셋 0 으로 그린다.
            state.read() ?: 0f, c.pointerX, c.pointerY,
            input.matches, input.loading, input.error, input.hasMore, input.nowMs,
        )
    }

    companion object {
        /** 판정 → 액션. 끌던 오프셋, 정착한 오프셋, 모달 판정([MatchHistoryActions.actionFor]) 순으로 고른다. */
        private fun actionForVerdict(verdict: ModalVerdict): ComponentAction? =
            verdict.dragScrollOffset?.let { RouteUiActions.scroll(it.toFloat()) }
                ?: verdict.settledScrollOffset?.let { RouteUiActions.scroll(it.toFloat()) }
                ?: MatchHistoryActions.actionFor(verdict)

        /** 스크롤 오프셋을 스크롤 액션으로 바꾼다. */
        private fun scrollAction(offsetPx: Float): ComponentAction = RouteUiActions.scroll(offsetPx)
    }
}
