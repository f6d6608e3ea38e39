/*
 * Draws a modal setup card over a dimmed screen and turns pointer gestures on it into verdicts for
 * the route. Each render call lays out the panel, the rounds chips, the chicken-hands row with its
 * info button, and the Cancel / Start pair, then stores their world rects and draws them. The
 * pointer handlers hit-test against those stored rects. A press is classified once on down; a drag
 * either scrolls the body or marks the press as moved past the tap slop; on up, that
 * classification becomes a verdict. The scroll offset lives in the OverlayBodyScroll, and verdicts
 * report it while render takes it back as a parameter.
 */
package valtaren.zungjunggame.features.local

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.InfoButton
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs

/**
 * The new-game setup card: a fixed title, a scrolling body with the rounds choices and the
 * chicken-hands toggle (with its info button), and a fixed Start / Cancel footer. A choice
 * reports a new draft [GameConfig]; the card itself keeps no draft, the route state does.
 * Layout state from the last render drives hit tests, so input before the first render hits
 * nothing.
 */
class NewGameSetupOverlay : Disposable, GestureSurface<NewGameSetupVerdict> {

    /**
     * Scratch layout handed to every OverlayChrome.drawButton call from drawChoice and drawButton.
     */
    private val glyphs = GlyphLayout()
    /**
     * Owns the body viewport, its scroll and coasting; render's fitAndPlace sets the viewport that
     * contains, hitsContent and beginPointer test against.
     */
    private val body = OverlayBodyScroll()
    private val info = InfoButton()

    /**
     * World rects written by render or seedLayoutForTest; all stay null until one of them runs.
     */
    private var panel: Rect? = null
    private var rounds: List<NewGameSetupRoundGeometry> = emptyList()
    private var chickenToggle: Rect? = null
    private var chickenInfo: Rect? = null
    private var start: Rect? = null
    private var cancel: Rect? = null

    /** The draft drawn last; a choice edits this one. */
    private var config: GameConfig = GameConfig.DEFAULT

    /**
     * Set once in onPointerDown and read in onPointerUp; None after clearGesture, so an up with no
     * matching down falls to the else branch and yields an empty verdict.
     */
    private enum class PressTarget { None, Chrome, Body, Start, Cancel }
    private var pressTarget = PressTarget.None
    /**
     * NaN marks "no press", so onPointerDrag never sets dragged for a drag that did not start on
     * the card.
     */
    private var pressY = Float.NaN
    private var dragged = false

    private fun whitePixel(): Texture = WhitePixel.get()

    override fun scrollOffset(): Float = body.scrollY
    override fun scrollCoasting(): Boolean = body.isCoasting
    /**
     * Steps coasting scroll by deltaSec and returns the body's result.
     */
    fun advance(deltaSec: Float): Float = body.advance(deltaSec)

    /** Geometry of the last render; every rect is null (and rounds empty) before it. */
    fun measureGeometry(): NewGameSetupGeometry =
        NewGameSetupGeometry(panel, rounds, chickenToggle, chickenInfo, start, cancel)

    /** A press outside the card is declined, so the route's outside handling takes it. */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Stops any coasting and drops a stale gesture before this press is classified.
        body.cancel()
        clearGesture()
        // Before the first render panel is null, so the comparison fails and the press is
        // declined.
        if (panel?.contains(x, y) != true) return false
        pressY = y
        // Footer buttons are tested before the body. A body press counts only if beginPointer
        // accepts it; otherwise it becomes Chrome, which yields an empty verdict on up.
        pressTarget = when {
            start?.contains(x, y) == true -> PressTarget.Start
            cancel?.contains(x, y) == true -> PressTarget.Cancel
            body.contains(x, y) && body.beginPointer(x, y) -> PressTarget.Body
            else -> PressTarget.Chrome
        }
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): NewGameSetupVerdict? {
        if (pressTarget == PressTarget.Body) {
            // Body presses never set dragged; whether they scrolled is decided by body.endPointer
            // on up.
            return NewGameSetupVerdict(dragScrollOffset = body.dragTo(y))
        }
        // With a slop of 10, a press at y = 100 dragged to 108 is still a tap, but dragged to 111
        // it is not.
        if (!pressY.isNaN() && abs(y - pressY) > tapSlopPx()) dragged = true
        return null
    }

    /**
     * A body press that scrolled reports where it settled; a body tap picks the rounds choice,
     * toggles chicken hands or opens its info; Start and Cancel fire on an undragged tap.
     */
    override fun onPointerUp(x: Float, y: Float): NewGameSetupVerdict {
        // Read before clearGesture, which resets both.
        val target = pressTarget
        val tap = !dragged
        clearGesture()
        return when (target) {
            PressTarget.Body -> {
                if (body.endPointer()) NewGameSetupVerdict(settledScrollOffset = body.scrollY)
                else bodyTap(x, y)
            }
            PressTarget.Start -> if (tap) NewGameSetupVerdict(selectedId = "start") else NewGameSetupVerdict()
            PressTarget.Cancel -> if (tap) NewGameSetupVerdict(selectedId = "cancel") else NewGameSetupVerdict()
            else -> {
                // A Chrome press, or an up with no press, also stops any body scroll.
                body.cancel()
                NewGameSetupVerdict()
            }
        }
    }

    private fun bodyTap(x: Float, y: Float): NewGameSetupVerdict {
        // Points under the scrollbar gutter or off the body viewport pick nothing.
        if (x.isNaN() || y.isNaN() || !body.hitsContent(x, y)) return NewGameSetupVerdict()
        // A chip hit wins; the chips and the chicken row do not overlap in render's layout.
        rounds.firstOrNull { it.rect.contains(x, y) }?.let {
            // For example, a draft of 2 rounds and a tap on the last chip reports rounds = null,
            // the endless game.
            return NewGameSetupVerdict(draft = config.copy(rounds = it.roundsValue))
        }
        // The info button sits on the toggle row, so it is tested first.
        if (chickenInfo?.contains(x, y) == true) return NewGameSetupVerdict(selectedId = "chicken-info")
        if (chickenToggle?.contains(x, y) == true) {
            // Flips the config last passed to render, so every tap before the next render reports
            // the same flipped value.
            return NewGameSetupVerdict(draft = config.copy(allowChickenHands = !config.allowChickenHands))
        }
        return NewGameSetupVerdict()
    }

    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        // Scrolls the body wherever the wheel turns and always consumes the event.
        body.wheel(amountY)
        return true
    }

    override fun cancelGesture() {
        body.cancel()
        clearGesture()
    }

    private fun clearGesture() {
        pressTarget = PressTarget.None
        pressY = Float.NaN
        dragged = false
    }

    /**
     * Rebuilds all hit-test geometry on each call and keeps config as the draft that taps edit, so
     * input only works after a render.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        worldWidth: Float,
        worldHeight: Float,
        scrollOffset: Float,
        config: GameConfig,
        pointerX: Float = Float.NaN,
        pointerY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        this.config = config
        val px = whitePixel()
        val titleFont = Fonts.labelActive
        val font = Fonts.button

        val title = L10n.get("setup.title")
        val roundsLabel = L10n.get("setup.rounds")
        val chickenLabel = L10n.get("setup.chicken")
        val startLabel = L10n.get("setup.start")
        val cancelLabel = L10n.get("setup.cancel")
        val padX = Fonts.px(24f)
        val padY = Fonts.px(20f)
        val gap = Fonts.px(12f)
        // At least 48 scaled px, or taller when the button font needs it.
        val rowH = maxOf(Fonts.px(48f), font.lineHeight + Fonts.px(22f))
        val infoSide = InfoButton.defaultSide()

        val chipLabels = ROUND_CHOICES.map { roundsText(it) }
        // Widest chip label plus padding; it only sizes contentW, since the chips actually share
        // innerW equally.
        val chipW = chipLabels.maxOf { Fonts.textWidth(font, it) } + Fonts.px(28f)
        val btnW = maxOf(Fonts.px(120f), maxOf(Fonts.textWidth(font, startLabel), Fonts.textWidth(font, cancelLabel)) + Fonts.px(40f))
        // The widest of the card's lines sets the content width the panel tries to fit.
        val contentW = maxOf(
            Fonts.textWidth(titleFont, title),
            Fonts.textWidth(font, roundsLabel),
            chipW * ROUND_CHOICES.size + gap * (ROUND_CHOICES.size - 1),
            Fonts.textWidth(font, chickenLabel) + infoSide + Fonts.px(110f),
            btnW * 2f + gap,
        )
        val avail = OverlayViewport.available(worldWidth, worldHeight)
        // Portrait gets 92% of the width and landscape 60%, so a 1000-wide landscape world offers
        // 600 before OverlayViewport's limits.
        val maxW = OverlayViewport.maxPanelWidth((if (worldHeight > worldWidth) 0.92f else 0.6f) * worldWidth, avail, worldWidth, Fonts.px(24f))
        // At least 340 scaled px, but the cap maxW wins when the two conflict.
        val panelW = maxOf(Fonts.px(340f), contentW + padX * 2f).coerceAtMost(maxW)

        // Body, top down: rounds caption, the rounds chips, a gap, the chicken row.
        val captionH = font.lineHeight
        // Caption, gap, chip row, double gap, chicken row; this is the height the body scrolls
        // over.
        val bodyContentH = captionH + gap + rowH + gap * 2f + rowH
        val chromeH = padY + titleFont.lineHeight + gap + padY
        val footerH = rowH + gap
        // Title chrome and footer stay fixed; only bodyContentH scrolls, at the offset the route
        // passed in.
        val fit = body.fitAndPlace(avail, panelW, chromeH + footerH, bodyContentH, padY + footerH, scrollY = scrollOffset)
        val left = fit.left
        val bottom = fit.bottom
        val panelH = fit.cardH
        panel = Rect(left, bottom, panelW, panelH)

        val innerLeft = left + padX
        val innerW = body.contentWidth(panelW, padX * 2f, Fonts.px(24f))
        // World rects of the body content at the current scroll.
        // Fonts draw from the top of the caps, so the caption sits at the content top.
        val captionTop = body.contentTop
        // y walks down the body content from its top edge, which already reflects scrollOffset.
        var y = captionTop - captionH
        y -= gap
        // With innerW 400, a gap of 12 and four choices, each chip is (400 − 36) / 4 = 91 wide;
        // the floor keeps widths positive on a narrow card.
        val each = ((innerW - gap * (ROUND_CHOICES.size - 1)) / ROUND_CHOICES.size).coerceAtLeast(1f)
        rounds = ROUND_CHOICES.mapIndexed { i, value ->
            NewGameSetupRoundGeometry(Rect(innerLeft + i * (each + gap), y - rowH, each, rowH), value)
        }
        y -= rowH + gap * 2f
        val toggle = Rect(innerLeft, y - rowH, innerW, rowH)
        chickenToggle = toggle
        // Right-aligned 6 px inside the toggle and vertically centred; with rowH 48 and side 32,
        // its bottom sits 8 above the row's.
        info.layoutAt(toggle.right - Fonts.px(6f) - infoSide, toggle.bottom + (rowH - infoSide) * 0.5f, infoSide)
        // Copied from the laid-out button so that bodyTap tests the same square that is drawn.
        chickenInfo = Rect(info.leftX, info.bottomY, info.side, info.side)
        // Centres the two-button pair in the panel.
        val pairLeft = left + (panelW - (btnW * 2f + gap)) * 0.5f
        // Cancel on the left and Start on the right, both padY above the card's bottom edge.
        cancel = Rect(pairLeft, bottom + padY, btnW, rowH)
        start = Rect(pairLeft + btnW + gap, bottom + padY, btnW, rowH)

        // Dims the whole world behind the card.
        batch.setColor(0f, 0f, 0f, 0.45f)
        batch.draw(px, 0f, 0f, worldWidth, worldHeight)
        OverlayChrome.drawPanel(batch, px, left, bottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f))
        val titleW = Fonts.textWidth(titleFont, title)
        Fonts.drawText(batch, titleFont, title, left + (panelW - titleW) * 0.5f, bottom + panelH - padY, Color.WHITE)

        // Pointer mapped through the body, so hovering off the visible body highlights nothing.
        val hoverX = body.hoverX(pointerX)
        val hoverY = body.hoverY(pointerY)
        body.drawBody(batch, camera, px, pointerX, pointerY) {
            Fonts.drawText(batch, font, roundsLabel, innerLeft, captionTop, Color(0.85f, 0.82f, 0.72f, 1f))
            rounds.forEachIndexed { i, r ->
                drawChoice(batch, px, r.rect, chipLabels[i], r.roundsValue == config.rounds, r.rect.contains(hoverX, hoverY))
            }
            // The row shows no hover while the pointer is on its info button.
            drawChoice(batch, px, toggle, "", config.allowChickenHands, toggle.contains(hoverX, hoverY) && !info.contains(hoverX, hoverY))
            // Text draws down from the top of the caps, so adding half the cap height centres it
            // in the row.
            val baseline = toggle.bottom + rowH * 0.5f + font.capHeight * 0.5f
            Fonts.drawText(batch, font, chickenLabel, toggle.left + Fonts.px(14f), baseline, Color(0.96f, 0.94f, 0.88f, 1f))
            val state = L10n.get(if (config.allowChickenHands) "settings.on" else "settings.off")
            val stateW = Fonts.textWidth(font, state)
            // Right-aligned 12 px to the left of the info button.
            Fonts.drawText(batch, font, state, info.leftX - Fonts.px(12f) - stateW, baseline, Color(1f, 0.92f, 0.55f, 1f))
            info.render(batch, px, hoverX, hoverY)
        }
        // Both rects were assigned earlier in this call.
        drawButton(batch, px, cancel!!, cancelLabel, false, pointerX, pointerY)
        drawButton(batch, px, start!!, startLabel, true, pointerX, pointerY)
        // Resets the batch tint for whatever draws next.
        batch.setColor(Color.WHITE)
    }

    /**
     * A null choice shows the unlimited label instead of a number.
     */
    private fun roundsText(value: Int?): String = value?.toString() ?: L10n.get("setup.rounds_unlimited")

    private fun drawChoice(batch: SpriteBatch, px: Texture, r: Rect, label: String, selected: Boolean, hovered: Boolean) {
        val bg = when {
            selected && hovered -> Color(0.28f, 0.42f, 0.30f, 0.98f)
            selected -> Color(0.18f, 0.32f, 0.24f, 0.96f)
            hovered -> Color(0.16f, 0.28f, 0.21f, 0.96f)
            else -> Color(0.10f, 0.16f, 0.13f, 0.92f)
        }
        val rim = if (selected || hovered) Color(1f, 0.92f, 0.45f, 0.9f) else Color(0.75f, 0.85f, 0.70f, 0.40f)
        OverlayChrome.drawButton(
            batch, px, Fonts.button, glyphs, label, r.left, r.bottom, r.width, r.height, bg, rim,
            if (selected) Color(1f, 0.96f, 0.82f, 1f) else Color(0.96f, 0.94f, 0.88f, 1f),
        )
    }

    private fun drawButton(batch: SpriteBatch, px: Texture, r: Rect, label: String, positive: Boolean, pointerX: Float, pointerY: Float) {
        val hover = r.contains(pointerX, pointerY)
        val bg = when {
            hover && positive -> Color(0.22f, 0.38f, 0.28f, 0.96f)
            hover -> Color(0.32f, 0.22f, 0.18f, 0.98f)
            positive -> Color(0.14f, 0.30f, 0.20f, 0.94f)
            else -> Color(0.16f, 0.12f, 0.11f, 0.94f)
        }
        OverlayChrome.drawButton(
            batch, px, Fonts.button, glyphs, label, r.left, r.bottom, r.width, r.height, bg,
            if (hover) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f),
            if (hover) Color(1f, 0.96f, 0.82f, 1f) else Color(0.96f, 0.94f, 0.88f, 1f),
        )
    }

    /**
     * Test seam: seed the hit-testable geometry a render produces, without GL. The body viewport
     * spans [bodyRect] with content of [bodyContentH].
     */
    internal fun seedLayoutForTest(
        geometry: NewGameSetupGeometry,
        bodyRect: Rect,
        bodyContentH: Float,
        config: GameConfig,
    ) {
        panel = geometry.panel
        rounds = geometry.rounds
        chickenToggle = geometry.chickenToggle
        chickenInfo = geometry.chickenInfo
        start = geometry.start
        cancel = geometry.cancel
        this.config = config
        body.layout(bodyRect.left, bodyRect.bottom, bodyRect.width, bodyRect.height, bodyContentH, 0f)
        cancelGesture()
    }

    /**
     * Nothing to free; the texture comes from WhitePixel.get().
     */
    override fun dispose() = Unit

    /**
     * The order of ROUND_CHOICES is the chips' order from left to right.
     */
    private companion object {
        /** The rounds a local game offers; null plays without end. */
        val ROUND_CHOICES: List<Int?> = listOf(1, 2, GameConfig.DEFAULT_ROUNDS, null)
    }
}
