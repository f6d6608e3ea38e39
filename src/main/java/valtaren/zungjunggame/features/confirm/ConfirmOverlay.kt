package valtaren.zungjunggame.features.confirm

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs

/**
 * A small, game-agnostic Yes/No confirmation overlay — the destructive modal.
 * The host game sets the question via [setQuestion], decides what "yes" does,
 * and calls [render] / [containsPanel] / [onPointerDown].
 */
class ConfirmOverlay : Disposable, GestureSurface<ConfirmOverlay.PointerResult> {

    private val glyphs = GlyphLayout()

    private var titleKey: String = ""
    /**
     * An empty key yields an empty title without consulting L10n, so the overlay can render before
     * any question is set.
     */
    val title: String get() = if (titleKey.isEmpty()) "" else L10n.get(titleKey)

    /** Ask a new question; the panel sizes itself to the text. */
    fun setQuestion(titleKey: String) {
        // Only the key is stored; the text is resolved on every layout, so a language change shows
        // up on the next render.
        this.titleKey = titleKey
    }

    private fun whitePixel(): Texture = WhitePixel.get()

    /**
     * Hit-test caches, all zero until the first render or seedLayoutForTest, so before that no
     * press lands on Yes, No or the panel.
     */
    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f
    private var yesLeft = 0f
    private var yesBottom = 0f
    private var yesW = 0f
    private var yesH = 0f
    private var noLeft = 0f
    private var noBottom = 0f
    private var noW = 0f
    private var noH = 0f

    /**
     * Edges are inclusive on both sides, matching inRect.
     */
    fun containsPanel(worldX: Float, worldY: Float): Boolean =
        worldX >= panelLeft && worldX <= panelLeft + panelW &&
            worldY >= panelBottom && worldY <= panelBottom + panelH

    private enum class PressTarget { Yes, No, Panel, None }

    private var pressTarget = PressTarget.None
    private var pressY = Float.NaN
    private var dragged = false

    enum class PointerResult { Confirm, Cancel, None }

    /**
     * Always returns true, so every press is consumed while the modal is up, including presses
     * outside the panel.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Yes is tested before No, so if the rects ever overlapped, Yes would win.
        pressTarget = when {
            inRect(x, y, yesLeft, yesBottom, yesW, yesH) -> PressTarget.Yes
            inRect(x, y, noLeft, noBottom, noW, noH) -> PressTarget.No
            containsPanel(x, y) -> PressTarget.Panel
            else -> PressTarget.None
        }
        pressY = y
        dragged = false
        return true
    }

    // A vertical move past the tap slop turns the press into a drag, so the release does nothing.
    override fun onPointerDrag(x: Float, y: Float): PointerResult? {
        // NaN means no press is in progress, so a drag without a preceding down is ignored.
        if (pressY.isNaN()) return null
        // Only vertical travel counts; horizontal movement never cancels a tap.
        if (abs(y - pressY) > tapSlopPx()) {
            dragged = true
        }
        return null
    }

    /**
     * A result comes only when the press began on a button and never dragged; release position is
     * not rechecked, so sliding off a button and letting go still fires it.
     */
    override fun onPointerUp(x: Float, y: Float): PointerResult =
        when (pressTarget) {
            PressTarget.Yes -> if (!dragged) PointerResult.Confirm else PointerResult.None
            PressTarget.No -> if (!dragged) PointerResult.Cancel else PointerResult.None
            else -> PointerResult.None
        }.also {
            // Runs after the result is computed so the next gesture starts clean.
            clearGesture()
        }

    override fun cancelGesture() {
        clearGesture()
    }

    /**
     * Resets to the same state as before any press: no target, NaN anchor, not dragged.
     */
    private fun clearGesture() {
        pressTarget = PressTarget.None
        pressY = Float.NaN
        dragged = false
    }

    // Uses the same layout as render(), including the viewport clamp, so the
    // geometry invariant tests validate the SAME layout the screen draws
    // instead of a parallel copy that drifts.
    fun measure(screenW: Float, screenH: Float): ConfirmGeometry {
        val f = layoutFor(screenW, screenH)
        return ConfirmGeometry(f.panel, f.yes, f.no)
    }

    // frozen layout snapshot: the geometry fields alone are not enough because
    // render() also uses derived padding/wrap width and the resolved title string
    // (L10n.get). Shared by render() and measure() so they cannot drift.
    private class Frame(
        val panel: Rect,
        val yes: Rect, val no: Rect,
        val padX: Float, val padY: Float, val maxTextW: Float, val title: String,
    )

    private fun layoutFor(screenW: Float, screenH: Float): Frame {
        Fonts.ensureCreated()
        val font = Fonts.button
        val padX = Fonts.px(28f)
        val padY = Fonts.px(20f)
        val titleGap = Fonts.px(18f)
        // Button height: text-line height plus padding, floored at px(48) so it
        // never falls below the tap target. Keeps labels inside the box at any scale.
        val btnH = maxOf(Fonts.px(48f), font.lineHeight + Fonts.px(22f))
        val btnGap = Fonts.px(12f)

        val touch = InputProfile.detect() == InputProfile.Touch
        // Portrait (taller than wide) allows a wider panel than landscape.
        val portrait = screenH > screenW
        val bias = if (portrait) 0.88f else 0.72f
        /**
         * On narrow screens the 24px margin wins over the bias; e.g. at width 100 with bias 0.88,
         * 88 becomes min(88, 100-24)=76.
         */
        val maxPanelW = (screenW * bias).coerceAtMost(screenW - Fonts.px(24f))

        val yesLabel = L10n.get("confirm.yes")
        val noLabel = L10n.get("confirm.no")
        // Resolved once per layout.
        val title = this.title
        /**
         * glyphs is shared scratch state; each width is read right after its setText, before the
         * next call overwrites it.
         */
        glyphs.setText(font, yesLabel)
        val yesLabelW = glyphs.width
        glyphs.setText(font, noLabel)
        val noLabelW = glyphs.width
        // Button width comes from the widest label (+padding), with a floor.
        val btnW = maxOf(Fonts.px(100f), maxOf(yesLabelW, noLabelW) + Fonts.px(40f))
        val pairW = btnW * 2f + btnGap

        glyphs.setText(Fonts.labelActive, title)
        val titleW = glyphs.width
        // Touch keeps a wider readable minimum width; desktop uses a fixed minimum.
        // Both are capped at maxPanelW.
        val minPanelW = if (touch) maxOf(Fonts.px(320f), screenW * 0.36f).coerceAtMost(maxPanelW)
        else Fonts.px(280f).coerceAtMost(maxPanelW)
        /**
         * maxPanelW caps the result even when the title or button pair is wider, so a long title
         * wraps rather than widening the panel.
         */
        var panelW = maxOf(minPanelW, maxOf(titleW, pairW) + padX * 2f).coerceAtMost(maxPanelW)
        /**
         * The same wrap width is used for measuring here and for drawing in render, so the
         * measured height matches the drawn text.
         */
        val maxTextW = panelW - padX * 2f

        /**
         * Height is measured with wrapping on at maxTextW, so a long title adds lines rather than
         * width.
         */
        glyphs.setText(Fonts.labelActive, title, Color.WHITE, maxTextW, 1, true)
        val panelH = padY * 2f + glyphs.height + titleGap + btnH

        // Clamp to the viewport-inset available area, then center once, so the
        // panel never ships larger than the drawable face and renders where
        // containsPanel hit-tests.
        val avail = OverlayViewport.available(screenW, screenH)
        val size = OverlayViewport.clampSize(panelW, panelH, avail)
        val placed = OverlayViewport.placeCentered(size.first, size.second, avail)

        /**
         * Centers the button pair in the clamped width; if the clamp shrank the panel below pairW,
         * the buttons extend past its edges.
         */
        val pairLeft = placed.first + (size.first - pairW) * 0.5f   // pairW unchanged by the clamp
        /**
         * Buttons sit padY above the panel bottom; the title is drawn from the top down.
         */
        val btnBottom = placed.second + padY
        return Frame(
            Rect(placed.first, placed.second, size.first, size.second),
            Rect(pairLeft, btnBottom, btnW, btnH),
            Rect(pairLeft + btnW + btnGap, btnBottom, btnW, btnH),
            padX, padY, maxTextW, title,
        )
    }

    fun render(
        batch: SpriteBatch,
        screenW: Float,
        screenH: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        // The layout is recomputed every frame, so screen size, input profile and locale changes
        // apply immediately.
        val f = layoutFor(screenW, screenH)
        val px = whitePixel()
        // sync the caches containsPanel/onPointerDown read — the same derived
        // geometry render() draws, so hit-testing cannot disagree with paint.
        panelLeft = f.panel.left; panelBottom = f.panel.bottom
        panelW = f.panel.width; panelH = f.panel.height
        yesLeft = f.yes.left; yesBottom = f.yes.bottom
        yesW = f.yes.width; yesH = f.yes.height
        noLeft = f.no.left; noBottom = f.no.bottom
        noW = f.no.width; noH = f.no.height

        // full-screen scrim
        batch.setColor(0f, 0f, 0f, 0.55f)
        // Covers the whole screen behind the panel, in line with onPointerDown consuming every
        // press.
        batch.draw(px, 0f, 0f, screenW, screenH)

        OverlayChrome.drawPanel(
            batch, px, panelLeft, panelBottom, panelW, panelH,
            Color(0.06f, 0.10f, 0.09f, 0.97f),
        )

        Fonts.labelActive.draw(
            batch, f.title,
            panelLeft + f.padX, panelBottom + panelH - f.padY, f.maxTextW, 1, true,
        )

        drawButton(batch, px, L10n.get("confirm.yes"), yesLeft, yesBottom, yesW, yesH,
            pointerWorldX, pointerWorldY, positive = true)
        drawButton(batch, px, L10n.get("confirm.no"), noLeft, noBottom, noW, noH,
            pointerWorldX, pointerWorldY, positive = false)
    }

    private fun drawButton(
        batch: SpriteBatch,
        px: Texture,
        label: String,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        pointerX: Float,
        pointerY: Float,
        positive: Boolean,
    ) {
        // NaN coordinates, the render defaults, mean no hover highlight, as on touch without a
        // hovering pointer.
        val hover =
            !pointerX.isNaN() && !pointerY.isNaN() &&
                inRect(pointerX, pointerY, left, bottom, w, h)
        val bg =
            when {
                hover && positive -> Color(0.22f, 0.38f, 0.28f, 0.96f)
                hover -> Color(0.32f, 0.22f, 0.18f, 0.98f)
                positive -> Color(0.10f, 0.16f, 0.13f, 0.92f)
                else -> Color(0.16f, 0.12f, 0.11f, 0.94f)
            }
        val border =
            when {
                hover -> Color(1f, 0.92f, 0.45f, 0.95f)
                else -> Color(0.75f, 0.85f, 0.7f, 0.4f)
            }
        val font: BitmapFont = Fonts.button
        OverlayChrome.drawButton(
            batch, px, font, glyphs, label, left, bottom, w, h, bg, border,
            if (hover) Color(1f, 0.96f, 0.82f, 1f) else Color(0.96f, 0.94f, 0.88f, 1f),
        )
    }

    private fun inRect(px: Float, py: Float, left: Float, bottom: Float, w: Float, h: Float) =
        px >= left && px <= left + w && py >= bottom && py <= bottom + h

    /**
     * Test-only seam (modal touch-invariant harness): seed ONLY the hit-testable
     * geometry the pointer handlers read, and reset any gesture in progress.
     * Production sets these in render() — this lets a driver exercise the
     * hit-test a render produces without registering GDX assets.
     */
    internal fun seedLayoutForTest(panel: valtaren.zungjunggame.ui.Rect,
                                   yes: valtaren.zungjunggame.ui.Rect,
                                   no: valtaren.zungjunggame.ui.Rect) {
        panelLeft = panel.left; panelBottom = panel.bottom
        panelW = panel.width; panelH = panel.height
        yesLeft = yes.left; yesBottom = yes.bottom
        yesW = yes.width; yesH = yes.height
        noLeft = no.left; noBottom = no.bottom
        noW = no.width; noH = no.height
        // Clears any gesture in progress so a press made against the old geometry cannot resolve
        // against the new one.
        clearGesture()
    }

    override fun dispose() = Unit

}
