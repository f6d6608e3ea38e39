package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.ui.Rect

/**
 * Inline text link: the label drawn in link ink with a rule under it,
 * using the button font.
 */
object Hyperlink {
    val ink: Color = Color(0.55f, 0.82f, 1f, 1f)
    val hoverInk: Color = Color(0.75f, 0.92f, 1f, 1f)

    /**
     * Hover swaps to the lighter ink; the underline follows the same ink.
     */
    fun inkFor(hovered: Boolean): Color = if (hovered) hoverInk else ink

    /**
     * Fonts are created lazily, so every measurement goes through here to make sure the button
     * face exists first.
     */
    private fun face(): BitmapFont {
        Fonts.ensureCreated()
        return Fonts.button
    }

    fun width(label: String): Float = Fonts.textWidth(face(), label)

    /**
     * Paints [label] starting at [x] with its baseline at [baseline], plus
     * a rule below it in the same ink. The batch tint is reset to white
     * afterwards.
     */
    fun draw(batch: SpriteBatch, whitePixel: Texture, label: String, x: Float, baseline: Float, hovered: Boolean) {
        val btn = face()
        val ink = inkFor(hovered)
        val w = width(label)
        // Fonts.drawText takes the top of the text, so the cap height is added to land the
        // baseline at the given y.
        Fonts.drawText(batch, btn, label, x, baseline + btn.capHeight, ink)
        val thick = ruleThickness(btn)
        val gap = ruleGap(btn)
        // Underline just below the baseline.
        batch.setColor(ink)
        // The rule sits gap below the baseline and grows downward by its thickness.
        batch.draw(whitePixel, x, baseline - gap - thick, w, thick)
        batch.setColor(Color.WHITE)
    }

    /** How far below the baseline the label and its underline reach. */
    fun inkDepth(): Float {
        val f = face()
        // Whichever reaches lower counts: the font's descenders or the underline.
        return maxOf(-f.data.descent, ruleGap(f) + ruleThickness(f))
    }

    /**
     * Both rule sizes are at least 1px so the underline stays visible at small scales.
     */
    private fun ruleGap(f: BitmapFont): Float = maxOf(1f, -f.data.descent * 0.25f)

    private fun ruleThickness(f: BitmapFont): Float = maxOf(1f, f.lineHeight * 0.06f)

    /** Draws [label] centred in [rect], scaled down to fit the rect's
     *  width less an inset on each side. */
    fun drawCentered(batch: SpriteBatch, whitePixel: Texture, label: String, rect: Rect, hovered: Boolean) {
        val btn = face()
        // The inset is 8px on each side; the width is kept at least 1 so fitScale gets a positive
        // target.
        val maxW = (rect.width - 2f * Fonts.px(8f)).coerceAtLeast(1f)
        // Width is measured again inside the scale block, since the scaled face gives a different
        // width from the one used to pick the scale.
        Fonts.withFaceScale(btn, Fonts.fitScale(width(label), maxW)) {
            val w = width(label)
            draw(batch, whitePixel, label, rect.left + (rect.width - w) * 0.5f,
                rect.centerY - btn.capHeight * 0.5f, hovered)
        }
    }
}
