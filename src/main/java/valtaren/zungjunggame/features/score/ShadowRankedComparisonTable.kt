/*
 * Lays out and draws a Shadow Ranked result as a four-column table. It has a caption, a header
 * row, one row per opponent, a highlighted row for the player and an optional rating line. The
 * companion's columns measures each column's natural width from the header labels and every cell
 * string. Its metrics then scales those widths to fit the available width and sums every vertical
 * advance into blockH. draw walks the same advances top-down, so for metrics built from the same
 * comparison the y it returns equals startYTop minus blockH. One GlyphLayout is reused for all
 * measurements, and all fading goes through one mutable Color.
 */
package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.ShadowRankedFormat
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.seats.PlayerLabels
import kotlin.math.max

/**
 * Shadow Ranked comparison: the player's row against the opponents' rows.
 *
 * Column widths are measured against the widest string in each column (including
 * row names) so numbers and labels keep identical x-positions down the table.
 */
class ShadowRankedComparisonTable {

    /** Per-column pixel widths (right edge of [deltaW] is the table's right edge). */
    data class Columns(
        val nameW: Float,
        val ratingW: Float,
        val scoreW: Float,
        val deltaW: Float,
        val colGap: Float,
        /** Total width of the four columns incl. gaps before scaling. */
        val columnsW: Float,
        /** Widest of the columns, the caption and the rating line. */
        val contentW: Float,
    )

    /**
     * Sizing needs no table instance, so a caller can compute Columns and Metrics before drawing
     * and hand the Metrics to draw.
     */
    companion object {
        /**
         * Right-anchored column widths for [comparison], measured with the row font.
         */
        fun columns(
            comparison: ShadowRankedComparison,
            glyph: GlyphLayout,
            captionFont: BitmapFont,
            rowFont: BitmapFont,
        ): Columns {
            val colGap = Fonts.px(16f)
            // Each width starts from its header label, so short values never make a column
            // narrower than its heading; the name column starts from the player's label, which is
            // also the player row's name.
            var nameW = glyph.run { setText(rowFont, L10n.get("shadowRanked.score_you")); width }
            var ratingW = glyph.run { setText(rowFont, L10n.get("shadowRanked.col_rating")); width }
            var scoreW = glyph.run { setText(rowFont, L10n.get("shadowRanked.col_score")); width }
            var deltaW = glyph.run { setText(rowFont, L10n.get("shadowRanked.col_delta")); width }

            // Opponent rows can only widen columns; a null rating or delta becomes an empty string
            // and adds nothing beyond the header width.
            for (row in comparison.comparisons) {
                nameW = max(nameW, textWidth(glyph, rowFont, row.name))
                ratingW = max(ratingW, textWidth(glyph, rowFont, ratingCell(row.opponentRating)))
                scoreW = max(scoreW, textWidth(glyph, rowFont, ShadowRankedFormat.signedScore(row.opponentScore)))
                deltaW = max(deltaW, textWidth(glyph, rowFont, deltaCell(row.delta)))
            }
            // Player row name already measured via its label; include its score/delta/rating cells too.
            scoreW = max(scoreW, textWidth(glyph, rowFont, ShadowRankedFormat.signedScore(comparison.playerScore)))
            ratingW = max(ratingW, textWidth(glyph, rowFont, ratingCell(comparison.ratingBefore)))
            // These use the same formatters draw uses for the player row, so every string drawn
            // fits its column before scaling.
            deltaW = max(deltaW, textWidth(glyph, rowFont, ShadowRankedFormat.signedRating(comparison.ratingDelta)))

            // Three gaps separate four columns: widths 80, 60, 50 and 40 with a 16 gap give 278.
            val colsW = nameW + ratingW + scoreW + deltaW + colGap * 3f
            val titleW = textWidth(glyph, captionFont, captionText(comparison))
            val ratingLineW = textWidth(glyph, captionFont, ratingText(comparison))
            // contentW lets a caller size the surrounding panel to whichever is wider, the table
            // or the caption text; metrics itself scales only columnsW.
            val contentW = max(colsW, max(titleW, ratingLineW))
            return Columns(nameW, ratingW, scoreW, deltaW, colGap, colsW, contentW)
        }

        /**
         * Turns measured Columns into draw-time Metrics for one inner width: caption and rating
         * heights are measured wrapped at that width, all column widths and the gap share one fit
         * scale so they keep their proportions, and every advance draw subtracts is summed into
         * blockH.
         */
        fun metrics(
            columns: Columns,
            innerW: Float,
            glyph: GlyphLayout,
            captionFont: BitmapFont,
            rowFont: BitmapFont,
            comparison: ShadowRankedComparison,
        ): Metrics {
            // Clamped to 1 so a zero or negative width never reaches wrapped measuring or the fit
            // scale.
            val wrapW = innerW.coerceAtLeast(1f)
            val captionH = textBlockH(glyph, captionFont, captionText(comparison), wrapW)
            val ratingLine = ratingText(comparison)
            // With no ratingAfter the rating line has zero height, though ratingGap is still
            // counted below.
            val ratingH = if (ratingLine.isEmpty()) 0f else textBlockH(glyph, captionFont, ratingLine, wrapW)
            // Scale the column widths to fit the wrap width.
            val scale = Fonts.fitScale(columns.columnsW, wrapW)

            val gap = Fonts.px(18f)
            val dividerH = Fonts.px(1.5f).coerceAtLeast(1f)
            val titleGapTop = Fonts.px(10f)
            val captionGap = Fonts.px(8f)
            val headerGap = Fonts.px(4f)
            // Header, opponent rows and player row all use the row font's line height.
            val rowH = rowFont.lineHeight
            val rowGap = Fonts.px(4f)
            val footerGap = Fonts.px(8f)
            val ratingGap = Fonts.px(6f)

            val nRows = comparison.comparisons.size
            // n rows need n-1 gaps: 3 rows of 20 with gap 4 give 68; zero rows give 0 rather than
            // a negative gap.
            val bodyH = if (nRows == 0) {
                0f
            } else {
                nRows * rowH + (nRows - 1) * rowGap
            }

            // The order and terms here must mirror the subtractions in draw (top gap, divider,
            // caption, header, divider, body, divider, player row, rating line), or the y draw
            // returns disagrees with blockH.
            val blockH = gap +
                dividerH + titleGapTop +
                captionH + captionGap +
                rowH + headerGap +
                dividerH + headerGap +
                bodyH +
                footerGap +
                dividerH + footerGap +
                rowH + ratingGap +
                ratingH

            return Metrics(
                gap = gap,
                dividerH = dividerH,
                titleGapTop = titleGapTop,
                captionH = captionH,
                captionGap = captionGap,
                headerH = rowH,
                headerGap = headerGap,
                rowH = rowH,
                rowGap = rowGap,
                footerGap = footerGap,
                footerH = rowH,
                ratingGap = ratingGap,
                ratingH = ratingH,
                nameW = columns.nameW * scale,
                ratingW = columns.ratingW * scale,
                scoreW = columns.scoreW * scale,
                deltaW = columns.deltaW * scale,
                colGap = columns.colGap * scale,
                blockH = blockH,
            )
        }

        /**
         * Shared by measuring and drawing so the measured caption is exactly the drawn one.
         */
        private fun captionText(comparison: ShadowRankedComparison): String =
            L10n.format("shadowRanked.caption", comparison.publicId)

        /**
         * Empty when ratingAfter is null; both metrics and draw treat an empty result as "no
         * rating line".
         */
        private fun ratingText(comparison: ShadowRankedComparison): String =
            comparison.ratingAfter?.let { L10n.format("shadowRanked.rating", ShadowRankedFormat.ratingValue(it.toDouble())) }.orEmpty()

        /**
         * A null rating becomes an empty cell rather than a placeholder.
         */
        private fun ratingCell(value: Double?): String =
            value?.let { ShadowRankedFormat.ratingValue(it) }.orEmpty()

        private fun deltaCell(value: Double?): String =
            value?.let { ShadowRankedFormat.signedRating(it) }.orEmpty()

        /**
         * The width must be read right after setText, since the same layout is reused by every
         * measurement.
         */
        private fun textWidth(glyph: GlyphLayout, font: BitmapFont, text: String): Float {
            glyph.setText(font, text)
            return glyph.width
        }

        /**
         * Empty text takes no height; otherwise the text is wrapped at wrapW and the part of a
         * line below cap height is added, e.g. lineHeight 24 and capHeight 16 add 8 to the layout
         * height.
         */
        private fun textBlockH(glyph: GlyphLayout, font: BitmapFont, text: String, wrapW: Float): Float {
            if (text.isEmpty()) return 0f
            glyph.setText(font, text, Color.WHITE, wrapW, Align.left, true)
            val extraDescent = (font.lineHeight - font.capHeight).coerceAtLeast(0f)
            return if (extraDescent > 0f) glyph.height + extraDescent else glyph.height
        }
    }

    /** Scaled column widths + vertical advances for one render pass. */
    data class Metrics(
        val gap: Float,
        val dividerH: Float,
        val titleGapTop: Float,
        val captionH: Float,
        val captionGap: Float,
        val headerH: Float,
        val headerGap: Float,
        val rowH: Float,
        val rowGap: Float,
        val footerGap: Float,
        val footerH: Float,
        val ratingGap: Float,
        val ratingH: Float,
        val nameW: Float,
        val ratingW: Float,
        val scoreW: Float,
        val deltaW: Float,
        val colGap: Float,
        val blockH: Float,
    )

    /**
     * Returned by fade and overwritten on every call, so each result is copied into a font color
     * with set before the next fade.
     */
    private val tint = Color()
    /**
     * Handed to PlayerLabels.botNameTint for bot names, kept apart from tint so fading the name
     * does not overwrite it mid-use.
     */
    private val botTint = Color()

    /**
     * Draws the table top-down from [startYTop], skipping parts outside [viewBottom]..[viewTop];
     * returns the y below the block.
     */
    fun draw(
        batch: SpriteBatch,
        px: Texture,
        comparison: ShadowRankedComparison,
        metrics: Metrics,
        contentLeft: Float,
        contentRight: Float,
        startYTop: Float,
        viewTop: Float,
        viewBottom: Float,
        captionFont: BitmapFont,
        rowFont: BitmapFont,
        alpha: Float,
        fontScale: Float = 1f,
    ): Float {
        val c = ScoreBreakdownPalette
        /**
         * Clamped so caption wrapping always gets a positive width.
         */
        val innerW = (contentRight - contentLeft).coerceAtLeast(1f)
        var y = startYTop - metrics.gap
        /**
         * Each section draws only when its band overlaps the view, but y advances either way so
         * later sections stay aligned.
         */
        if (y >= viewBottom && y <= viewTop + metrics.dividerH) {
            batch.setColor(0.93f, 0.9f, 0.8f, alpha * 0.35f)
            batch.draw(px, contentLeft, y - metrics.dividerH, contentRight - contentLeft, metrics.dividerH)
            // Resets the batch tint so later sprite draws are not coloured by the divider.
            batch.color = Color.WHITE
        }
        y -= metrics.dividerH + metrics.titleGapTop
        /**
         * Wraps at innerW, matching the width metrics used to compute captionH.
         */
        if (y >= viewBottom && y - metrics.captionH <= viewTop) {
            captionFont.color.set(fade(c.TOTAL_GOLD, alpha))
            captionFont.draw(
                batch,
                captionText(comparison),
                contentLeft,
                y,
                innerW,
                Align.left,
                true,
            )
            captionFont.color = Color.WHITE
        }
        y -= metrics.captionH + metrics.captionGap

        val hdrY = y
        if (hdrY >= viewBottom && hdrY - metrics.headerH <= viewTop) {
            // The header passes an empty name so the name column stays blank above the row names.
            drawNumericRow(
                batch, rowFont, contentLeft, hdrY,
                "",
                c.TEXT_MUTED,
                L10n.get("shadowRanked.col_rating"),
                c.TEXT_MUTED,
                L10n.get("shadowRanked.col_score"),
                c.TEXT_MUTED,
                L10n.get("shadowRanked.col_delta"),
                c.TEXT_MUTED,
                metrics, alpha, fontScale,
            )
        }
        y -= metrics.headerH + metrics.headerGap

        /**
         * rule does its own visibility check against the view.
         */
        rule(batch, px, contentLeft, contentRight, y, viewTop, viewBottom, metrics.dividerH, alpha * 0.35f)
        y -= metrics.dividerH + metrics.headerGap

        val lastIdx = comparison.comparisons.lastIndex
        for ((i, row) in comparison.comparisons.withIndex()) {
            if (y >= viewBottom && y - metrics.rowH <= viewTop) {
                val nameColor = if (row.isBot) {
                    PlayerLabels.botNameTint(c.SETTLE_NAME, botTint)
                } else {
                    c.SETTLE_NAME
                }
                drawNumericRow(
                    batch, rowFont, contentLeft, y,
                    row.name, nameColor,
                    row.opponentRating?.let { ShadowRankedFormat.ratingValue(it) }.orEmpty(),
                    c.SETTLE_BEFORE,
                    ShadowRankedFormat.signedScore(row.opponentScore), c.SETTLE_AFTER,
                    row.delta?.let { ShadowRankedFormat.signedRating(it) }.orEmpty(),
                    row.delta?.let { c.valueColor(it) } ?: c.TEXT_MUTED,
                    metrics, alpha, fontScale,
                )
            }
            y -= metrics.rowH
            // No gap after the last row, matching the n-1 gaps in bodyH.
            if (i < lastIdx) y -= metrics.rowGap
        }

        y -= metrics.footerGap
        rule(batch, px, contentLeft, contentRight, y, viewTop, viewBottom, metrics.dividerH, alpha * 0.45f)
        y -= metrics.dividerH + metrics.footerGap

        val playerY = y
        if (playerY >= viewBottom && playerY - metrics.footerH <= viewTop) {
            // Faint highlight behind the player's own row.
            val lift = Fonts.px(2f)
            val liftTop = playerY + lift
            val liftBot = playerY - metrics.footerH + Fonts.px(2f)
            batch.setColor(1f, 1f, 1f, 0.06f * alpha)
            batch.draw(
                px,
                contentLeft - Fonts.px(4f),
                liftBot,
                Fonts.px(8f) + (contentRight - contentLeft),
                liftTop - liftBot,
            )
            batch.color = Color.WHITE
            // The player row takes its rating, score and delta from the comparison itself, with
            // the delta always present.
            drawNumericRow(
                batch, rowFont, contentLeft, playerY,
                L10n.get("shadowRanked.score_you"),
                c.TEXT_IVORY,
                comparison.ratingBefore?.let { ShadowRankedFormat.ratingValue(it.toDouble()) }.orEmpty(),
                c.SETTLE_BEFORE,
                ShadowRankedFormat.signedScore(comparison.playerScore), c.TOTAL_GOLD,
                ShadowRankedFormat.signedRating(comparison.ratingDelta),
                c.valueColor(comparison.ratingDelta),
                metrics, alpha, fontScale,
            )
        }
        y -= metrics.footerH + metrics.ratingGap

        val ratingLine = ratingText(comparison)
        /**
         * The returned y is the same in both branches; the branch only decides whether the line is
         * drawn.
         */
        val out = if (ratingLine.isEmpty()) {
            y - metrics.ratingH
        } else {
            if (y >= viewBottom && y - metrics.ratingH <= viewTop) {
                captionFont.color.set(fade(c.TOTAL_GOLD, alpha))
                captionFont.draw(batch, ratingLine, contentLeft, y, innerW, Align.left, true)
                captionFont.color = Color.WHITE
            }
            y - metrics.ratingH
        }
        /**
         * Leaves rowFont white for whatever draws with it next.
         */
        rowFont.color = Color.WHITE
        return out
    }

    /**
     * Draws the name left-aligned and the other three cells right-aligned in their scaled widths,
     * advancing x by width plus colGap, so cells line up under the header: with left 0, nameW 80
     * and gap 16 the rating column starts at 96. Wrapping is off, so overlong text is not wrapped.
     */
    private fun drawNumericRow(
        batch: SpriteBatch,
        font: BitmapFont,
        left: Float,
        baseline: Float,
        name: String,
        nameColor: Color,
        rating: String,
        ratingColor: Color,
        score: String,
        scoreColor: Color,
        delta: String,
        deltaColor: Color,
        metrics: Metrics,
        alpha: Float,
        fontScale: Float,
    ) {
        Fonts.withFaceScale(font, fontScale) {
            var x = left
            font.color.set(fade(nameColor, alpha))
            font.draw(batch, name, x, baseline, metrics.nameW, Align.left, false)
            x += metrics.nameW + metrics.colGap
            font.color.set(fade(ratingColor, alpha))
            font.draw(batch, rating, x, baseline, metrics.ratingW, Align.right, false)
            x += metrics.ratingW + metrics.colGap
            font.color.set(fade(scoreColor, alpha))
            font.draw(batch, score, x, baseline, metrics.scoreW, Align.right, false)
            x += metrics.scoreW + metrics.colGap
            font.color.set(fade(deltaColor, alpha))
            font.draw(batch, delta, x, baseline, metrics.deltaW, Align.right, false)
            // Resets the font to white before fontScale's block ends so later text is not left
            // tinted.
            font.color = Color.WHITE
        }
    }

    private fun rule(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        right: Float,
        y: Float,
        viewTop: Float,
        viewBottom: Float,
        ruleH: Float,
        alpha: Float,
    ) {
        // Visible when y is between viewBottom and viewTop + ruleH, so a rule just above the view
        // top still draws.
        if (y < viewBottom || y > viewTop + ruleH) return
        batch.setColor(0.93f, 0.9f, 0.8f, alpha)
        batch.draw(px, left, y - ruleH, right - left, ruleH)
        batch.color = Color.WHITE
    }

    /**
     * Multiplies the source alpha by the fade, e.g. 0.8 at fade 0.5 gives 0.4, and returns the
     * shared tint, not a new Color.
     */
    private fun fade(src: Color, alpha: Float): Color {
        tint.set(src.r, src.g, src.b, src.a * alpha)
        return tint
    }
}
