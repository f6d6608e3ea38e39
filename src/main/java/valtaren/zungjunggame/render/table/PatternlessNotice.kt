package valtaren.zungjunggame.render.table

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.session.table.TableViewState

/**
 * Transient notice for the patternless-hand blocker, shown above the human's hand
 * while [TableViewState.isHumanDrawnPatternlessHand] holds and chicken hands are
 * not allowed.
 */
object PatternlessNotice {

    /** String-table key rendered by [text]. */
    const val KEY_TEXT: String = "table.patternless_hand_disallowed"

    /** Muted amber. */
    val COLOR: Color = Color(1f, 0.92f, 0.45f, 0.95f)

    /**
     * True while the notice must be displayed.
     */
    fun isApplicable(view: TableViewState, allowChickenHands: Boolean): Boolean =
        !allowChickenHands && view.isHumanDrawnPatternlessHand

    /** The localized notice string. */
    fun text(): String = L10n.get(KEY_TEXT)

    /**
     * Draw the notice centered on [handCenterX], placed from [bottomY] up by the
     * text height, clamped inside the screen width.
     */
    fun draw(
        batch: SpriteBatch,
        font: BitmapFont,
        handCenterX: Float,
        bottomY: Float,
        screenW: Float,
    ) {
        val text = text()
        val w = Fonts.textWidth(font, text)
        val h = Fonts.textHeight(font, text)
        val pad = Fonts.px(12f)
        // The text is centred on the hand, then kept at least pad from both screen edges.
        val desired = handCenterX - w * 0.5f
        // On a screen narrower than the text plus both pads, maxX falls to pad so coerceIn stays
        // valid and the text starts at the left pad.
        val maxX = (screenW - w - pad).coerceAtLeast(pad)
        val x = desired.coerceIn(pad, maxX)
        // bottomY plus h is passed because the text is drawn down from its y, so its bottom rests
        // near bottomY.
        Fonts.drawText(batch, font, text, x, bottomY + h, COLOR)
    }
}
