package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts

/**
 * The (i) info button: a square holding the info icon, with a tinted plate
 * behind it when hovered or disabled.
 *
 * Pure world-space geometry + a stateless [render].
 */
class InfoButton {
    /** World-space left edge of the square (valid after [layoutAt]). */
    var leftX = 0f
        private set

    /** World-space bottom edge of the square (valid after [layoutAt]). */
    var bottomY = 0f
        private set

    /** Side length in world px (0 until [layoutAt] runs). */
    var side = 0f
        private set

    /** Places the square at (left, bottom) with the given side. */
    fun layoutAt(left: Float, bottom: Float, side: Float = defaultSide()) {
        leftX = left
        bottomY = bottom
        this.side = side
    }

    /** True when (worldX, worldY) lands inside the square. */
    fun contains(worldX: Float, worldY: Float): Boolean =
        side > 0f && worldX >= leftX && worldX <= leftX + side &&
            worldY >= bottomY && worldY <= bottomY + side

    /**
     * Paints the plate + glyph. Stateless: hover and disabled-ness are
     * passed per frame.
     */
    fun render(
        batch: SpriteBatch,
        whitePixel: Texture,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        enabled: Boolean = true,
    ) {
        // Below about one pixel there is nothing worth painting; this also covers the zero side
        // before layoutAt.
        if (side <= 1f) return
        // A disabled button never shows hover.
        val hovered = enabled && !pointerWorldX.isNaN() && !pointerWorldY.isNaN() &&
            contains(pointerWorldX, pointerWorldY)
        // The plate is painted only when hovered or disabled.
        if (hovered || !enabled) {
            // Colours are allocated per frame here; the disabled plate is darker and fainter than
            // the hover plate.
            val plate = when {
                !enabled -> Color(0.1f, 0.12f, 0.11f, 0.35f)
                else -> Color(0.22f, 0.34f, 0.28f, 0.55f)
            }
            batch.setColor(plate)
            batch.draw(whitePixel, leftX, bottomY, side, side)
            batch.setColor(Color.WHITE)
        }
        // The disabled state wins over hover, though hovered is already false when disabled.
        val glyph = when {
            !enabled -> Color(0.55f, 0.58f, 0.52f, 0.4f)
            hovered -> Color(1f, 0.96f, 0.82f, 1f)
            else -> Color(0.88f, 0.86f, 0.76f, 0.92f)
        }
        // The pad is 18% of the side on each edge, so the glyph fills 64%; for a 50px side that is
        // 9px of pad and a 32px glyph.
        val glyphPad = side * 0.18f
        // The glyph side is kept at least 1 so a tiny button still draws a glyph.
        val glyphSide = (side - 2f * glyphPad).coerceAtLeast(1f)
        batch.setColor(glyph)
        batch.draw(UiIcons.info, leftX + glyphPad, bottomY + glyphPad, glyphSide, glyphSide)
        // The tint is reset so later batch draws are not coloured by the glyph ink.
        batch.setColor(Color.WHITE)
    }

    companion object {
        /** Resting side length for the current font scale:
         *  max(36px, button face line height + 14px). */
        fun defaultSide(): Float {
            Fonts.ensureCreated()
            // Example: a 30px line height gives max(36, 44) = 44px, scaled by px.
            return maxOf(Fonts.px(36f), Fonts.button.lineHeight + Fonts.px(14f))
        }

        /** Gap to keep between this button and a neighbouring one. */
        fun siblingGap(): Float {
            Fonts.ensureCreated()
            return Fonts.px(10f)
        }
    }
}
