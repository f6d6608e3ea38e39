package valtaren.zungjunggame.features.settings

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.i18n.LocaleController
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect

/**
 * Language chooser overlay: a fixed title above a list of locale rows, each
 * showing the locale's endonym.
 *
 * The panel is sized to the viewport; once the full list would make the card
 * too tall, the language rows scroll inside a fixed body viewport while the
 * title stays visible.
 */
class LanguagePickerOverlay : Disposable,
    GestureSurface<ModalVerdict> {

    private fun whitePixel(): Texture = WhitePixel.get()

    private var panelLeft: Float = 0f
    private var panelBottom: Float = 0f
    private var panelW: Float = 0f
    private var panelH: Float = 0f
    private var rowLeft: Float = 0f
    private var rowW: Float = 0f
    private var itemH: Float = 0f
    private var itemGap: Float = 0f

    /**
     * The scrollable language-list body. The title is chrome outside this
     * viewport and stays fixed/visible.
     */
    private val body = OverlayBodyScroll()

    /**
     * Populated at the top of [render]; hit-tests use the list from the last
     * render pass.
     */
    private var locales: List<AppLocale> = emptyList()

    /** Where the current press started: the list body, the panel chrome, or nowhere. */
    private enum class PressTarget { None, Body, Chrome }
    private var pressTarget = PressTarget.None

    override fun scrollCoasting(): Boolean = body.isCoasting
    override fun scrollOffset(): Float? = body.scrollY
    fun advance(deltaSec: Float): Float = body.advance(deltaSec)
    fun containsPanel(worldX: Float, worldY: Float): Boolean =
        worldX >= panelLeft && worldX <= panelLeft + panelW &&
            worldY >= panelBottom && worldY <= panelBottom + panelH

    /**
     * Returns the locale whose row is under the point, using the layout and list from the last
     * render; null before any layout, outside the body's content area, or in a gap between rows.
     */
    fun localeAt(worldX: Float, worldY: Float): AppLocale? {
        if (locales.isEmpty() || itemH <= 0f) return null
        if (!body.hitsContent(worldX, worldY)) return null
        val index = body.rowIndexAt(worldY, 0f, itemH, itemH + itemGap, locales.size)
            ?: return null
        return locales[index]
    }

    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Any coasting or half-finished gesture is stopped before a new press is classified, so a
        // stale Body target never carries over.
        body.cancel()
        pressTarget = PressTarget.None
        if (!containsPanel(x, y)) return false
        // A press inside the body only counts as a body press if the scroller accepts it;
        // otherwise it falls back to chrome so the modal still consumes it.
        if (body.contains(x, y) && body.beginPointer(x, y)) {
            pressTarget = PressTarget.Body
            return true
        }
        pressTarget = PressTarget.Chrome
        return true
    }

    /**
     * Only body presses drag the list; chrome and outside presses report no verdict.
     */
    override fun onPointerDrag(x: Float, y: Float): ModalVerdict? {
        if (pressTarget != PressTarget.Body) return null
        return ModalVerdict(dragScrollOffset = body.dragTo(y))
    }

    override fun onPointerUp(x: Float, y: Float): ModalVerdict {
        // The target is read and reset before branching so a later up without a down resolves to
        // the no-op branch.
        val target = pressTarget
        pressTarget = PressTarget.None
        return when (target) {
            PressTarget.Body -> {
                // A press that turned into a drag never selects a locale, and a NaN position (no
                // pointer) never selects one either; after a drag the release offset is reported
                // so the caller can keep the scroll position.
                val drag = body.endPointer()
                ModalVerdict(
                    selectedId = if (drag || x.isNaN() || y.isNaN()) null
                    else localeAt(x, y)?.name,
                    settledScrollOffset = if (drag) body.scrollY else null,
                )
            }
            PressTarget.Chrome, PressTarget.None -> {
                body.cancel()
                ModalVerdict()
            }
        }
    }

    /**
     * Wheel input scrolls the list wherever the pointer is and is always consumed.
     */
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        body.wheel(amountY)
        return true
    }

    /** Scroll offset that brings [locale]'s row into view, or [currentScrollY] if it has no row. */
    fun revealLocaleOffset(locale: AppLocale?, currentScrollY: Float = body.scrollY): Float {
        // With no layout yet (itemH 0) or a locale missing from the last rendered list, the offset
        // is left unchanged.
        if (locale == null || itemH <= 0f) return currentScrollY
        val index = locales.indexOf(locale).takeIf { it >= 0 } ?: return currentScrollY
        return body.revealRowOffset(index, 0f, itemH, itemH + itemGap, currentScrollY)
    }

    /** Current panel geometry; the panel is null until a layout has been made. */
    fun measureGeometry(): LanguagePickerGeometry = LanguagePickerGeometry(
        panel = if (panelW > 0f && panelH > 0f) {
            Rect(left = panelLeft, bottom = panelBottom, width = panelW, height = panelH)
        } else {
            null
        },
    )

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        Fonts.ensureFallback()

        // Refreshed every frame so hit-tests between frames use the same order that was drawn.
        locales = AppLocale.entries.toList()
        val px = whitePixel()
        val current = LocaleController.current

        // Full-screen scrim behind the card.
        batch.setColor(0f, 0f, 0f, 0.40f)
        batch.draw(px, 0f, 0f, screenW, screenH)

        val titleFont = Fonts.labelActive
        val sectionFont = Fonts.button

        val title = L10n.get("menu.language_title")
        val titleW = Fonts.textWidth(titleFont, title)
        val padX = Fonts.px(28f)
        val padY = Fonts.px(20f)
        val titleGap = Fonts.px(14f)
        // Row height: at least 48px, or the row font's line height plus padding.
        itemH = maxOf(Fonts.px(48f), sectionFont.lineHeight + Fonts.px(22f))
        itemGap = Fonts.px(8f)

        // The widest required element: the title or any language row's endonym.
        var maxContentW = titleW
        for (loc in locales) {
            val label = LocaleController.endonym(loc)
            maxContentW = maxOf(maxContentW, Fonts.textWidth(sectionFont, label))
        }

        val vp = OverlayViewport.available(screenW, screenH)
        val portrait = screenH > screenW
        val fraction = if (portrait) 0.88f else 0.72f // width fraction
        val maxW = OverlayViewport.maxPanelWidth(fraction * screenW, vp, screenW, Fonts.px(24f))
        // Width is the widest of title or endonyms plus side padding, but never under 240px.
        panelW = maxOf(Fonts.px(240f), maxContentW + 2f * padX)
        // Touch devices get a card at least 36% of the screen width.
        val touch = InputProfile.detect() == InputProfile.Touch
        // The width is capped first by the orientation-dependent maximum and then by the viewport
        // width, so the touch minimum never pushes the card past either.
        panelW = if (touch) maxOf(panelW, 0.36f * screenW).coerceAtMost(maxW)
        else panelW.coerceAtMost(maxW)
        panelW = panelW.coerceAtMost(vp.width)
        val chromeHeight = 2f * padY + titleFont.lineHeight + titleGap
        // n rows with n - 1 gaps; for example 3 rows of 52 with 8px gaps give 3*52 + 2*8 = 172. An
        // empty list gives 0, not a negative gap.
        val bodyContentHeight = (locales.size * itemH) +
            ((locales.size - 1).coerceAtLeast(0) * itemGap)
        // The card height and position come from the scroller: if chrome plus content exceeds the
        // viewport, the card is capped and only the body scrolls.
        val bodyPlacement = body.fitAndPlace(
            avail = vp,
            panelW = panelW,
            chromeH = chromeHeight,
            bodyContentH = bodyContentHeight,
            bodyInset = padY,
            scrollY = scrollY,
        )
        // Panel geometry must be stored before drawing so hit-tests and measureGeometry match what
        // was painted.
        panelH = bodyPlacement.cardH
        panelLeft = bodyPlacement.left
        panelBottom = bodyPlacement.bottom
        rowLeft = panelLeft + Fonts.px(12f)
        // Rows stay clear of the scrollbar gutter.
        rowW = body.contentWidth(panelW, Fonts.px(24f), Fonts.px(24f))

        OverlayChrome.drawPanel(
            batch, px, panelLeft, panelBottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f),
        )

        val titleX = panelLeft + (panelW - titleW) * 0.5f
        val titleY = panelBottom + panelH - padY
        Fonts.drawText(batch, titleFont, title, titleX, titleY, Color.WHITE)

        // Hover highlight while the mouse rests over a language row.
        val hover = localeAt(body.hoverX(pointerWorldX), body.hoverY(pointerWorldY))

        body.drawBody(batch, camera, px, pointerWorldX, pointerWorldY) {
            var rowTop = body.contentTop
            for (loc in locales) {
                val rowBottom = rowTop - itemH
                // Rows wholly outside the body viewport are skipped; partly visible rows are drawn
                // and clipped by drawBody.
                if (rowBottom < body.bottom + body.height && rowTop > body.bottom) {
                    drawRow(batch, px, loc, rowBottom, selected = loc == current, hovered = loc == hover)
                }
                // The running top moves down by one row and one gap, keeping the same pitch as
                // rowIndexAt and revealRowOffset.
                rowTop = rowBottom - itemGap
            }
        }
    }

    private fun drawRow(
        batch: SpriteBatch,
        px: Texture,
        loc: AppLocale,
        rowBottom: Float,
        selected: Boolean,
        hovered: Boolean,
    ) {
        val sectionFont = Fonts.button
        // Explicit hover + selected bg/rim combos (selected wins: a
        // highlighted, hovered row keeps the current-locale look, just
        // brighter).
        val bg = when {
            selected && hovered -> Color(0.28f, 0.42f, 0.30f, 0.98f)
            selected -> Color(0.18f, 0.32f, 0.24f, 0.96f)
            hovered -> Color(0.22f, 0.38f, 0.28f, 0.96f)
            else -> Color(0.10f, 0.16f, 0.13f, 0.92f)
        }
        val rim = when {
            selected -> Color(1f, 0.92f, 0.45f, 0.95f)
            hovered -> Color(1f, 0.92f, 0.45f, 0.85f)
            else -> Color(0.75f, 0.85f, 0.70f, 0.40f)
        }
        OverlayChrome.drawPanel(batch, px, rowLeft, rowBottom, rowW, itemH, bg, rim, OverlayChrome.buttonRimPx())

        // Endonym only (한국어 / English), centered in the row.
        val label = LocaleController.endonym(loc)
        val labelW = Fonts.textWidth(sectionFont, label)
        val color = if (hovered || selected) Color(1f, 0.96f, 0.82f, 1f) else Color(0.96f, 0.94f, 0.88f, 1f)
        val labelX = rowLeft + (rowW - labelW) * 0.5f
        // The baseline sits half a cap height above the row's centre line, so capitals appear
        // vertically centred.
        val labelY = rowBottom + itemH * 0.5f + sectionFont.capHeight * 0.5f
        Fonts.drawText(batch, sectionFont, label, labelX, labelY, color)
    }

    /**
     * Nothing to release here because the only texture used belongs to WhitePixel.
     */
    override fun dispose() {
        // The shared 1x1 scrim pixel is owned by WhitePixel.
    }

    /** Test-only: inject a known painted layout. */
    internal fun seedLayoutForTest(
        panelLeft: Float = 200f,
        panelBottom: Float = 12f,
        panelW: Float = 400f,
        panelH: Float = 400f,
        itemH: Float = 144f,
        itemGap: Float = 24f,
        bodyBottom: Float = 32f,
        bodyH: Float = 300f,
        scrollY: Float = 0f,
        locales: List<AppLocale> = AppLocale.entries,
    ) {
        this.panelLeft = panelLeft
        this.panelBottom = panelBottom
        this.panelW = panelW
        this.panelH = panelH
        this.itemH = itemH
        this.itemGap = itemGap
        this.locales = locales
        // Uses the same content-height formula as render so test scroll limits match real layouts.
        val contentH = locales.size * itemH + (locales.size - 1).coerceAtLeast(0) * itemGap
        body.layout(
            left = panelLeft,
            bottom = bodyBottom,
            width = panelW,
            height = bodyH,
            contentHeight = contentH,
            scrollY = scrollY,
        )
        // These fixed 12px and 24px insets match the row inset used in render at unit scale.
        this.rowLeft = 12f + panelLeft
        this.rowW = panelW - 24f
    }

    /** Test-only: whether the body scrollport currently overflows. */
    internal val overflowingForTest: Boolean get() = body.overflowingForTest

    /** Test-only: max body scroll offset (0 = no overflow). */
    internal val maxScrollYForTest: Float get() = body.maxScrollYForTest
}
