package valtaren.zungjunggame.features.auth

import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.AliasPolicy
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayTextField
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.overlayCommandPressed
import valtaren.zungjunggame.render.ui.overlayShiftPressed
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs

/**
 * Alias 입력 카드 (첫 로그인 / 닉네임 변경 공용): 제목, [OverlayTextField] 입력 칸, 오류·처리 중
 * 줄, 뒤로/확인 버튼. 입력은 [AliasPaintLimit] 을 거쳐 [AliasPolicy] 규칙 안에서만 바뀐다.
 * 버튼은 verdict 의 selectedId 로 "submit" / "back" 을 알린다 ([AliasCardActionIds]).
 */
class AliasCardOverlay : Disposable, GestureSurface<ModalVerdict> {

    private val input = OverlayTextField(maxLength = AliasPolicy.HOLD_LENGTH).apply {
        acceptEdit = AliasPaintLimit::allows
        promptTitle = { L10n.get("alias.edit_title") }
    }

    /** 편집 중인 alias. */
    val aliasText: String get() = input.text

    /** 처리 중에는 입력 칸과 확인 버튼이 잠긴다. */
    var busy: Boolean = false
        set(value) {
            field = value
            // 처리를 시작하면 이전 오류는 지운다.
            if (value) errorText = ""
        }

    private var errorText = ""

    private val glyphs = GlyphLayout()

    private fun whitePixel(): Texture = WhitePixel.get()

    // 마지막 렌더의 사각형; 첫 렌더 전에는 null.
    private var panel: Rect? = null
    private var submit: Rect? = null
    private var back: Rect? = null

    private enum class PressTarget { None, Field, Submit, Back, Panel }
    private var pressTarget = PressTarget.None
    private var pressY = Float.NaN
    private var dragged = false

    /** [seed] 로 채운 새 편집을 시작한다: 오류·처리 중을 지우고, 전부 선택한 채 입력 칸에 초점. */
    fun edit(seed: String) {
        errorText = ""
        busy = false
        // 저장된 이름이 지금 한도를 넘어도 그대로 보여 준다; 그 뒤 편집은 줄이는 쪽만 허용된다.
        input.setExact(seed)
        input.selectAll()
        input.focus()
        clearGesture()
    }

    /** 인라인 오류를 보이고 처리 중 상태를 푼다. */
    fun setError(message: String) {
        errorText = message
        busy = false
    }

    fun hasFocusedTextField(): Boolean = input.focused

    fun isSubmitKey(code: Int): Boolean = code == Input.Keys.ENTER || code == Input.Keys.NUMPAD_ENTER

    fun keyDown(code: Int): Boolean = input.keyDown(code, overlayCommandPressed(), overlayShiftPressed())

    fun keyTyped(ch: Char): Boolean = input.keyTyped(ch, overlayCommandPressed())

    fun measureGeometry(): AliasCardGeometry = AliasCardGeometry(
        panel = panel,
        submit = submit,
        back = back,
        field = if (input.width > 0f && input.height > 0f) Rect(input.left, input.bottom, input.width, input.height) else null,
    )

    override fun onPointerDown(x: Float, y: Float): Boolean {
        pressY = y
        dragged = false
        pressTarget = when {
            input.pointerDown(x, y, overlayShiftPressed()) -> PressTarget.Field
            submit?.contains(x, y) == true -> PressTarget.Submit
            back?.contains(x, y) == true -> PressTarget.Back
            panel?.contains(x, y) == true -> PressTarget.Panel
            else -> PressTarget.None
        }
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): ModalVerdict? {
        if (pressTarget == PressTarget.Field) {
            input.pointerDrag(x)
            return null
        }
        if (!pressY.isNaN() && abs(y - pressY) > tapSlopPx()) dragged = true
        return null
    }

    /**
     * 끌리지 않은 버튼 누름만 결과를 낸다; 처리 중에는 확인이 무시된다.
     */
    override fun onPointerUp(x: Float, y: Float): ModalVerdict {
        val target = pressTarget
        val moved = dragged
        if (target == PressTarget.Field) input.pointerUp()
        clearGesture()
        return when {
            moved -> ModalVerdict()
            target == PressTarget.Submit && !busy -> ModalVerdict(selectedId = "submit")
            target == PressTarget.Back -> ModalVerdict(selectedId = "back")
            else -> ModalVerdict()
        }
    }

    override fun cancelGesture() {
        if (pressTarget == PressTarget.Field) input.pointerUp()
        clearGesture()
    }

    private fun clearGesture() {
        pressTarget = PressTarget.None
        pressY = Float.NaN
        dragged = false
    }

    fun render(
        batch: SpriteBatch,
        worldW: Float,
        worldH: Float,
        pointerX: Float = Float.NaN,
        pointerY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        val px = whitePixel()
        val titleFont = Fonts.labelActive
        val bodyFont = Fonts.label
        val buttonFont = Fonts.button

        val padX = Fonts.px(28f)
        val padY = Fonts.px(22f)
        val gap = Fonts.px(14f)
        val fieldH = maxOf(Fonts.px(48f), bodyFont.lineHeight + Fonts.px(24f))
        val btnH = maxOf(Fonts.px(46f), buttonFont.lineHeight + Fonts.px(20f))
        val btnGap = Fonts.px(12f)

        val title = L10n.get("alias.edit_title")
        val submitLabel = L10n.get("alias.submit")
        val backLabel = L10n.get("alias.back")
        // 처리 중 문구가 오류보다 앞선다.
        val statusText = if (busy) L10n.get("alias.saving") else errorText

        val portrait = worldH > worldW
        val maxPanelW = ((if (portrait) 0.88f else 0.52f) * worldW).coerceAtMost(worldW - Fonts.px(24f))
        val btnW = maxOf(Fonts.px(110f), maxOf(Fonts.textWidth(buttonFont, submitLabel), Fonts.textWidth(buttonFont, backLabel)) + Fonts.px(40f))
        val pairW = btnW * 2f + btnGap
        var panelW = maxOf(Fonts.px(360f), maxOf(pairW, Fonts.textWidth(titleFont, title)) + padX * 2f).coerceAtMost(maxPanelW)
        val innerW = panelW - padX * 2f
        glyphs.setText(titleFont, title, Color.WHITE, innerW, Align.center, true)
        val titleH = glyphs.height
        var statusH = 0f
        if (statusText.isNotEmpty()) {
            glyphs.setText(bodyFont, statusText, Color.WHITE, innerW, Align.center, true)
            statusH = glyphs.height + gap
        }
        var panelH = padY * 2f + titleH + gap + fieldH + gap + statusH + btnH

        val avail = OverlayViewport.available(worldW, worldH)
        val size = OverlayViewport.clampSize(panelW, panelH, avail)
        panelW = size.first
        panelH = size.second
        val placed = OverlayViewport.placeCentered(panelW, panelH, avail)
        val left = placed.first
        val bottom = placed.second
        panel = Rect(left, bottom, panelW, panelH)

        val contentLeft = left + padX
        val contentW = panelW - padX * 2f
        val titleTop = bottom + panelH - padY
        val fieldBottom = titleTop - titleH - gap - fieldH
        input.layout(contentLeft, fieldBottom, contentW, fieldH)
        input.enabled = !busy
        val pairLeft = left + (panelW - pairW) * 0.5f
        val btnBottom = bottom + padY
        back = Rect(pairLeft, btnBottom, btnW, btnH)
        submit = Rect(pairLeft + btnW + btnGap, btnBottom, btnW, btnH)

        batch.setColor(0f, 0f, 0f, 0.55f)
        batch.draw(px, 0f, 0f, worldW, worldH)
        OverlayChrome.drawPanel(batch, px, left, bottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f))

        titleFont.draw(batch, title, contentLeft, titleTop, contentW, Align.center, true)
        input.render(batch, px, bodyFont, pointerX, pointerY)
        if (input.text.isEmpty() && !input.isCaretVisible()) {
            // 빈 칸에는 안내 문구를 흐리게 보인다.
            val hint = L10n.get("alias.field")
            Fonts.drawText(
                batch, bodyFont, hint, contentLeft + Fonts.px(12f),
                fieldBottom + fieldH * 0.5f + Fonts.textHeight(bodyFont, hint) * 0.5f, Color(0.6f, 0.62f, 0.56f, 1f),
            )
        }
        if (statusText.isNotEmpty()) {
            bodyFont.color = if (busy) Color(0.85f, 0.82f, 0.72f, 1f) else Color(0.95f, 0.35f, 0.30f, 1f)
            bodyFont.draw(batch, statusText, contentLeft, fieldBottom - gap, contentW, Align.center, true)
            bodyFont.color = Color.WHITE
        }

        drawButton(batch, px, backLabel, back!!, pointerX, pointerY, positive = false, enabled = true)
        drawButton(batch, px, submitLabel, submit!!, pointerX, pointerY, positive = true, enabled = !busy)
        batch.setColor(Color.WHITE)
    }

    private fun drawButton(
        batch: SpriteBatch,
        px: Texture,
        label: String,
        r: Rect,
        pointerX: Float,
        pointerY: Float,
        positive: Boolean,
        enabled: Boolean,
    ) {
        // NaN 포인터는 강조하지 않는다; 잠긴 버튼도 강조하지 않는다.
        val hover = enabled && !pointerX.isNaN() && !pointerY.isNaN() && r.contains(pointerX, pointerY)
        val fill = when {
            !enabled -> Color(0.12f, 0.15f, 0.14f, 0.7f)
            hover && positive -> Color(0.22f, 0.38f, 0.28f, 0.96f)
            hover -> Color(0.32f, 0.22f, 0.18f, 0.98f)
            positive -> Color(0.10f, 0.16f, 0.13f, 0.92f)
            else -> Color(0.16f, 0.12f, 0.11f, 0.94f)
        }
        val rim = if (hover) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f)
        val ink = when {
            !enabled -> Color.GRAY
            hover -> Color(1f, 0.96f, 0.82f, 1f)
            else -> Color(0.96f, 0.94f, 0.88f, 1f)
        }
        OverlayChrome.drawButton(batch, px, Fonts.button, glyphs, label, r.left, r.bottom, r.width, r.height, fill, rim, ink)
    }

    override fun dispose() {
        input.blur()
    }
}
