package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.TextFieldHost
import valtaren.zungjunggame.ui.stack.Route

/**
 * Alias 모달 카드 component.
 *
 * - gesture 는 [AliasCardOverlay] 가 받고, 그 verdict 를 [AliasCardActionIds.actionFor] 로 action 에 매핑.
 * - [textFieldFocused] 는 [AliasCardOverlay.hasFocusedTextField] 에 위임.
 * - [onKeyDown] 은 submit 키면 submit action 을 emit, 그 외는 [AliasCardOverlay.keyDown] 에 위임.
 * - [layout] 은 [measure] 결과의 panel 을 panel 겸 gesture region 으로 노출.
 * - [draw] 는 [AliasCardOverlay.render] 에 위임.
 * - [id] 는 route key 를 그대로 [ComponentId] 로 쓴다.
 */
class AliasCardComponent(
    route: Route,
    private val overlay: AliasCardOverlay = AliasCardOverlay(),
    private val measure: (worldW: Float, worldH: Float) -> AliasCardGeometry = { _, _ -> overlay.measureGeometry() },
) : GestureBridge<ModalVerdict>(
    surface = { overlay },
    actionFor = AliasCardActionIds::actionFor,
), Component, TextFieldHost {

    // The component id equals the route key, so two routes (first login and name change) never
    // collide even though they build the same component.
    override val id: ComponentId = ComponentId(route.key.value)

    // This is read on every access rather than cached, so focus changes inside the overlay show up
    // at once.
    override val textFieldFocused: Boolean get() = overlay.hasFocusedTextField()

    override fun onKeyDown(keycode: Int, frame: Frame): Boolean {
        // submit 키는 카드의 submit 버튼과 같은 action 을 낸다.
        if (overlay.isSubmitKey(keycode)) {
            // This is emitted directly instead of going through the gesture verdict, so the submit
            // key and the submit button reach the same Intent.
            frame.emit(ComponentAction(AliasCardActionIds.SUBMIT))
            // Returning true consumes the key, so the overlay never sees the submit key as typed
            // input.
            return true
        }
        // 그 외는 overlay.keyDown 위임.
        return overlay.keyDown(keycode)
    }

    override fun onKeyTyped(character: Char): Boolean = overlay.keyTyped(character)

    override fun layout(frame: Frame): Layout {
        // 카드 panel 전체를 gesture region 으로 쓴다 (panel 이 없으면 region 없음).
        val constraints = frame.constraints
        // The default measure ignores the world size and asks the overlay, so geometry reflects
        // the overlay's own last layout.
        val geom = measure(constraints.worldWidth, constraints.worldHeight)
        val panelNet = geom.panel
        // A null panel gives an empty region list, so the card then receives no gestures at all.
        return Layout(
            panel = panelNet,
            gestureRegions = listOfNotNull(panelNet),
        )
    }

    override fun draw(
        frame: Frame,
        canvas: Canvas,
    ) {
        // 카드 그리기는 overlay 에 위임 — pointer 좌표는 hover 표시용.
        val constraints = frame.constraints
        overlay.render(
            batch = canvas.batch,
            worldW = constraints.worldWidth,
            worldH = constraints.worldHeight,
            pointerX = constraints.pointerX,
            pointerY = constraints.pointerY,
        )
    }
}
