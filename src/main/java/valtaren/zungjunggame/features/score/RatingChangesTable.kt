package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.online.RatingSeatLine
import valtaren.zungjunggame.render.seats.PlayerLabels
import kotlin.math.max

/**
 * The rating-changes block: an optional divider rule, a caption, and one row per
 * seat with the name followed by the rating before, the signed delta and the
 * rating after. [measure] sizes the columns; [draw] renders the block.
 *
 * A pending row shows a single "rating pending" cell in place of the three
 * score columns.
 */
class RatingChangesTable {
    /**
     * The four column widths plus the layout metrics.
     * [contentW] is the block's total width from the content-left edge (the
     * widest of the caption and the row data); [blockH] is the full section
     * height (gap + rule + caption + rows).
     */
    data class ColumnMetrics(
        val nameW: Float,
        val beforeW: Float,
        val deltaW: Float,
        val afterW: Float,
        val colGap: Float,
        val contentW: Float,
        val blockH: Float,
    )

    /**
     * Measure every column against the live font plus one reusable [GlyphLayout].
     * Only the [caption] uses [captionFont]; every row uses [font].
     */
    fun measure(
        lines: List<RatingSeatLine>,
        font: BitmapFont,
        glyph: GlyphLayout,
        captionFont: BitmapFont = font,
        caption: String = L10n.get("hand.rating_changes"),
        colGap: Float = Fonts.px(16f),
        minNameW: Float = 0f,
        minBeforeW: Float = 0f,
        minDeltaW: Float = 0f,
        minAfterW: Float = 0f,
        dividerH: Float = max(1f, Fonts.px(1.5f)),
        sectionGap: Float = Fonts.px(18f),
        titleGapTop: Float = Fonts.px(10f),
        titleGapBottom: Float = Fonts.px(8f),
        rowGap: Float = Fonts.px(4f),
    ): ColumnMetrics {
        if (lines.isEmpty()) {
            // An empty list takes no space, matching draw, which returns startYTop unchanged for
            // empty lines.
            return ColumnMetrics(0f, 0f, 0f, 0f, colGap, 0f, 0f)
        }
        var nameW = minNameW
        var beforeW = minBeforeW
        var deltaW = minDeltaW
        var afterW = minAfterW
        for ((name, before, delta, after, _, _, _, pending) in lines) {
            glyph.setText(font, name)
            nameW = max(nameW, glyph.width)
            if (pending) {
                // Spread any overflow of the pending text evenly over the three score columns.
                glyph.setText(font, L10n.get("history.rating_pending"))
                val pendingW = glyph.width
                val scoresW = beforeW + deltaW + afterW + 2f * colGap
                // Widths are only ever widened, never shrunk, so a pending row measured early uses
                // the score widths seen so far; rows after it can still grow the columns.
                if (pendingW > scoresW) {
                    // Example: pending text 120 wide against 40 + 30 + 40 + 2 * 16 = 142 needs
                    // nothing; against 100 it adds 20 / 3 ≈ 6.7 to each of the three columns.
                    val extra = (pendingW - scoresW) / 3f
                    beforeW += extra
                    deltaW += extra
                    afterW += extra
                }
                continue
            }
            glyph.setText(font, before.toString())
            beforeW = max(beforeW, glyph.width)
            glyph.setText(font, ScoreBreakdownPalette.formatSignedDelta(delta))
            deltaW = max(deltaW, glyph.width)
            glyph.setText(font, after.toString())
            afterW = max(afterW, glyph.width)
        }
        // Floor the score columns at four digits, and the delta at a signed four digits.
        glyph.setText(font, "0000")
        beforeW = max(beforeW, glyph.width)
        afterW = max(afterW, glyph.width)
        glyph.setText(font, "+0000")
        deltaW = max(deltaW, glyph.width)
        glyph.setText(captionFont, caption)
        val captionW = glyph.width
        val captionH = captionFont.lineHeight
        /**
         * The three gaps sit between the four columns; there is no trailing gap after the after
         * column.
         */
        val contentW = max(captionW, nameW + beforeW + deltaW + afterW + 3f * colGap)
        val rowH = font.lineHeight
        // gap + rule, caption, n data rows.
        val blockH = sectionGap + dividerH + titleGapTop + captionH + titleGapBottom +
            lines.size * rowH + (lines.size - 1).coerceAtLeast(0) * rowGap
        return ColumnMetrics(nameW, beforeW, deltaW, afterW, colGap, contentW, blockH)
    }

    /**
     * Draw the block from [startYTop] downwards: optional rule, caption, then one
     * row per line, culled against [viewTop]/[viewBottom]. The column widths come
     * from [measure].
     *
     * Returns the y below the last row, or [startYTop] unchanged when [lines] is
     * empty. The y advances by `rowH + rowGap` per row regardless of culling.
     */
    @Suppress("LongParameterList")
    fun draw(
        batch: SpriteBatch,
        px: Texture,
        lines: List<RatingSeatLine>,
        contentLeft: Float,
        contentRight: Float,
        startYTop: Float,
        viewTop: Float,
        viewBottom: Float,
        nameW: Float,
        beforeW: Float,
        deltaW: Float,
        afterW: Float,
        colGap: Float,
        rowH: Float,
        rowGap: Float,
        dividerH: Float,
        sectionGap: Float,
        titleGapTop: Float,
        titleGapBottom: Float,
        font: BitmapFont,
        captionFont: BitmapFont = font,
        caption: String = L10n.get("hand.rating_changes"),
        alpha: Float,
        drawDivider: Boolean = true,
    ): Float {
        if (lines.isEmpty()) {
            return startYTop
        }
        val p = ScoreBreakdownPalette
        var yTop = startYTop
        if (drawDivider) {
            // Hairline rule, then the caption just beneath.
            val ruleY = yTop - sectionGap
            // The dividerH slack on the upper bound keeps a rule whose top edge is just above the
            // view from being culled while its body is still visible.
            if (ruleY >= viewBottom && ruleY <= viewTop + dividerH) {
                batch.setColor(0.93f, 0.90f, 0.80f, 0.35f * alpha)
                batch.draw(px, contentLeft, ruleY - dividerH, contentRight - contentLeft, dividerH)
                batch.setColor(Color.WHITE)
            }
            // The cursor advances past the rule even when it was culled, so later rows keep their
            // positions while scrolling.
            yTop = ruleY - (dividerH + titleGapTop)
        }

        if (caption.isNotEmpty()) {
            if (yTop >= viewBottom && yTop - captionFont.lineHeight <= viewTop) {
                captionFont.color.set(fade(p.TOTAL_GOLD, alpha))
                captionFont.draw(batch, caption, contentLeft, yTop)
                captionFont.setColor(Color.WHITE)
            }
            // Advanced regardless of culling; an empty caption takes no height here, though
            // measure still counts captionH and both title gaps.
            yTop -= captionFont.lineHeight + titleGapBottom
        }

        val highlightPadY = Fonts.px(2f)
        for ((name, before, delta, after, isHuman, isBot, _, pending) in lines) {
            val baselineY = yTop
            // Row bounds extend 2 px above the baseline and stop 2 px short of a full line height
            // below it, framing the highlight band.
            val rowBottom = baselineY - rowH + Fonts.px(2f)
            val rowTop = baselineY + highlightPadY
            // Culling uses the baseline and row bottom, so a row partly off either edge is still
            // drawn.
            if (baselineY >= viewBottom && rowBottom <= viewTop) {
                if (isHuman) {
                    batch.setColor(1f, 1f, 1f, 0.06f * alpha)
                    batch.draw(
                        px,
                        contentLeft - Fonts.px(4f),
                        rowBottom,
                        contentRight - contentLeft + Fonts.px(8f),
                        rowTop - rowBottom,
                    )
                    batch.setColor(Color.WHITE)
                }

                var x = contentLeft
                val nameColor =
                    when {
                        // Bot tint is checked first, so a row flagged both bot and human gets the
                        // bot colour.
                        isBot -> PlayerLabels.botNameTint(p.SETTLE_NAME, scratchBotColor)
                        isHuman -> p.TEXT_IVORY
                        else -> p.SETTLE_NAME
                    }
                // Name — left-aligned.
                font.color.set(fade(nameColor, alpha))
                font.draw(batch, name, x, baselineY, nameW, Align.left, false)
                x += nameW + colGap
                if (pending) {
                    // One cell spanning the remaining width, right-aligned.
                    font.color.set(fade(p.TEXT_MUTED, alpha))
                    // Clamped to at least 1 so a narrow content area never passes a zero or
                    // negative target width to the font.
                    val written = (contentRight - x).coerceAtLeast(1f)
                    font.draw(batch, L10n.get("history.rating_pending"), x, baselineY, written, Align.right, false)
                } else {
                    // Before, signed delta and after, each right-aligned in its column.
                    font.color.set(fade(p.SETTLE_BEFORE, alpha))
                    font.draw(batch, before.toString(), x, baselineY, beforeW, Align.right, false)
                    x += beforeW + colGap
                    val dc = ScoreBreakdownPalette.valueColor(delta)
                    font.color.set(fade(dc, alpha))
                    font.draw(batch, ScoreBreakdownPalette.formatSignedDelta(delta), x, baselineY, deltaW, Align.right, false)
                    x += deltaW + colGap
                    font.color.set(fade(p.SETTLE_AFTER, alpha))
                    font.draw(batch, after.toString(), x, baselineY, afterW, Align.right, false)
                }
                // Restores the shared font colour so other text drawn with it is not left faded.
                font.setColor(Color.WHITE)
            }
            // Stepping happens outside the culling check so off-screen rows still consume their
            // height.
            yTop -= rowH + rowGap
        }
        return yTop
    }

    // Reused to avoid a per-frame Color allocation.
    private val tint = Color()

    /**
     * Returns the one shared tint instance; each result must be consumed (set into a colour)
     * before the next call overwrites it.
     */
    private fun fade(
        c: Color,
        alpha: Float,
    ): Color {
        tint.set(c.r, c.g, c.b, c.a * alpha)
        return tint
    }

    /**
     * Scratch colour handed to botNameTint for each bot row; its value is only valid until the
     * next bot row is drawn.
     */
    private val scratchBotColor = Color()
}
