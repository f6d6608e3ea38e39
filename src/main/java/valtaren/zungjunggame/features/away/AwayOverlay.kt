package valtaren.zungjunggame.features.away

import com.badlogic.gdx.graphics.Color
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
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs

/**
 * The "you were away" card shown over a table the player left: a title, a short note and one
 * Resume button. Layout state from the last render drives hit tests, so input before the first
 * render hits nothing.
 */
class AwayOverlay : Disposable, GestureSurface<AwayOverlay.PointerResult> {

    enum class PointerResult { Resume, None }

    private val glyphs = GlyphLayout()

    /** Hit-test caches, null until the first render or seedLayoutForTest. */
    private var panel: Rect? = null
    private var resume: Rect? = null

    private var pressOnResume = false
    private var pressY = Float.NaN
    private var dragged = false

    /** Panel and Resume button of the last render; both null before it. */
    fun measureGeometry(): AwayGeometry = AwayGeometry(panel, resume)

    /** Every press is taken while the card is up; only one on Resume can fire. */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        pressOnResume = resume?.contains(x, y) == true
        pressY = y
        dragged = false
        return true
    }

    // A vertical move past the tap slop turns the press into a drag, so the release does nothing.
    override fun onPointerDrag(x: Float, y: Float): PointerResult? {
        if (!pressY.isNaN() && abs(y - pressY) > tapSlopPx()) dragged = true
        return null
    }

    /** Resume fires when the press began on the button and never dragged. */
    override fun onPointerUp(x: Float, y: Float): PointerResult {
        val result = if (pressOnResume && !dragged) PointerResult.Resume else PointerResult.None
        cancelGesture()
        return result
    }

    override fun cancelGesture() {
        pressOnResume = false
        pressY = Float.NaN
        dragged = false
    }

    fun render(
        batch: SpriteBatch,
        screenW: Float,
        screenH: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        val px = WhitePixel.get()
        val titleFont = Fonts.labelActive
        val bodyFont = Fonts.label
        val buttonFont = Fonts.button
        val title = L10n.get("away.title")
        val body = L10n.get("away.body")
        val resumeLabel = L10n.get("away.resume")

        val padX = Fonts.px(28f)
        val padY = Fonts.px(22f)
        val gap = Fonts.px(14f)
        val btnH = maxOf(Fonts.px(48f), buttonFont.lineHeight + Fonts.px(22f))
        val btnW = maxOf(Fonts.px(160f), Fonts.textWidth(buttonFont, resumeLabel) + Fonts.px(40f))

        val portrait = screenH > screenW
        val maxPanelW = ((if (portrait) 0.88f else 0.52f) * screenW).coerceAtMost(screenW - Fonts.px(24f))
        val wrapW = (maxPanelW - padX * 2f).coerceAtLeast(1f)
        glyphs.setText(titleFont, title, Color.WHITE, wrapW, Align.center, true)
        var contentW = glyphs.width
        glyphs.setText(bodyFont, body, Color.WHITE, wrapW, Align.center, true)
        contentW = maxOf(contentW, glyphs.width, btnW)
        var panelW = maxOf(Fonts.px(300f), contentW + padX * 2f).coerceAtMost(maxPanelW)
        val innerW = (panelW - padX * 2f).coerceAtLeast(1f)
        glyphs.setText(titleFont, title, Color.WHITE, innerW, Align.center, true)
        val titleH = glyphs.height
        glyphs.setText(bodyFont, body, Color.WHITE, innerW, Align.center, true)
        val bodyH = glyphs.height
        var panelH = padY * 2f + titleH + gap + bodyH + gap * 1.5f + btnH

        val avail = OverlayViewport.available(screenW, screenH)
        val size = OverlayViewport.clampSize(panelW, panelH, avail)
        panelW = size.first
        panelH = size.second
        val (left, bottom) = OverlayViewport.placeCentered(panelW, panelH, avail)
        val panelRect = Rect(left, bottom, panelW, panelH)
        val resumeRect = Rect(left + (panelW - btnW) * 0.5f, bottom + padY, btnW, btnH)
        panel = panelRect
        resume = resumeRect

        batch.setColor(0f, 0f, 0f, 0.55f)
        batch.draw(px, 0f, 0f, screenW, screenH)
        OverlayChrome.drawPanel(batch, px, left, bottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f))

        val titleTop = bottom + panelH - padY
        titleFont.draw(batch, title, left + padX, titleTop, innerW, Align.center, true)
        bodyFont.setColor(Color(0.85f, 0.82f, 0.72f, 1f))
        bodyFont.draw(batch, body, left + padX, titleTop - titleH - gap, innerW, Align.center, true)
        bodyFont.setColor(Color.WHITE)

        // NaN pointer coordinates fail contains, so no hover without a pointer.
        val hover = resumeRect.contains(pointerWorldX, pointerWorldY)
        OverlayChrome.drawButton(
            batch, px, buttonFont, glyphs, resumeLabel,
            resumeRect.left, resumeRect.bottom, resumeRect.width, resumeRect.height,
            if (hover) Color(0.22f, 0.38f, 0.28f, 0.96f) else Color(0.10f, 0.16f, 0.13f, 0.92f),
            if (hover) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f),
            if (hover) Color(1f, 0.96f, 0.82f, 1f) else Color(0.96f, 0.94f, 0.88f, 1f),
        )
        batch.setColor(Color.WHITE)
    }

    /** Test seam: seed the hit-testable geometry a render produces, without GL. */
    internal fun seedLayoutForTest(panel: Rect, resume: Rect) {
        this.panel = panel
        this.resume = resume
        cancelGesture()
    }

    override fun dispose() = Unit
}
