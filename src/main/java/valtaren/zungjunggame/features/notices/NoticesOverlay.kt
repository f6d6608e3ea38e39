package valtaren.zungjunggame.features.notices

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.richtext.RichTextView
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect

/**
 * The notices panel: a full-screen dim, a bordered panel with a close button and a
 * title, and a scrollable [RichTextView] body holding the notices markup.
 *
 * Implements [GestureSurface] so pointer and scroll input is routed to the close button
 * and the body; [measureGeometry] publishes the panel rect laid out by the last render.
 */
class NoticesOverlay(
    private val compact: Boolean = false,
) : Disposable, GestureSurface<ModalVerdict> {
    private val glyphLayout = GlyphLayout()

    private val closeButton = CloseButton()
    private val view = RichTextView()

    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f

    /** Last markup fed to [RichTextView.setMarkup], to skip re-parsing unchanged text. */
    private var appliedMarkup: String? = null

    private enum class PressTarget { None, Close, Content, Panel }

    private var pressTarget = PressTarget.None

    override fun scrollOffset(): Float? = view.scrollY

    override fun scrollCoasting(): Boolean = view.isCoasting

    /**
     * Set the notices body markup. Passing an unchanged [markup] is a cheap no-op; a new
     * value is handed to [RichTextView.setMarkup].
     */
    fun applyMarkup(markup: String) {
        // This relies on String equality, so an equal but separate string also skips re-parsing.
        if (markup == appliedMarkup) return
        appliedMarkup = markup
        view.setMarkup(markup)
    }

    /** Advance the body's scroll by [deltaSec]; returns the view's result. */
    fun advance(deltaSec: Float): Float = view.advance(deltaSec)

    /** True when a world-space point lies inside the panel body (the dim is outside it). */
    fun containsPanel(worldX: Float, worldY: Float): Boolean =
        worldX >= panelLeft && worldX <= panelLeft + panelW && worldY >= panelBottom && worldY <= panelBottom + panelH

    /** Snapshot of the panel rect; null until a render has laid it out. */
    fun measureGeometry(): NoticesGeometry =
        NoticesGeometry(
            panel = if (panelW > 0f && panelH > 0f) Rect(panelLeft, panelBottom, panelW, panelH) else null,
        )

    override fun onScroll(
        amountY: Float,
        x: Float,
        y: Float,
    ): Boolean {
        // Wheel input outside the panel is left for other surfaces; inside it the body scrolls
        // even when the pointer is over the header.
        if (!containsPanel(x, y)) return false
        view.onScroll(amountY)
        return true
    }

    override fun onPointerDown(
        x: Float,
        y: Float,
    ): Boolean {
        // Any gesture still in progress from an earlier press is dropped before the new press is
        // classified.
        view.cancelGesture()
        pressTarget = PressTarget.None
        // Presses outside the panel are not handled here.
        if (!containsPanel(x, y)) return false
        // The close button is tested before the body so a press on it never starts a scroll, even
        // if the two rects overlap.
        if (closeButton.contains(x, y)) {
            pressTarget = PressTarget.Close
            return true
        }
        if (view.contains(x, y)) {
            pressTarget = PressTarget.Content
            view.onPointerDown(x, y)
        } else {
            pressTarget = PressTarget.Panel
        }
        return true
    }

    override fun onPointerDrag(
        x: Float,
        y: Float,
    ): ModalVerdict? {
        // Only a drag that began on the body scrolls it; presses that began on the close button or
        // panel chrome return null so the drag is not reported.
        if (pressTarget != PressTarget.Content) return null
        val offset = view.onPointerDrag(y)
        return ModalVerdict(dragScrollOffset = offset)
    }

    override fun onPointerUp(
        x: Float,
        y: Float,
    ): ModalVerdict {
        // The target is captured and cleared before dispatch, so every release ends the gesture
        // even when a branch returns early.
        val target = pressTarget
        pressTarget = PressTarget.None
        return when (target) {
            PressTarget.Close -> {
                // The close fires only if the release is still over the button; a NaN position, as
                // when the pointer is absent, never counts as a hit.
                val hit = !x.isNaN() && !y.isNaN() && closeButton.contains(x, y)
                view.cancelGesture()
                ModalVerdict(close = hit)
            }
            PressTarget.Content -> {
                val result = view.onPointerUp()
                // scrollSettled is reported only after a real drag, so a tap on the body does not
                // publish a scroll position.
                ModalVerdict(settledScrollOffset = if (result.wasDrag) view.scrollY else null)
            }
            // A press on the panel chrome or nowhere yields an empty verdict.
            PressTarget.Panel, PressTarget.None -> {
                view.cancelGesture()
                ModalVerdict()
            }
        }
    }

    override fun cancelGesture() {
        pressTarget = PressTarget.None
        view.cancelGesture()
    }

    /**
     * Draw the overlay into [batch]; [camera] is passed on to the body view.
     * The pointer position is used for hover feedback and may be NaN when absent.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        title: String,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        // Make sure the shared fonts exist before measuring.
        Fonts.ensureCreated()
        if (compact) {
            // The compact panel is centred and capped, e.g. on an 800×600 screen it is min(688,
            // px(560)) wide and min(432, px(520)) high.
            panelW = (screenW * 0.86f).coerceAtMost(Fonts.px(560f))
            panelH = (screenH * 0.72f).coerceAtMost(Fonts.px(520f))
            panelLeft = (screenW - panelW) * 0.5f
            panelBottom = (screenH - panelH) * 0.5f
        } else {
            // Large panel, inset by a fraction of each dimension: tighter in
            // portrait, roomier in landscape.
            val portrait = screenH > screenW
            // For 1280×720 landscape the margins are 128 and 57.6, giving a 1024×604.8 panel.
            val marginX = if (portrait) screenW * 0.04f else screenW * 0.10f
            val marginY = if (portrait) screenH * 0.04f else screenH * 0.08f
            panelLeft = marginX
            panelBottom = marginY
            panelW = screenW - 2f * marginX
            panelH = screenH - 2f * marginY
        }

        // One texture serves the dim, the panel and the close button, each tinted by the batch
        // colour.
        val px = whitePixel()

        // Full-screen dim behind the panel.
        batch.setColor(0f, 0f, 0f, 0.55f)
        batch.draw(px, 0f, 0f, screenW, screenH)

        OverlayChrome.drawPanel(
            batch,
            px,
            panelLeft,
            panelBottom,
            panelW,
            panelH,
            Color(0.06f, 0.10f, 0.09f, 0.97f),
        )

        val margin = Fonts.px(if (screenH > screenW) 16f else 22f)

        // Close "✕" in the header's top-right corner.
        val inset = CloseButton.cornerInset()
        closeButton.layoutTopRight(panelLeft, panelBottom, panelW, panelH, inset)
        closeButton.render(batch, px, pointerWorldX, pointerWorldY)

        // Panel title, vertically centred on the CloseButton tap-row (shared Fonts.labelActive).
        val headerFont = Fonts.labelActive
        glyphLayout.setText(headerFont, title)
        // The title row is centred on the close button, which sits inset from the panel's top
        // edge.
        val titleCenterY = panelBottom + panelH - inset - closeButton.side * 0.5f
        // The baseline is raised by half the text height so the glyphs, not the baseline, sit on
        // the centre line.
        val titleBaseline = titleCenterY + glyphLayout.height * 0.5f
        headerFont.draw(batch, title, panelLeft + margin, titleBaseline)

        // Scrollable body viewport beneath the header, above the bottom padding.
        val bodyLeft = panelLeft + margin
        val bodyW = panelW - 2f * margin
        // The body starts under the close-button row plus a px(12) gap, so it never draws beneath
        // the header.
        val bodyTop = panelBottom + panelH - inset - closeButton.side - Fonts.px(12f)
        val bodyBottom = panelBottom + margin
        // On very short screens the body keeps a px(48) minimum height even if it then overlaps
        // the header.
        val bodyH = (bodyTop - bodyBottom).coerceAtLeast(Fonts.px(48f))
        view.render(batch, camera, bodyLeft, bodyBottom, bodyW, bodyH, scrollY, pointerWorldX, pointerWorldY)
    }

    /** The shared white pixel texture from [WhitePixel]. */
    private fun whitePixel(): Texture = WhitePixel.get()

    /**
     * Only the body view is disposed here; the white pixel texture is shared and is not released
     * by this overlay.
     */
    override fun dispose() {
        view.dispose()
    }
}
