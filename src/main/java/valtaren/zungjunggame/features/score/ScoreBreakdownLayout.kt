/*
 * Computes the on-screen geometry of the hand-end score breakdown card, both expanded and folded,
 * together with the action chips below it. `measure` works in a fixed order. It first measures
 * every text column with one shared `GlyphLayout` to pick the card width and a body shrink scale.
 * It then derives vertical heights using that scale and fits the card into the available viewport.
 * Finally it interpolates between the expanded and collapsed sizes by the eased fold progress and
 * parks the whole block. Because each `setText` overwrites the glyph's width and height, every
 * read of `glyph.width` or `glyph.height` depends on the call just before it.
 */
package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.render.handend.HandEndActionChrome
import valtaren.zungjunggame.render.handend.HandEndPlacedChip
import valtaren.zungjunggame.render.tiles.TileEasing
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.ParkGeometry
import valtaren.zungjunggame.render.ui.VerticalScrollbar

/**
 * Measured geometry of the hand-end score breakdown: an expanded card that folds into a compact
 * strip, with the action chips placed below it.
 */
internal data class ScoreBreakdownLayout(
    val panel: Panel,
    val block: Block,
    val parkX: Float,
    val parkY: Float,
    val expandedAlpha: Float,
    val collapsedAlpha: Float,
    val body: Body,
    val chrome: Chrome,
    val pattern: Pattern,
    val settle: Settle,
    val compact: Compact,
    val actions: Actions,
    val result: Result,
    val duration: Duration,
    /** `null` when the input has no shadow-ranked comparison. */
    val comparison: ShadowRankedComparisonTable.Metrics?,
) {
    /**
     * Card rectangle at the current fold progress, in screen coordinates; `left` already includes
     * the park offset.
     */
    internal data class Panel(val left: Float, val bottom: Float, val w: Float, val h: Float)
    /**
     * Panel plus action footer: `w` is the wider of the panel and the chip block, and `h` is the
     * panel height plus the footer height.
     */
    internal data class Block(val left: Float, val bottom: Float, val w: Float, val h: Float)
    /**
     * `height` is the visible body window (panel height minus chrome, never below 0), while
     * `contentH` is the full content height and may exceed it when the body scrolls; `scale` is
     * the shrink factor for body text.
     */
    internal data class Body(
        val bottom: Float,
        val height: Float,
        val contentH: Float,
        val padX: Float,
        val scale: Float,
    )

    /**
     * `collapseBottom` moves the collapse button from the top-right corner toward the panel's
     * vertical centre as fold goes from 0 to 1; `titleTop` is the headline top, centred inside the
     * title band.
     */
    internal data class Chrome(
        val inset: Float,
        val slot: Float,
        val drawSide: Float,
        val collapseLeft: Float,
        val collapseBottom: Float,
        val titleTop: Float,
        val titleAreaW: Float,
    )

    /**
     * `topInset` is extra space above the first pattern row, so row icons taller than the text are
     * not clipped; `scoreSample` is the score column width.
     */
    internal data class Pattern(
        val infoSide: Float,
        val infoColW: Float,
        val topInset: Float,
        val rowH: Float,
        val rowGap: Float,
        val totalH: Float,
        val totalGap: Float,
        val dividerH: Float,
        val scoreSample: Float,
    )

    /**
     * Column widths arrive already multiplied by the settlement scale, and `nameW` also absorbs
     * leftover width; the defaults equal the values `measure` passes explicitly.
     */
    internal data class Settle(
        val gap: Float,
        val rowH: Float,
        val rowGap: Float,
        val nameW: Float,
        val beforeW: Float,
        val deltaW: Float,
        val afterW: Float,
        val colGap: Float,
        val ratingSectionGap: Float = Fonts.px(18f),
        val ratingTitleGapTop: Float = Fonts.px(10f),
        val ratingTitleGapBottom: Float = Fonts.px(8f),
    )

    internal data class Compact(val padX: Float, val gap: Float)
    /**
     * `chips` are already positioned at the block bottom, centred on the shifted block centre.
     */
    internal data class Actions(val show: Boolean, val chips: List<HandEndPlacedChip>, val height: Float)
    /**
     * `slot` decides where `line` is drawn; `lineH` is 0 when the line is empty.
     */
    internal data class Result(val line: String, val lineH: Float, val gapBottom: Float, val slot: ResultSlot)

    /** Optional duration line; an empty line takes no height in the body. */
    internal data class Duration(val line: String, val lineH: Float, val gapBottom: Float)

    companion object {
        /** Fold-collapse tween duration in seconds. */
        const val FOLD_ANIM_SEC = 0.22f

        const val DRAG_SLOP_DP = 8f

        /**
         * The expanded body alpha reaches 0 at eased fold 0.45, so fold 0.225 gives alpha 0.5.
         */
        private const val BODY_FADE_END = 0.45f
        /**
         * Compact content starts fading in at fold 0.55 and is fully visible at 1, so fold 0.775
         * gives (0.775 - 0.55) / 0.45 = 0.5; between 0.45 and 0.55 neither layer is visible.
         */
        private const val COMPACT_FADE_START = 0.55f

        /**
         * Trims the game result; a null or blank result yields an empty line in slot None, and
         * with rating lines present the line becomes the rating section's caption instead of a
         * body line.
         */
        internal fun resolveResult(gameResult: String?, hasRatingLines: Boolean): ResolvedResult {
            val line = gameResult?.trim()?.takeIf { it.isNotEmpty() } ?: return ResolvedResult("", ResultSlot.None)
            if (!hasRatingLines) return ResolvedResult(line, ResultSlot.Body)
            return ResolvedResult(line, ResultSlot.RatingCaption)
        }

        /**
         * Widths come first because the body scale depends on them, heights next because they use
         * the scale, then viewport fitting, fold interpolation and parking.
         */
        fun measure(
            input: ScoreBreakdownMeasureInput,
            glyph: GlyphLayout,
        ): ScoreBreakdownLayout {
            val rowFont = Fonts.body
            val totalFont = Fonts.labelActive
            val settleFont = Fonts.body
            val components = input.details.components
            val totalLabel = L10n.get("scores.total")
            val headlineFont = Fonts.labelActive
            val comparisonIn = input.comparison
            val resultPlan = resolveResult(input.gameResult, hasRatingLines = input.ratingLines.isNotEmpty())
            val resultLine = resultPlan.line
            // A result placed in the caption slot replaces the localized rating-changes heading,
            // both when measured and when measured for height.
            val ratingCaption =
                if (resultPlan.slot == ResultSlot.RatingCaption) resultLine
                else L10n.get("hand.rating_changes")

            val resultGap = Fonts.px(12f)
            // --- Pattern table: tight rows (icon only sets row minimum) ---
            val infoSide = maxOf(Fonts.px(22f), rowFont.lineHeight + Fonts.px(2f)).coerceAtMost(Fonts.px(28f))
            val infoGap = Fonts.px(8f)
            // With no components the info column takes no width, so the name column starts at the
            // body's left edge.
            val infoColW = if (components.isEmpty()) 0f else infoSide + infoGap
            val totalLabelW = Fonts.textWidth(totalFont, totalLabel)
            var patternNameW = 0f
            for (component in components) {
                patternNameW = maxOf(patternNameW, Fonts.textWidth(rowFont, ScoreBreakdownPalette.patternDisplayName(component)))
            }
            // The name column fits both the widest pattern name and the total label, since both
            // share the column.
            val nameColW = maxOf(totalLabelW, patternNameW)
            val scoreSample = maxScoreWidth(glyph, rowFont, totalFont, components.map { it.points }, input.details.totalScore)
            val colGap = Fonts.px(28f)
            // --- Chrome ---
            val portrait = input.screenH > input.screenW
            val pad = Fonts.px(if (portrait) 16f else 28f)
            val chromeSide = CloseButton.defaultSide()
            val chromeInset = CloseButton.cornerInset()
            // Reserved on each side of the title so the headline stays centred between the corner
            // buttons; the title area subtracts it twice.
            val chromeSlot = chromeInset + chromeSide
            val titleGapX = Fonts.px(10f)
            val headerGap = Fonts.px(12f)
            val rowGap = Fonts.px(6f)
            val totalGap = Fonts.px(12f)
            val settleGap = Fonts.px(14f)
            val settleRowGap = Fonts.px(4f)
            // Kept at least 1 pixel so the divider never rounds away on low-density screens.
            val dividerH = (Fonts.px(1.5f)).coerceAtLeast(1f)

            // Settlement and rating rows share the same four columns, so each width is the maximum
            // over both lists.
            var seatNameW = 0f
            var beforeW = 0f
            var deltaW = 0f
            var afterW = 0f
            for (line in input.settlement) {
                glyph.setText(settleFont, line.name)
                seatNameW = maxOf(seatNameW, glyph.width)
                glyph.setText(settleFont, line.before.toString())
                beforeW = maxOf(beforeW, glyph.width)
                glyph.setText(settleFont, ScoreBreakdownPalette.formatSignedDelta(line.delta))
                deltaW = maxOf(deltaW, glyph.width)
                glyph.setText(settleFont, line.after.toString())
                afterW = maxOf(afterW, glyph.width)
            }
            for (line in input.ratingLines) {
                glyph.setText(settleFont, line.name)
                seatNameW = maxOf(seatNameW, glyph.width)
                // Pending rating rows contribute only their name width, since they show status
                // text instead of numbers.
                if (!line.pending) {
                    glyph.setText(settleFont, line.before.toString())
                    beforeW = maxOf(beforeW, glyph.width)
                    glyph.setText(settleFont, ScoreBreakdownPalette.formatSignedDelta(line.delta))
                    deltaW = maxOf(deltaW, glyph.width)
                    glyph.setText(settleFont, line.after.toString())
                    afterW = maxOf(afterW, glyph.width)
                }
            }
            beforeW = maxOf(beforeW, glyph.also { it.setText(settleFont, "0000") }.width)
            afterW = maxOf(afterW, glyph.width)
            // The delta column is floored at a sign plus four digits.
            deltaW = maxOf(deltaW, glyph.also { it.setText(settleFont, "+0000") }.width)
            val settleColGap = Fonts.px(16f)
            // The settlement table width is its four columns plus three gaps.
            val settleContentW = seatNameW + beforeW + deltaW + afterW + settleColGap * 3f

            var ratingContentW = 0f
            val ratingSectionGap = Fonts.px(18f)
            val ratingTitleGapTop = Fonts.px(10f)
            val ratingTitleGapBottom = Fonts.px(8f)
            // Rating width covers the caption in the total font and, for pending rows, the name
            // plus a gap plus the pending status text.
            if (input.ratingLines.isNotEmpty()) {
                ratingContentW = maxOf(ratingContentW, glyph.also { it.setText(totalFont, ratingCaption) }.width)
                for (line in input.ratingLines) {
                    if (line.pending) {
                        val statusW = glyph.also { it.setText(settleFont, L10n.get("history.rating_pending")) }.width
                        ratingContentW = maxOf(ratingContentW, seatNameW + settleColGap + statusW)
                    }
                }
            }

            val avail = OverlayViewport.available(input.screenW, input.screenH)
            val bodyContentW = infoColW + nameColW + colGap + scoreSample

            val headlineW = glyph.also { it.setText(headlineFont, input.headline) }.width
            // The result line is measured only when there is one.
            var resultContentW = 0f
            var resultLineH = 0f
            if (resultLine.isNotEmpty()) {
                glyph.setText(headlineFont, resultLine)
                resultContentW = glyph.width
                resultLineH = glyph.height
            }
            // A null or blank duration becomes empty and adds neither width nor height.
            val durationLine = input.durationLabel?.trim() ?: ""
            var durationContentW = 0f
            var durationLineH = 0f
            if (durationLine.isNotEmpty()) {
                glyph.setText(rowFont, durationLine)
                durationContentW = glyph.width
                durationLineH = glyph.height
            }

            // Shadow-ranked comparison table columns, when a comparison is present.
            val comparisonColumns = comparisonIn?.let { ShadowRankedComparisonTable.columns(it, glyph, totalFont, settleFont) }
            val comparisonRawW = comparisonColumns?.contentW ?: 0f
            // The card is sized to the widest of every section, including the comparison table.
            val maxContentW = maxOf(bodyContentW, headlineW, settleContentW, ratingContentW, resultContentW, durationContentW, comparisonRawW)
            // Content plus padding, at least 280 px, capped at 92% of screen width and at the
            // available width, with the cap applied last. For example, content 900, pad 28, screen
            // 800 and available 760 give 956, capped to 736.
            val expandedW = maxOf(Fonts.px(280f), maxContentW + pad * 2f)
                .coerceAtMost(minOf(input.screenW * 0.92f, avail.width))
            val innerW = expandedW - pad * 2f
            val settleScale = Fonts.fitScale(settleContentW, innerW)
            // True when the widest section does not fit the inner width, which is the only case
            // where body text shrinks.
            val capped = Fonts.fitScale(maxContentW, innerW) < 1f
            // Uses the smallest of the fit scales for pattern names (in the space left after icon,
            // gap and score), the settlement table, the headline in its title area and the
            // comparison columns.
            val bodyScale =
                if (!capped) 1f
                else {
                    val nameAvailW = (innerW - infoColW - colGap - scoreSample).coerceAtLeast(1f)
                    val headerAvailW = (expandedW - chromeSlot * 2f - titleGapX).coerceAtLeast(1f)
                    val headlineScale = Fonts.fitScale(headlineW, headerAvailW)
                    val colScale = Fonts.fitScale(comparisonColumns?.columnsW ?: 0f, innerW)
                    minOf(
                        Fonts.fitScale(patternNameW, nameAvailW),
                        settleScale,
                        headlineScale,
                        colScale,
                    )
                }
            val titleAreaW = (expandedW - chromeSlot * 2f - titleGapX).coerceAtLeast(1f)
            // Wraps the headline at the title width divided by the scale, centred, so that after
            // scaling the wrapped text fills exactly the title area; `titleH` is the scaled
            // result.
            glyph.setText(
                headlineFont,
                input.headline,
                Color.WHITE,
                (titleAreaW / bodyScale).coerceAtLeast(1f),
                Align.center,
                true,
            )
            val titleH = glyph.height * bodyScale

            // --- Vertical metrics ---
            val rowH = maxOf(rowFont.lineHeight, infoSide)
            // Half of how far the icon is taller than the scaled cap height, meaning the part of
            // the icon that sticks above the text line; it is 0 without components.
            val patternOverhang =
                if (components.isEmpty()) 0f
                else ((infoSide - rowFont.capHeight * bodyScale) * 0.5f).coerceAtLeast(0f)
            val totalH = totalFont.lineHeight
            val settleRowH = settleFont.lineHeight
            // An empty pattern list still reserves one line height. Otherwise, for example, 3 rows
            // of 26 with gaps of 6 give 3 * 26 + 2 * 6 = 90.
            val patternBlockH = if (components.isEmpty()) rowFont.lineHeight
                else components.size * rowH + (components.size - 1).coerceAtLeast(0) * rowGap
            // Gap, divider, gap, then the rows; 2 rows of 20 with gaps of 14, a divider of 1.5 and
            // a row gap of 4 give 14 + 1.5 + 14 + 40 + 4 = 73.5.
            val settleBlockH = if (input.settlement.isEmpty()) 0f
                else settleGap + dividerH + settleGap + input.settlement.size * settleRowH +
                    (input.settlement.size - 1).coerceAtLeast(0) * settleRowGap
            glyph.setText(totalFont, ratingCaption)
            val ratingTitleH = totalFont.lineHeight + ratingTitleGapTop + ratingTitleGapBottom
            val ratingBlockH = if (input.ratingLines.isEmpty()) 0f
                else {
                    ratingSectionGap + dividerH + ratingTitleH +
                        input.ratingLines.size * settleRowH + (input.ratingLines.size - 1).coerceAtLeast(0) * settleRowGap
                }
            // Metrics need both the input and its measured columns, and they are computed against
            // the final inner width.
            val comparisonMetrics = if (comparisonIn != null && comparisonColumns != null)
                ShadowRankedComparisonTable.metrics(comparisonColumns, innerW, glyph, totalFont, settleFont, comparisonIn)
                else null
            val comparisonBlockH = comparisonMetrics?.blockH ?: 0f
            // The title band is as tall as the wrapped title or the button, whichever is taller.
            val titleBandH = maxOf(titleH, chromeSide)
            val headerH = chromeInset + titleBandH + headerGap
            // Top padding plus header; `fitSticky` keeps this out of the scrollable body.
            val chromeH = pad + headerH

            // Only the Body slot adds a result line; the caption slot's height is already inside
            // the rating block's title height.
            val resultSectionH = if (resultPlan.slot == ResultSlot.Body) resultLineH + resultGap else 0f
            val durationSectionH = if (durationLine.isNotEmpty()) durationLineH + resultGap else 0f
            // A result or duration section above the table already provides space for the icon
            // overhang; an overhang of 4 with no such section gives an inset of 4, and with a
            // 30-high section it gives 0.
            val patternInset = (patternOverhang - resultSectionH - durationSectionH).coerceAtLeast(0f)
            // Font of the body's last text line; its trailing leading is trimmed off the content height.
            val textCarrier: BitmapFont? = if (comparisonMetrics != null) {
                if (comparisonMetrics.ratingH > 0f) null else settleFont
            } else if (input.settlement.isEmpty() && input.ratingLines.isEmpty()) totalFont else settleFont
            val trailingOverhang = textCarrier?.let { trailingLeading(it, bodyScale) } ?: 0f
            // The full scrollable body height from top to bottom, minus the last line's unused
            // leading.
            val bodyContentH = resultSectionH + durationSectionH + patternInset + patternBlockH + totalGap + dividerH +
                totalGap + totalH + settleBlockH + ratingBlockH + comparisonBlockH - trailingOverhang

            // --- Compact chrome ---
            val compactPadX = Fonts.px(16f)
            val compactPadY = Fonts.px(8f)
            val compactGap = Fonts.px(12f)
            val compactScoreW = glyph.also { it.setText(totalFont, input.details.totalScore.toString()) }.width
            val compactHeadW = glyph.also { it.setText(headlineFont, input.headline) }.width
            // The compact strip is pad, headline, gap, score, gap, button slot and pad, capped
            // like the expanded card. Its floor of 180 px (limited to the available width) is
            // applied last, so the floor wins over the 92% cap.
            val collapsedW = (compactPadX + compactHeadW + compactGap + compactScoreW + compactGap + chromeSlot + compactPadX)
                .coerceAtMost(minOf(input.screenW * 0.92f, avail.width))
                .coerceAtLeast(Fonts.px(180f).coerceAtMost(avail.width))
            val compactHeadMaxW = (collapsedW - compactPadX * 2f - chromeSlot - compactGap - compactScoreW).coerceAtLeast(1f)
            // Draws the compact headline on one line with no wrap, truncated with "..." to the
            // width left after padding, button slot, gap and score.
            glyph.setText(
                headlineFont,
                input.headline,
                0,
                input.headline.length,
                Color.WHITE,
                compactHeadMaxW,
                Align.left,
                false,
                "...",
            )
            // The strip line is as tall as the truncated headline, the score cap height or 85% of
            // the button side, whichever is largest.
            val compactLineH = maxOf(glyph.height, maxOf(totalFont.capHeight, chromeSide * 0.85f))
            val collapsedH = compactPadY * 2f + compactLineH

            // Touch input gets a slightly larger gap between the card and the chips.
            val touchUi = InputProfile.detect() == InputProfile.Touch
            val actionGap = if (touchUi) Fonts.px(14f) else Fonts.px(12f)
            // With actions shown, the primary chips and the under-row are measured within the
            // available width; otherwise an empty block is measured, which the footer height then
            // ignores.
            val chipBlock = if (input.showActions) {
                val primary = HandEndActionChrome.chipSpecs(
                    input.primaryAction,
                    primaryDisplayLabel(input),
                    input.primaryEnabled,
                    input.showScoreTable,
                    input.comparison != null,
                )
                val under = HandEndActionChrome.underRowSpecs(
                    input.secondaryAction,
                    input.secondaryLabel.ifEmpty { L10n.get("hand.back_home") },
                )
                HandEndActionChrome.measureChipBlock(glyph, primary, under, touchUi, avail.width)
            } else {
                HandEndActionChrome.measureChipBlock(glyph, emptyList(), touch = touchUi)
            }
            val btnBlockW = chipBlock.width
            val maxBtnH = chipBlock.height
            val footerH = if (input.showActions) actionGap + maxBtnH else 0f
            // Fits chrome, body and footer into the available height; `cardH` becomes the expanded
            // height, and a `maxScrollY` above 0.5 means the body scrolls.
            val fit = OverlayViewport.fitSticky(avail.height, chromeH, bodyContentH, footerH)
            val expandedH = fit.cardH
            // The scrollbar gutter is reserved only when the body actually scrolls, so the columns
            // use the full width otherwise.
            val gutter = if (fit.maxScrollY > 0.5f) VerticalScrollbar.gutterWidth() else 0f
            // The name column takes all width the scaled table leaves free; for example, inner
            // width 400, no gutter, table width 300, scale 1 and name width 100 give 200.
            val settleNameW = seatNameW * settleScale + (innerW - gutter - settleContentW * settleScale).coerceAtLeast(0f)
            val settleBeforeW = beforeW * settleScale
            val settleDeltaW = deltaW * settleScale
            val settleAfterW = afterW * settleScale
            val settleScaledGap = settleColGap * settleScale
            // Spare width beside the comparison columns goes to the name column.
            val comparisonSized = comparisonMetrics?.let { g ->
                val sumC = g.nameW + g.ratingW + g.scoreW + g.deltaW + g.colGap * 3f
                g.copy(nameW = g.nameW + (innerW - gutter - sumC).coerceAtLeast(0f))
            }
            // Panel size, alphas and button position all use this eased value rather than the raw
            // progress.
            val fold = TileEasing.easeInOutCubic(input.foldProgress)
            val panelW = TileEasing.lerp(expandedW, collapsedW, fold)
            val panelH = TileEasing.lerp(expandedH, collapsedH, fold)
            val expandedAlpha = (1f - fold / BODY_FADE_END).coerceIn(0f, 1f)
            val collapsedAlpha = ((fold - COMPACT_FADE_START) / (1f - COMPACT_FADE_START)).coerceIn(0f, 1f)
            // Origin: the whole block (panel plus action footer) centred in the available area, then parked.
            val totalBlockH = panelH + footerH
            val originPanelLeft = avail.left + (avail.width - panelW) * 0.5f
            val originBtnRowLeft = avail.left + (avail.width - btnBlockW) * 0.5f
            val originBtnCx = avail.left + avail.width * 0.5f
            val originBlockBottom = avail.bottom + (avail.height - totalBlockH) * 0.5f
            // The block spans whichever of the panel and the chip row reaches further left or is
            // wider.
            val originBlockLeft = minOf(originPanelLeft, originBtnRowLeft)
            val originBlockW = maxOf(panelW, btnBlockW)
            // The returned left and bottom and the park offsets are used from here on in place of
            // `input.parkX` and `input.parkY`.
            val placed = ParkGeometry.place(
                originBlockLeft,
                originBlockBottom,
                originBlockW,
                totalBlockH,
                input.parkX,
                input.parkY,
                avail,
            )
            val blockLeft = placed.left
            val blockBottom = placed.bottom
            val parkX = placed.parkX
            val parkY = placed.parkY
            // Shifted from the panel's own centred origin rather than from `blockLeft`, since the
            // panel can be narrower than the chip row.
            val panelLeft = originPanelLeft + parkX
            // The panel sits above the footer gap and the tallest chip when actions are shown.
            val panelBottom = if (input.showActions) blockBottom + actionGap + maxBtnH else blockBottom
            val bodyBottom = panelBottom + pad
            val fittedBodyH = (panelH - chromeH).coerceAtLeast(0f)
            // The button shrinks on short panels so it stays 4 px smaller than the panel height,
            // with a minimum of 1.
            val drawSide = chromeSide.coerceAtMost((panelH - Fonts.px(4f)).coerceAtLeast(1f))
            val btnTopRightBottom = panelBottom + panelH - chromeInset - drawSide
            val btnCenterBottom = panelBottom + (panelH - drawSide) * 0.5f
            return ScoreBreakdownLayout(
                panel = Panel(panelLeft, panelBottom, panelW, panelH),
                block = Block(blockLeft, blockBottom, originBlockW, totalBlockH),
                parkX = parkX,
                parkY = parkY,
                expandedAlpha = expandedAlpha,
                collapsedAlpha = collapsedAlpha,
                body = Body(bodyBottom, fittedBodyH, bodyContentH, pad, bodyScale),
                chrome = Chrome(
                    inset = chromeInset,
                    slot = chromeSlot,
                    drawSide = drawSide,
                    collapseLeft = panelLeft + panelW - chromeInset - drawSide,
                    collapseBottom = TileEasing.lerp(btnTopRightBottom, btnCenterBottom, fold),
                    titleTop = panelBottom + panelH - chromeInset - (titleBandH - titleH) * 0.5f,
                    titleAreaW = titleAreaW,
                ),
                pattern = Pattern(
                    infoSide = infoSide,
                    infoColW = infoColW,
                    topInset = patternInset,
                    rowH = rowH,
                    rowGap = rowGap,
                    totalH = totalH,
                    totalGap = totalGap,
                    dividerH = dividerH,
                    scoreSample = scoreSample,
                ),
                settle = Settle(
                    gap = settleGap,
                    rowH = settleRowH,
                    rowGap = settleRowGap,
                    nameW = settleNameW,
                    beforeW = settleBeforeW,
                    deltaW = settleDeltaW,
                    afterW = settleAfterW,
                    colGap = settleScaledGap,
                    ratingSectionGap = ratingSectionGap,
                    ratingTitleGapTop = ratingTitleGapTop,
                    ratingTitleGapBottom = ratingTitleGapBottom,
                ),
                compact = Compact(compactPadX, compactGap),
                actions = Actions(
                    input.showActions,
                    HandEndActionChrome.placeChipBlock(chipBlock, originBtnCx + parkX, blockBottom),
                    maxBtnH,
                ),
                result = Result(resultLine, resultLineH, resultGap, resultPlan.slot),
                duration = Duration(durationLine, durationLineH, resultGap),
                comparison = comparisonSized,
            )
        }

        /**
         * The widest of every row score, the total in the total font, and a four-digit sample, so
         * the column never narrows below four digits.
         */
        private fun maxScoreWidth(
            glyph: GlyphLayout,
            rowFont: BitmapFont,
            totalFont: BitmapFont,
            rowPoints: List<Int>,
            total: Int,
        ): Float {
            var w = 0f
            for (p in rowPoints) w = maxOf(w, glyph.also { it.setText(rowFont, p.toString()) }.width)
            w = maxOf(w, glyph.also { it.setText(totalFont, total.toString()) }.width)
            w = maxOf(w, glyph.also { it.setText(rowFont, "0000") }.width)
            return w
        }

        /** Line height of [font] left below its scaled ink (cap height plus descent). */
        private fun trailingLeading(font: BitmapFont, scale: Float): Float {
            val ink = (font.capHeight - font.data.descent) * scale
            return (font.lineHeight - ink).coerceAtLeast(0f)
        }

        /**
         * Uses the localized next label when empty, and appends the countdown only for an enabled
         * next-hand action.
         */
        private fun primaryDisplayLabel(input: ScoreBreakdownMeasureInput): String {
            val base = input.primaryLabel.ifEmpty { L10n.get("hand.next") }
            return if (input.primaryAction == HandEndAction.NextHand && input.primaryEnabled) {
                HandEndActionChrome.withCountdown(base, input.primaryTimeLeftMs)
            } else {
                base
            }
        }

        internal data class ResolvedResult(val line: String, val slot: ResultSlot)
    }

    /**
     * Where the result line goes: in the body, as the rating caption, or nowhere. Only
     * [ResultSlot.Body] adds height to the body.
     */
    internal enum class ResultSlot { Body, RatingCaption, None }
}
