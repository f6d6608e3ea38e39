/*
 * Stateless helpers that draw overlay panels and buttons through UiPlate.drawPlate. Rim thickness
 * scales through Fonts.px, with a floor. drawButton also shrinks its label to fit inside the rim
 * and centers it.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.render.fonts.Fonts

/** Shared overlay panel + button rim drawing ([UiPlate]); model-free. */
object OverlayChrome {
    /** Default warm neutral panel border; a new instance per call. */
    fun panelRim(): Color = Color(0.93f, 0.9f, 0.8f, 0.55f)

    /**
     * The 1.5 floor keeps the rim visible when Fonts.px scales small.
     */
    fun borderPx(): Float = maxOf(1.5f, Fonts.px(2f))

    fun buttonRimPx(): Float = maxOf(1.2f, Fonts.px(1.5f))

    fun drawPanel(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        fill: Color,
        rim: Color = panelRim(),
        t: Float = borderPx(),
    ) {
        UiPlate.drawPlate(batch, px, left, bottom, w, h, fill, rim, t)
    }

    fun drawButton(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        glyph: GlyphLayout,
        label: String,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        fill: Color,
        rim: Color,
        labelColor: Color,
        t: Float = buttonRimPx(),
    ) {
        UiPlate.drawPlate(batch, px, left, bottom, w, h, fill, rim, t)
        if (label.isEmpty()) return
        // The label keeps the rim plus 6 scaled units clear on each side, with at least 1 unit of
        // width.
        val inset = t + Fonts.px(6f)
        val available = (w - 2f * inset).coerceAtLeast(1f)
        glyph.setText(font, label)
        val scale = Fonts.fitScale(glyph.width, available)
        // The text is measured again under the fitted scale so centering uses the scaled size. The
        // baseline sits at mid-height plus half the glyph height, and the font color is reset to
        // white afterwards.
        Fonts.withFaceScale(font, scale) {
            glyph.setText(font, label)
            font.color = labelColor
            font.draw(batch, label, left + (w - glyph.width) * 0.5f, bottom + h * 0.5f + glyph.height * 0.5f)
            font.color = Color.WHITE
        }
    }

    private const val LABEL_PAD_PX = 6f
}
