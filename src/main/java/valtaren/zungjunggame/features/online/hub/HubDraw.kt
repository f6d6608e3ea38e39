package valtaren.zungjunggame.features.online.hub

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.Hyperlink
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.UiPlate

/**
 * Drawing helpers shared by the online hub's overlay and its tab panels: button and cycle rows,
 * wrapped text, and section headers with a link. Text tops are given as y, as BitmapFont draws.
 */
object HubDraw {
    /** Label ink for the "go" action (rejoin). */
    val goGreenInk: Color = Color(0.55f, 0.92f, 0.62f, 1f)

    private val ivory = Color(0.94f, 0.92f, 0.86f, 1f)
    private val gold = Color(1f, 0.92f, 0.45f, 0.9f)
    private val muted = Color(0.62f, 0.64f, 0.60f, 1f)

    /** One layout shared by every helper; only valid right after each call. */
    private val glyph = GlyphLayout()

    /** Panel and row rim thickness, as [OverlayChrome.borderPx]. */
    fun borderPx(): Float = OverlayChrome.borderPx()

    /** Height of [text] wrapped to [width] in [font]; 0 for empty text. */
    fun measureWrapped(font: BitmapFont, text: String, width: Float): Float {
        if (text.isEmpty()) return 0f
        // The wrap width is floored at 1 so a zero or negative column width still lays out.
        glyph.setText(font, text, Color.WHITE, width.coerceAtLeast(1f), Align.left, true)
        return glyph.height
    }

    /** Draws [text] wrapped to [width], its top at [topY], in [color]; the font colour is restored. */
    fun drawWrapped(
        batch: SpriteBatch,
        font: BitmapFont,
        text: String,
        x: Float,
        topY: Float,
        width: Float,
        color: Color,
    ) {
        if (text.isEmpty()) return
        // font.color is the font's own mutable instance, so it is copied first. Otherwise setting
        // the new colour would also change the saved one.
        val prev = font.color.cpy()
        font.color = color
        font.draw(batch, text, x, topY, width.coerceAtLeast(1f), Align.left, true)
        font.color = prev
    }

    /**
     * A full-width button: hovered (pointer inside, when enabled) and [active] rows get the
     * bright rim; disabled rows are dimmed. [ink] overrides the label colour.
     */
    fun drawButtonRow(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        label: String,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        border: Float,
        hoverX: Float,
        hoverY: Float,
        enabled: Boolean = true,
        active: Boolean = false,
        ink: Color? = null,
    ) {
        // Disabled rows never show hover.
        val hovered = enabled && inside(hoverX, hoverY, left, bottom, width, height)
        // The order decides the look: disabled overrides active, and active overrides hover.
        val fill = when {
            !enabled -> Color(0.08f, 0.10f, 0.09f, 0.55f)
            active -> Color(0.22f, 0.38f, 0.28f, 0.98f)
            hovered -> Color(0.16f, 0.24f, 0.19f, 0.98f)
            else -> Color(0.08f, 0.12f, 0.10f, 0.96f)
        }
        val rim = when {
            !enabled -> Color(0.55f, 0.60f, 0.52f, 0.22f)
            active || hovered -> gold
            else -> Color(0.75f, 0.85f, 0.70f, 0.40f)
        }
        val labelInk = when {
            !enabled -> Color(0.55f, 0.58f, 0.52f, 0.45f)
            // The disabled ink overrides a caller's ink, so disabled rows always look dimmed.
            ink != null -> ink
            else -> ivory
        }
        OverlayChrome.drawButton(batch, px, font, glyph, label, left, bottom, width, height, fill, rim, labelInk, border)
    }

    /**
     * A setting row: [label] on the left and the current [value] on the right, or the value
     * centred when there is no label. [accent] draws it in the subdued style (an unselected
     * choice or a frozen setting).
     */
    fun drawCycleRow(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        border: Float,
        label: String,
        value: String,
        hovered: Boolean,
        accent: Boolean = false,
    ) {
        val fill = if (hovered) Color(0.16f, 0.24f, 0.19f, 0.98f) else Color(0.08f, 0.12f, 0.10f, 0.96f)
        val rim = if (hovered) gold else Color(0.75f, 0.85f, 0.70f, 0.40f)
        UiPlate.drawPlate(batch, px, left, bottom, width, height, fill, rim, border)
        val inset = border + Fonts.px(10f)
        // This centres the cap height in the row. For example, bottom 100, height 40 and capHeight
        // 14 give a top of 127.
        val textTop = bottom + (height + font.capHeight) * 0.5f
        val valueInk = if (accent) muted else ivory
        if (label.isEmpty()) {
            val w = Fonts.textWidth(font, value)
            Fonts.drawText(batch, font, value, left + (width - w) * 0.5f, textTop, valueInk)
            return
        }
        Fonts.drawText(batch, font, label, left + inset, textTop, muted)
        val w = Fonts.textWidth(font, value)
        Fonts.drawText(batch, font, value, left + width - inset - w, textTop, valueInk)
    }

    /**
     * A section title at [left] with its top at [topY], and [link] right-aligned on the same
     * baseline in hyperlink ink (lighter when [linkHovered]).
     */
    fun drawSectionHeader(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        header: String,
        link: String,
        left: Float,
        width: Float,
        topY: Float,
        linkHovered: Boolean,
    ) {
        Fonts.drawText(batch, font, header, left, topY, ivory)
        if (link.isEmpty()) return
        // The header is placed by its top and the link by its baseline. One cap height down puts
        // both on the same line.
        val baseline = topY - font.capHeight
        Hyperlink.draw(batch, px, link, left + width - Hyperlink.width(link), baseline, linkHovered)
    }

    /** How far a section header's link reaches below the row top: cap height plus its underline. */
    fun sectionLinkExtent(font: BitmapFont): Float = font.capHeight + Hyperlink.inkDepth()

    /**
     * Edges count as inside. A NaN pointer fails every comparison, so it never hovers.
     */
    private fun inside(x: Float, y: Float, left: Float, bottom: Float, w: Float, h: Float): Boolean =
        x >= left && x <= left + w && y >= bottom && y <= bottom + h
}
