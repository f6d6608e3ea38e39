/*
 * Draws one quiz option as a flat plate with a wrapped, centred label, picking fill, rim and text
 * colour from the result mark, the correct and primary flags, and hover. QuizOptionPresenter calls
 * it once per grid cell; hover is worked out here from the pointer coordinates, where NaN means no
 * pointer.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align

import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.UiPlate
import valtaren.zungjunggame.tutorial.QuizOptionMark

/** 테이블 펠트 위 단색 배지 — 글로우 레이어 없이 [px] 1장으로만 그린다. */
internal object QuizTableChip {
    /**
     * Shared between calls and used only to measure the wrapped label's height before drawing.
     */
    private val glyphLayout = GlyphLayout()

    fun draw(
        batch: SpriteBatch,
        px: Texture,
        label: String,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        pointerX: Float,
        pointerY: Float,
        primary: Boolean,
        correct: Boolean = false,
        mark: QuizOptionMark? = null,
    ) {
        val hovered = !pointerX.isNaN() && !pointerY.isNaN() &&
            pointerX >= left && pointerX <= left + w && pointerY >= bottom && pointerY <= bottom + h

        // A result mark decides the background first; correct, primary and hovered apply only
        // when the mark is Idle or absent.
        val bg = when (mark) {
            QuizOptionMark.Hit -> Color(0.12f, 0.40f, 0.22f, 0.96f)
            QuizOptionMark.FalsePositive -> Color(0.42f, 0.14f, 0.12f, 0.94f)
            QuizOptionMark.Miss -> Color(0.10f, 0.30f, 0.42f, 0.94f)
            QuizOptionMark.Idle, null -> when {
                correct -> Color(0.12f, 0.40f, 0.22f, 0.96f)
                primary -> Color(0.18f, 0.38f, 0.24f, 0.92f)
                hovered -> Color(0.16f, 0.40f, 0.26f, 0.88f)
                else -> Color(0.08f, 0.28f, 0.18f, 0.72f)
            }
        }
        val rim = when (mark) {
            QuizOptionMark.Hit -> QuizPalette.correctGreen
            QuizOptionMark.FalsePositive -> QuizPalette.falsePositiveRed
            QuizOptionMark.Miss -> QuizPalette.missAmber
            QuizOptionMark.Idle, null -> when {
                correct -> QuizPalette.correctGreen
                primary || hovered -> QuizPalette.gold
                else -> Color(0.8f, 0.88f, 0.7f, 0.40f)
            }
        }
        // The rim is at least 1.2 units thick and thicker for a correct chip.
        UiPlate.drawPlate(batch, px, left, bottom, w, h, bg, rim, maxOf(1.2f, Fonts.px(if (correct) 2.2f else 1.5f)))

        val lf = Fonts.button
        // The label wraps to the chip width minus 8 units of padding on each side, the same width
        // used when drawing, so the measured height matches the drawn text.
        glyphLayout.setText(lf, label, Color.WHITE, w - Fonts.px(16f), Align.center, true)
        // Text colour ignores the mark, so a marked chip that is also primary gets the warm
        // primary text colour.
        lf.color = when {
            correct -> Color(0.88f, 1f, 0.9f, 1f)
            primary || hovered -> Color(1f, 0.96f, 0.82f, 1f)
            else -> QuizPalette.ivory
        }
        // The font's y is the top of the text, so adding half the measured height centres the
        // wrapped block vertically in the chip.
        lf.draw(batch, label, left + Fonts.px(8f), bottom + h * 0.5f + glyphLayout.height * 0.5f, w - Fonts.px(16f), Align.center, true)
        // The font is shared, so its colour is reset to white after drawing.
        lf.color = Color.WHITE
    }
}
