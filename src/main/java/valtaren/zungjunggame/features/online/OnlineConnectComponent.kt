/*
 * Adapts the connect overlay into a UI component. Layout writes the current status into the
 * overlay, measures its geometry and exposes only the panel as a gesture region. Draw renders the
 * overlay with the pointer position, latency and presence snapshot. The changing inputs come in as
 * lambdas that are read again each frame, and the gesture bridge maps pointer hits to actions.
 */
package valtaren.zungjunggame.features.online

import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.stack.Route

/**
 * [OnlineConnectOverlay]를 [Component]로 감싸는 포장자.
 *
 * 연결 상태·지연·현황 스냅숏은 람다로 주입받아 매 프레임 읽으며, 포인터 히트 결과는
 * [OnlineConnectActions.actionFor]로 액션에 매핑된다.
 */
class OnlineConnectComponent(
    route: Route,
    private val overlay: OnlineConnectOverlay = OnlineConnectOverlay(),
    private val status: () -> OnlineConnectOverlay.Status = { OnlineConnectOverlay.Status.Connecting },
    private val latencyMs: () -> Int? = { null },
    private val snapshot: () -> PresenceSnapshot? = { null },
    private val measure: (Float, Float) -> OnlineConnectGeometry = { _, _ -> overlay.measureGeometry() },
) : Component, GestureBridge<OnlineConnectOverlay.PointerResult>(
    { overlay },
    { OnlineConnectActions.actionFor(it) },
) {

    override val id: ComponentId = ComponentId(route.key)

    override fun layout(frame: Frame): Layout {
        val constraints = frame.constraints
        // The status is written before measure runs, so a measure that reads the overlay sees this
        // frame's status.
        overlay.status = status()
        // The default measure ignores both world sizes and takes the geometry straight from the
        // overlay.
        val g = measure(constraints.worldWidth, constraints.worldHeight)
        // 제스처 영역은 패널 하나뿐이며, 패널이 없으면 비어 있다.
        val gesture = listOfNotNull(g.panel)
        return Layout(
            panel = g.panel,
            gestureRegions = gesture,
        )
    }

    override fun draw(frame: Frame, canvas: Canvas) {
        overlay.render(
            batch = canvas.batch,
            worldWidth = frame.constraints.worldWidth,
            worldHeight = frame.constraints.worldHeight,
            mouseX = frame.constraints.pointerX,
            mouseY = frame.constraints.pointerY,
            latencyMs = latencyMs(),
            snapshot = snapshot(),
        )
    }
}
