package valtaren.zungjunggame.features.online

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.online.LatencyLabel
import valtaren.zungjunggame.render.online.PopulationLabel
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.online.ConnectionFailure
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs

/**
 * 온라인 테이블 연결 카드: 연결 중·재연결 중·실패 상태를 한 줄 문구와 버튼으로 보여 준다.
 * 버튼 배치와 히트 사각형은 [render] 가 매 프레임 다시 세우며, [measureGeometry] 는 마지막
 * 렌더의 사각형을 돌려준다.
 */
class OnlineConnectOverlay : Disposable, GestureSurface<OnlineConnectOverlay.PointerResult> {

    /** 카드가 보여 주는 연결 단계. 단계마다 문구와 버튼 묶음이 정해진다. */
    enum class Status {
        /** 첫 연결 중 (테이블 화면을 아직 받지 못함). */
        Connecting,

        /** 끊긴 뒤 자동 재연결 중. */
        Reconnecting,

        /** 자동 재시도를 멈춤: 서버에 닿지 않는다. 다시 시도 또는 취소. */
        Unreachable,

        /** 세션이 인증에서 거절됨: 다시 로그인 또는 취소. */
        SessionExpired,

        /** 테이블이 더 이상 없음: 홈으로. */
        TableUnavailable,
    }

    /**
     * Panel and Outside carry no action; they only tell the caller whether a press landed on the
     * card.
     */
    enum class PointerResult { Retry, Cancel, SignIn, ReturnHome, Panel, Outside }

    /** 다음 [render] 에 쓰일 단계. */
    var status: Status = Status.Connecting

    private val glyphs = GlyphLayout()

    private fun whitePixel(): Texture = WhitePixel.get()

    // 마지막 렌더의 패널과 버튼; 첫 렌더 전에는 비어 있어 어떤 누름도 버튼에 닿지 않는다.
    private var panel: Rect? = null
    private var buttons: List<OnlineConnectButtonGeometry> = emptyList()

    private var pressTarget = PointerResult.Outside
    private var pressY = Float.NaN
    private var dragged = false

    /** 마지막 렌더의 패널과 버튼 사각형. */
    fun measureGeometry(): OnlineConnectGeometry = OnlineConnectGeometry(panel, buttons)

    /**
     * 모달이므로 모든 누름을 소비한다. 버튼이 패널보다 먼저 검사된다.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Buttons are tested before the panel because they lie inside it. The last match is the
        // button drawn last, so it is the one on top.
        pressTarget = buttons.lastOrNull { it.rect.contains(x, y) }?.action
            ?: if (panel?.contains(x, y) == true) PointerResult.Panel else PointerResult.Outside
        pressY = y
        dragged = false
        return true
    }

    // 탭 허용치를 넘는 세로 이동은 누름을 끌기로 바꾸어, 놓을 때 버튼이 눌리지 않는다.
    override fun onPointerDrag(x: Float, y: Float): PointerResult? {
        // NaN means no press is in progress (before any press or after clearGesture), so stray
        // drag events change nothing.
        if (pressY.isNaN()) return null
        // Only vertical travel counts here, so a sideways slide inside a button still releases as
        // a tap.
        if (abs(y - pressY) > tapSlopPx()) dragged = true
        return null
    }

    /**
     * 누름이 시작된 대상을 돌려준다; 끌린 버튼 누름은 [PointerResult.Panel] 이 된다.
     */
    override fun onPointerUp(x: Float, y: Float): PointerResult {
        val target = pressTarget
        // A dragged press never fires a button. It reports Panel if it began on the card and
        // Outside if it began off it.
        val result = when {
            !dragged -> target
            target == PointerResult.Outside -> PointerResult.Outside
            else -> PointerResult.Panel
        }
        // State is reset before returning so the next press starts fresh and later drags hit the
        // NaN guard.
        clearGesture()
        return result
    }

    override fun cancelGesture() {
        clearGesture()
    }

    private fun clearGesture() {
        pressTarget = PointerResult.Outside
        pressY = Float.NaN
        dragged = false
    }

    /** 단계의 안내 문구 키. */
    private fun messageKey(status: Status): String = when (status) {
        Status.Connecting -> "online.connect.connecting"
        Status.Reconnecting -> "online.connect.reconnecting"
        Status.Unreachable -> "online.connect.unreachable"
        Status.SessionExpired -> "online.connect.session_expired"
        Status.TableUnavailable -> "online.connect.table_unavailable"
    }

    /** 단계의 버튼, 왼쪽부터. 첫 버튼이 주 동작이다. */
    private fun actionsFor(status: Status): List<PointerResult> = when (status) {
        Status.Connecting, Status.Reconnecting -> listOf(PointerResult.Cancel)
        Status.Unreachable -> listOf(PointerResult.Retry, PointerResult.Cancel)
        Status.SessionExpired -> listOf(PointerResult.SignIn, PointerResult.Cancel)
        Status.TableUnavailable -> listOf(PointerResult.ReturnHome)
    }

    private fun labelFor(action: PointerResult): String = when (action) {
        PointerResult.Retry -> L10n.get("online.connect.retry")
        PointerResult.Cancel -> L10n.get("online.connect.cancel")
        PointerResult.SignIn -> L10n.get("online.connect.sign_in")
        PointerResult.ReturnHome -> L10n.get("hand.back_home")
        // Panel and Outside never come from actionsFor, so they get no label.
        PointerResult.Panel, PointerResult.Outside -> ""
    }

    fun render(
        batch: SpriteBatch,
        worldWidth: Float,
        worldHeight: Float,
        mouseX: Float = Float.NaN,
        mouseY: Float = Float.NaN,
        latencyMs: Int? = null,
        snapshot: PresenceSnapshot? = null,
    ) {
        Fonts.ensureCreated()
        val px = whitePixel()
        val titleFont = Fonts.labelActive
        val bodyFont = Fonts.label
        val metaFont = Fonts.small
        val buttonFont = Fonts.button

        val padX = Fonts.px(28f)
        val padY = Fonts.px(20f)
        val gap = Fonts.px(12f)
        // Buttons are at least 48 scaled px tall, and taller when the button font's line height
        // plus 22 px needs more.
        val btnH = maxOf(Fonts.px(48f), buttonFont.lineHeight + Fonts.px(22f))
        val btnGap = Fonts.px(12f)

        val title = L10n.get("online.connect.title")
        val message = L10n.get(messageKey(status))
        // 지연과 현황 줄은 값이 있을 때만 한 줄로 붙는다.
        val meta = listOfNotNull(latencyMs?.let { LatencyLabel.text(it) }, PopulationLabel.text(snapshot))
        val actions = actionsFor(status)
        val labels = actions.map(::labelFor)

        val portrait = worldHeight > worldWidth
        // For example, a portrait world 1000 wide gives 880. The worldWidth minus 24 px cap keeps
        // a margin on very narrow screens.
        val maxPanelW = ((if (portrait) 0.88f else 0.52f) * worldWidth).coerceAtMost(worldWidth - Fonts.px(24f))
        val btnW = maxOf(Fonts.px(120f), (labels.maxOfOrNull { Fonts.textWidth(buttonFont, it) } ?: 0f) + Fonts.px(40f))
        // For example, two 150-wide buttons with a 12 gap give 312. The floor at zero keeps an
        // empty row at 0 instead of minus one gap.
        val rowW = btnW * actions.size + btnGap * (actions.size - 1).coerceAtLeast(0)
        var contentW = maxOf(rowW, Fonts.textWidth(titleFont, title))
        // This first pass wraps at the widest allowed text width to find the message's natural
        // width. The final height is measured again below at textW.
        glyphs.setText(bodyFont, message, Color.WHITE, maxPanelW - padX * 2f, Align.center, true)
        contentW = maxOf(contentW, glyphs.width)
        for (line in meta) contentW = maxOf(contentW, Fonts.textWidth(metaFont, line))
        // The 320 px minimum is applied before the maxPanelW cap, so the cap wins on small
        // screens.
        var panelW = maxOf(Fonts.px(320f), contentW + padX * 2f).coerceAtMost(maxPanelW)
        val textW = panelW - padX * 2f

        glyphs.setText(titleFont, title, Color.WHITE, textW, Align.center, true)
        val titleH = glyphs.height
        glyphs.setText(bodyFont, message, Color.WHITE, textW, Align.center, true)
        val messageH = glyphs.height
        // The extra gap is added only when there is at least one meta line.
        val metaH = if (meta.isEmpty()) 0f else meta.size * metaFont.lineHeight + gap
        var panelH = padY * 2f + titleH + gap + messageH + metaH + gap + btnH

        val avail = OverlayViewport.available(worldWidth, worldHeight)
        // The panel and button rects use the clamped size, so hit tests match what is drawn.
        val size = OverlayViewport.clampSize(panelW, panelH, avail)
        panelW = size.first
        panelH = size.second
        val placed = OverlayViewport.placeCentered(panelW, panelH, avail)
        val left = placed.first
        val bottom = placed.second
        panel = Rect(left, bottom, panelW, panelH)
        // 버튼 줄은 패널 아래에서 가운데 정렬된다.
        val rowLeft = left + (panelW - rowW) * 0.5f
        val btnBottom = bottom + padY
        buttons = actions.mapIndexed { i, action ->
            OnlineConnectButtonGeometry(Rect(rowLeft + i * (btnW + btnGap), btnBottom, btnW, btnH), action)
        }

        // 화면 전체를 어둡게 덮은 뒤 패널.
        batch.setColor(0f, 0f, 0f, 0.55f)
        batch.draw(px, 0f, 0f, worldWidth, worldHeight)
        OverlayChrome.drawPanel(batch, px, left, bottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f))

        val textLeft = left + padX
        // y is a text top, the way BitmapFont.draw places text.
        var y = bottom + panelH - padY
        titleFont.draw(batch, title, textLeft, y, textW, Align.center, true)
        y -= titleH + gap
        bodyFont.color = Color(0.85f, 0.82f, 0.72f, 1f)
        bodyFont.draw(batch, message, textLeft, y, textW, Align.center, true)
        // The body font is shared, so its colour goes back to white after the tinted message.
        bodyFont.color = Color.WHITE
        y -= messageH + gap
        for (line in meta) {
            // 지연 줄은 LatencyLabel 의 색 띠를, 현황 줄은 중립색을 쓴다.
            val color = if (latencyMs != null && line == meta.first()) LatencyLabel.color(latencyMs) else PopulationLabel.defaultColor
            glyphs.setText(metaFont, line)
            Fonts.drawText(batch, metaFont, line, textLeft + (textW - glyphs.width) * 0.5f, y, color)
            y -= metaFont.lineHeight
        }

        for ((i, b) in buttons.withIndex()) {
            val r = b.rect
            // NaN 포인터(터치 후 손을 뗀 상태)는 어느 버튼도 강조하지 않는다.
            val hover = !mouseX.isNaN() && !mouseY.isNaN() && r.contains(mouseX, mouseY)
            // A lone Cancel (connecting or reconnecting) is never styled as the primary action.
            val primary = i == 0 && b.action != PointerResult.Cancel
            val fill = when {
                hover && primary -> Color(0.22f, 0.38f, 0.28f, 0.96f)
                hover -> Color(0.32f, 0.22f, 0.18f, 0.98f)
                primary -> Color(0.10f, 0.16f, 0.13f, 0.92f)
                else -> Color(0.16f, 0.12f, 0.11f, 0.94f)
            }
            val rim = if (hover) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f)
            OverlayChrome.drawButton(
                batch, px, buttonFont, glyphs, labels[i], r.left, r.bottom, r.width, r.height, fill, rim,
                if (hover) Color(1f, 0.96f, 0.82f, 1f) else Color(0.96f, 0.94f, 0.88f, 1f),
            )
        }
        // Resets the tint left by the dim layer so later batch draws are not darkened.
        batch.setColor(Color.WHITE)
    }

    override fun dispose() = Unit

    companion object {
        /**
         * 호스트의 연결 상태와 실패 원인을 카드 단계로 옮긴다. 호스트가 아직 없거나(null) 연결이
         * 진행·완료 중이면 [Status.Connecting], 끊겨 자동 재시도 중이면 [Status.Reconnecting],
         * 재시도가 멈췄으면 실패 원인별 단계다 (원인이 없으면 [Status.Unreachable]).
         */
        fun statusFor(status: ConnectionStatus?, failure: ConnectionFailure?): Status = when (status) {
            ConnectionStatus.ReconnectRequired -> when (failure) {
                ConnectionFailure.Authentication -> Status.SessionExpired
                ConnectionFailure.TableUnavailable -> Status.TableUnavailable
                ConnectionFailure.Unreachable, null -> Status.Unreachable
            }
            ConnectionStatus.Reconnecting, ConnectionStatus.Disconnected -> Status.Reconnecting
            // Local maps to Connecting like a missing host, so the card never shows an error for
            // it.
            ConnectionStatus.Local, ConnectionStatus.Connecting, ConnectionStatus.Connected, null -> Status.Connecting
        }
    }
}
