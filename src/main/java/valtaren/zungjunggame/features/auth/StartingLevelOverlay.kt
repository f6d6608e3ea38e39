package valtaren.zungjunggame.features.auth

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.render.ui.UiPlate
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs
import kotlin.math.max

/**
 * Static (non-scrolling) starting-level picker with three tier buttons.
 * Layout geometry and press dispatch are pure so tests stay headless;
 * [render] is GL.
 */
class StartingLevelOverlay : Disposable, GestureSurface<StartingLevelOverlay.PointerResult> {

    enum class PointerResult { Novice, Amateur, Strong, None }

    // Laid out on `render`.
    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f

    // Set by `setError`, cleared by `reset`.
    var errorText: String = ""
        private set

    // While true the buttons are disabled and the setting label is shown.
    var busy: Boolean = false

    private val hits = ArrayList<Hit>(3)
    private val glyphLayout = GlyphLayout()

    private data class Hit(val kind: HitKind, val left: Float, val bottom: Float, val w: Float, val h: Float) {
        fun contains(px: Float, py: Float): Boolean =
            px >= left && px <= left + w && py >= bottom && py <= bottom + h
    }

    private enum class HitKind { Novice, Amateur, Strong }

    private fun whitePixel(): Texture = WhitePixel.get()

    /** Clear error + busy before showing the overlay. */
    fun reset() {
        errorText = ""
        // Dropping busy here re-enables the buttons; a press released while busy returns None, not
        // a tier.
        busy = false
        hits.clear()
        // Any press in flight is discarded so a release after reset cannot fire a tier chosen
        // before it.
        clearGesture()
    }

    /** Show an inline error message and leave the busy state. */
    fun setError(message: String) {
        errorText = message
        busy = false
    }

    /**
     * Pure geometry for headless tests — panel + the three button rects. Empty
     * before [render] lays it out.
     */
    fun measureGeometry(): StartingLevelGeometry =
        StartingLevelGeometry(
            panel = if (panelW > 0f && panelH > 0f) Rect(panelLeft, panelBottom, panelW, panelH) else null,
            novice = rectFor(HitKind.Novice),
            amateur = rectFor(HitKind.Amateur),
            strong = rectFor(HitKind.Strong),
        )

    private fun rectFor(kind: HitKind): Rect? =
        hits.lastOrNull { it.kind == kind }?.let { Rect(it.left, it.bottom, it.w, it.h) }

    // ── Taps — the button under the press fires on release unless dragged ──
    private var pressTarget: HitKind? = null
    private var pressY = Float.NaN
    private var dragged = false

    /** Begin a press: remember which button (if any) is under the finger and where. */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Hit rects are rebuilt each render, so the button is fixed at press time; sliding onto
        // another button and releasing still fires the first one, unless the move passed the tap
        // slop.
        pressTarget = hits.lastOrNull { it.contains(x, y) }?.kind
        pressY = y
        dragged = false
        return true
    }

    /** Track drag distance to distinguish tap from accidental movement. */
    override fun onPointerDrag(x: Float, y: Float): PointerResult? {
        // NaN means no press is in progress (cleared or never started), so drags without a
        // matching down are ignored.
        if (pressY.isNaN()) return null
        // Only vertical movement counts; a pure sideways slide of any length still releases as a
        // tap.
        if (abs(y - pressY) > tapSlopPx()) dragged = true
        return null
    }

    /**
     * Release a press: fires the pressed button only when there was no drag and
     * not busy. Returns selected tier or [PointerResult.None] when nothing should
     * happen.
     */
    override fun onPointerUp(x: Float, y: Float): PointerResult {
        val startedOn = pressTarget
        val moved = dragged
        // State is cleared before the busy check so a press released while busy is consumed and
        // cannot fire later.
        clearGesture()
        // Checked at release rather than at press, so a press that began before busy was set still
        // yields None.
        if (busy) return PointerResult.None
        return if (startedOn != null && !moved) {
            when (startedOn) {
                HitKind.Novice -> PointerResult.Novice
                HitKind.Amateur -> PointerResult.Amateur
                HitKind.Strong -> PointerResult.Strong
            }
        } else {
            PointerResult.None
        }
    }

    override fun cancelGesture() { clearGesture() }

    private fun clearGesture() {
        pressTarget = null
        pressY = Float.NaN
        dragged = false
    }

    /** GL; draws a world-space modal over [screenW]×[screenH]. */
    fun render(
        batch: SpriteBatch,
        screenW: Float,
        screenH: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        hits.clear()

        val px = whitePixel()
        val titleFont = Fonts.labelActive
        val bodyFont = Fonts.label
        val buttonFont = Fonts.button

        // Localized texts.
        val title = L10n.get("starting_level.title")
        val body = L10n.get("starting_level.body")
        val noviceLabel = L10n.get("starting_level.novice")
        val amateurLabel = L10n.get("starting_level.amateur")
        val strongLabel = L10n.get("starting_level.strong")
        val settingLabel = L10n.get("starting_level.setting")

        // Density-scaled metrics.
        val padX = Fonts.px(28f)
        val padY = Fonts.px(22f)
        val titleGap = Fonts.px(12f)
        val bodyGap = Fonts.px(18f)
        val btnH = max(Fonts.px(46f), buttonFont.lineHeight + Fonts.px(20f))
        val btnGap = Fonts.px(10f)
        val errorGap = Fonts.px(12f)

        // Width from the widest content line, clamped to the screen.
        val portrait = screenH > screenW
        val maxPanelW = ((if (portrait) 0.88f else 0.52f) * screenW).coerceAtMost(screenW - Fonts.px(24f))
        var contentW = 0f
        // Each text wraps at the widest the panel may be, so contentW never exceeds maxPanelW - 2
        // * padX from title or body.
        for (line in arrayOf(title)) {
            glyphLayout.setText(titleFont, line, Color.WHITE, maxPanelW - padX * 2f, Align.center, true)
            contentW = max(contentW, glyphLayout.width)
        }
        for (line in arrayOf(body)) {
            glyphLayout.setText(bodyFont, line, Color.WHITE, maxPanelW - padX * 2f, Align.center, true)
            contentW = max(contentW, glyphLayout.width)
        }
        // Labels are measured unwrapped, so one long label can push the panel to maxPanelW; the
        // clamp on the next line keeps it there. Empty errorText is skipped.
        for (label in arrayOf(noviceLabel, amateurLabel, strongLabel, errorText, settingLabel)) {
            if (label.isNotEmpty()) {
                glyphLayout.setText(buttonFont, label)
                contentW = max(contentW, glyphLayout.width)
            }
        }
        // Floor of 320 scaled px, then capped by maxPanelW, so on narrow screens the cap wins over
        // the floor.
        panelW = max(Fonts.px(320f), contentW + padX * 2f).coerceAtMost(maxPanelW)

        // Panel height from content wrapped at panelW, then fit to the real viewport.
        glyphLayout.setText(titleFont, title, Color.WHITE, panelW - padX * 2f, Align.center, true)
        val titleH = glyphLayout.height
        glyphLayout.setText(bodyFont, body, Color.WHITE, panelW - padX * 2f, Align.center, true)
        val bodyH = glyphLayout.height
        // Busy outranks an error: the setting label is shown even if errorText is still set.
        val statusText = when {
            busy -> settingLabel
            errorText.isNotEmpty() -> errorText
            else -> ""
        }
        var errorH = 0f
        if (statusText.isNotEmpty()) {
            glyphLayout.setText(bodyFont, statusText, Color.WHITE, panelW - padX * 2f, Align.center, true)
            errorH = glyphLayout.height + errorGap
        }
        // E.g. padY 22, title 30, gap 12, body 40, gap 18, btnH 46 and btnGap 10 with no status
        // give 44 + 30 + 12 + 40 + 18 + 138 + 20 = 302.
        panelH = padY * 2f + titleH + titleGap + bodyH + bodyGap + 3f * btnH + btnGap * 2f + errorH
        // Inset + keep the panel centered on the real viewport (panelW/H may shrink).
        val avail = OverlayViewport.available(screenW, screenH)
        // The clamp can shrink panelW/panelH below the content height, so content near the bottom
        // may overflow the panel; placement must use the clamped size.
        val clamped = OverlayViewport.clampSize(panelW, panelH, avail)
        panelW = clamped.first
        panelH = clamped.second
        val placed = OverlayViewport.placeCentered(panelW, panelH, avail)
        panelLeft = placed.first
        panelBottom = placed.second

        // Dim the whole screen, then the shared chrome panel.
        batch.setColor(0f, 0f, 0f, 0.45f)
        batch.draw(px, 0f, 0f, screenW, screenH)
        OverlayChrome.drawPanel(
            batch, px, panelLeft, panelBottom, panelW, panelH,
            Color(0.06f, 0.1f, 0.09f, 0.97f),
        )

        // ── Title ──
        val contentLeft = panelLeft + padX
        val contentWInner = panelW - padX * 2f
        val titleTopY = panelBottom + panelH - padY
        titleFont.draw(batch, title, contentLeft, titleTopY, contentWInner, Align.center, true)

        val bodyTopY = titleTopY - titleH - titleGap
        bodyFont.setColor(Color(0.85f, 0.82f, 0.72f, 1f))
        bodyFont.draw(batch, body, contentLeft, bodyTopY, contentWInner, Align.center, true)
        bodyFont.setColor(Color.WHITE)

        // ── Three vertical tier buttons (Novice / Amateur / Strong) ──
        var btnTopY = bodyTopY - bodyH - bodyGap
        data class BtnSpec(val kind: HitKind, val label: String, val color: Color)
        val btnSpecs = listOf(
            BtnSpec(HitKind.Novice, noviceLabel, Color(0.25f, 0.55f, 0.35f, 0.95f)),
            BtnSpec(HitKind.Amateur, amateurLabel, Color(0.20f, 0.40f, 0.60f, 0.95f)),
            BtnSpec(HitKind.Strong, strongLabel, Color(0.60f, 0.30f, 0.20f, 0.95f)),
        )
        for (spec in btnSpecs) {
            val btnBottomY = btnTopY - btnH
            /**
             * Hit rects match the drawn buttons exactly; onPointerDown and measureGeometry read
             * them, so both see the last rendered layout.
             */
            hits.add(Hit(spec.kind, contentLeft, btnBottomY, contentWInner, btnH))

            /**
             * The NaN pointer defaults fail every comparison in contains, so no button shows as
             * hovered when no pointer is given.
             */
            val btnHovered = !busy && Hit(spec.kind, contentLeft, btnBottomY, contentWInner, btnH)
                .contains(pointerWorldX, pointerWorldY)
            if (busy) {
                batch.setColor(0.12f, 0.15f, 0.14f, 0.7f)
            } else if (btnHovered) {
                // A channel scaled by 1.25 can go above 1; the tint is meant to lighten.
                batch.setColor(spec.color.r * 1.25f, spec.color.g * 1.25f, spec.color.b * 1.25f, 0.95f)
            } else {
                batch.setColor(spec.color.r * 0.85f, spec.color.g * 0.85f, spec.color.b * 0.85f, 0.9f)
            }
            batch.draw(px, contentLeft, btnBottomY, contentWInner, btnH)
            val btnBorder = max(1f, Fonts.px(1.5f))
            UiPlate.drawFrame(
                batch, px, contentLeft, btnBottomY, contentWInner, btnH,
                0.93f, 0.90f, 0.80f, if (btnHovered && !busy) 0.85f else 0.40f, btnBorder,
            )
            buttonFont.setColor(if (busy) Color.GRAY else Color.WHITE)
            /**
             * Draw y is the text top, so adding half of btnH + capHeight puts the cap-height
             * glyphs centered vertically in the button.
             */
            val textY = btnBottomY + (btnH + buttonFont.capHeight) / 2f
            buttonFont.draw(batch, spec.label, contentLeft, textY, contentWInner, Align.center, false)
            btnTopY -= btnH + btnGap
        }

        // ── Optional status/error (shown under the buttons) ──
        if (statusText.isNotEmpty()) {
            // After the loop btnTopY sits one btnGap below the last button; adding it back and
            // subtracting errorGap puts the status errorGap below the last button, matching the
            // errorH reserved in panelH.
            val statusTopY = btnTopY + btnGap - errorGap
            bodyFont.setColor(
                if (busy) Color(0.85f, 0.82f, 0.72f, 1f)
                else Color(0.95f, 0.35f, 0.30f, 1f),
            )
            bodyFont.draw(batch, statusText, contentLeft, statusTopY, contentWInner, Align.center, true)
            bodyFont.setColor(Color.WHITE)
        }
        // Reset tint so later batch draws are not colored by the last button.
        batch.setColor(Color.WHITE)
    }

    /** Test seam: seed deterministic geometry without rendering. */
    internal fun seedLayoutForTest(
        panel: Rect,
        novice: Rect,
        amateur: Rect,
        strong: Rect,
        busy: Boolean = false,
    ) {
        this.busy = busy
        panelLeft = panel.left
        panelBottom = panel.bottom
        panelW = panel.width
        panelH = panel.height
        hits.clear()
        hits.add(Hit(HitKind.Novice, novice.left, novice.bottom, novice.width, novice.height))
        hits.add(Hit(HitKind.Amateur, amateur.left, amateur.bottom, amateur.width, amateur.height))
        hits.add(Hit(HitKind.Strong, strong.left, strong.bottom, strong.width, strong.height))
        // A test seed drops any press in flight, so pointer calls start from a clean gesture.
        clearGesture()
    }

    override fun dispose() {
        // Nothing to release.
    }
}
