/*
 * Draws the hand-end score overlay in one pass each frame: the panel frame and collapse button
 * first, then the compact one-line headline and the scrollable expanded body (both may be drawn
 * together while their alphas cross-fade), and finally the action chips. The expanded body walks a
 * single y cursor downward through the result line, duration, pattern rows, total, settlement,
 * rating changes and the ranked comparison, so each section starts where the previous one ended.
 * Colours pass through shared scratch Color objects, and every shared font has its colour put back
 * to white after use.
 */
package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align

import valtaren.zungjunggame.engine.HandScoreComponent
import valtaren.zungjunggame.engine.HandScoreDetails
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.handend.HandEndActionChrome
import valtaren.zungjunggame.render.handend.HandEndActionHit
import valtaren.zungjunggame.render.online.RatingSeatLine
import valtaren.zungjunggame.render.seats.PlayerLabels
import valtaren.zungjunggame.render.ui.CollapseButton
import valtaren.zungjunggame.render.ui.InfoButton
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.OverlayChrome

import java.util.ArrayList
import kotlin.math.max

/**
 * Paints the score overlay: header, per-pattern points, totals, settlement rows, rating changes and the
 * ranked comparison table.
 */
internal class ScoreBreakdownPainter(private val glyphLayout: GlyphLayout) {

    /**
     * Scratch colour returned by fade; each call overwrites it, so a result must be copied (as
     * color.set does) before fade is called again.
     */
    private val fadeTint = Color()
    /**
     * Scratch colour handed to PlayerLabels.botNameTint; it can end up as a settlement row's name
     * colour, which fade then copies.
     */
    private val botNameTint = Color()

    /**
     * Kept as fields so the same table objects are reused from frame to frame.
     */
    private val ratingTable = RatingChangesTable()
    private val comparisonTable = ShadowRankedComparisonTable()

    /**
     * Besides drawing, this fills the caller's lists: it adds InfoButtons to patternInfoButtons
     * when there are too few, appends page ids while the body is fully expanded, and appends one
     * HandEndActionHit per visible footer chip. None of these lists is cleared here.
     */
    fun draw(
        batch: SpriteBatch,
        camera: Camera,
        px: Texture,
        layout: ScoreBreakdownLayout,
        headline: String,
        details: HandScoreDetails,
        settlement: List<SettlementSeatLine>,
        ratingLines: List<RatingSeatLine>,
        comparison: ShadowRankedComparison?,
        collapsed: Boolean,
        grabbing: Boolean,
        pointerWorldX: Float,
        pointerWorldY: Float,
        collapseButton: CollapseButton,
        body: OverlayBodyScroll,
        patternInfoButtons: ArrayList<InfoButton>,
        patternInfoPageIds: ArrayList<String>,
        buttonHits: ArrayList<HandEndActionHit>,
    ) {
        // Short aliases: p is the palette and m the panel rectangle used for the frame.
        val p = ScoreBreakdownPalette
        val m = layout.panel
        val titleFont    = Fonts.labelActive
        val rowFont      = Fonts.body
        val totalFont    = Fonts.labelActive
        val settleFont   = Fonts.body

        val components = details.components
        val totalLabel = L10n.get("scores.total")

        // Panel frame is drawn heavier while the overlay is being dragged.
        val fill = if (grabbing) p.PANEL_FILL_GRAB else p.PANEL_FILL
        val rim = if (grabbing) p.PANEL_RIM_GRAB else p.PANEL_RIM
        // Fonts.px scales a size for the screen, and max sets a floor: the rim is never thinner
        // than 1.5 at rest or 2.5 while grabbed.
        val rimW = if (grabbing) max(2.5f, Fonts.px(3f)) else max(1.5f, Fonts.px(2f))
        OverlayChrome.drawPanel(batch, px, m.left, m.bottom, m.w, m.h, fill, rim, rimW)
        // The button is positioned before it is rendered, so it draws, and later hit-tests, at
        // this frame's chrome position.
        collapseButton.layoutAt(layout.chrome.collapseLeft, layout.chrome.collapseBottom, layout.chrome.drawSide)
        collapseButton.render(batch, px, pointerWorldX, pointerWorldY, !collapsed, pressed = grabbing)

        // Alphas at or below 0.01 are treated as invisible, so a part that has faded out costs no
        // draw calls.
        if (layout.collapsedAlpha > 0.01f) {
            drawCompactHeadline(batch, layout, headline, details.totalScore.toString(), titleFont, totalFont)
        }

        if (layout.expandedAlpha > 0.01f) {
            drawExpandedBody(
                batch = batch,
                camera = camera,
                px = px,
                layout = layout,
                headline = headline,
                details = details,
                settlement = settlement,
                ratingLines = ratingLines,
                comparison = comparison,
                components = components,
                totalLabel = totalLabel,
                titleFont = titleFont,
                rowFont = rowFont,
                totalFont = totalFont,
                settleFont = settleFont,
                pointerWorldX = pointerWorldX,
                pointerWorldY = pointerWorldY,
                body = body,
                patternInfoButtons = patternInfoButtons,
                patternInfoPageIds = patternInfoPageIds,
            )
        }

        drawFooter(batch, px, layout, pointerWorldX, pointerWorldY, buttonHits)
    }

    /**
     * Fits the headline and the total score on one row. The score is measured first and placed
     * right-aligned just left of the collapse button; the headline gets whatever width remains and
     * is cut off with "..." when it does not fit.
     */
    private fun drawCompactHeadline(
        batch: SpriteBatch,
        layout: ScoreBreakdownLayout,
        headline: String,
        scoreText: String,
        titleFont: BitmapFont,
        totalFont: BitmapFont,
    ) {
        val p = ScoreBreakdownPalette
        val m = layout.panel
        val cl = layout.compact
        val a = layout.collapsedAlpha
        glyphLayout.setText(totalFont, scoreText)
        val sw = glyphLayout.width
        val btnRight = layout.chrome.collapseLeft
        // Example: collapseLeft 400, gap 8, score width 40, m.left 100, padX 12 give 400 − 8 − 40
        // − 8 − 112 = 232. The floor of 1 keeps the width positive on a very narrow panel.
        val headMaxW = (btnRight - cl.gap - sw - cl.gap - (m.left + cl.padX)).coerceAtLeast(1f)
        // Half the cap height is added to the panel's middle, so capital letters sit vertically
        // centred in the collapsed panel.
        val captionBaseline = m.bottom + m.h * 0.5f + titleFont.capHeight * 0.5f
        titleFont.color.set(fade(p.TEXT_IVORY, a))
        titleFont.draw(batch, headline, m.left + cl.padX, captionBaseline,
            0, headline.length, headMaxW, Align.left, false, "...")
        // Fonts are shared objects, so the tint is put back to white for the next user.
        titleFont.setColor(Color.WHITE)
        totalFont.color.set(fade(p.TOTAL_GOLD, a))
        totalFont.draw(batch, scoreText, btnRight - cl.gap - sw, captionBaseline,
            sw, Align.right, false)
        totalFont.setColor(Color.WHITE)
    }

    /**
     * Draws inside body.drawBody, which takes care of scrolling. Every section moves y down by its
     * full height even when it is out of view, which keeps the positions of later sections the
     * same whatever the scroll offset.
     */
    private fun drawExpandedBody(
        batch: SpriteBatch,
        camera: Camera,
        px: Texture,
        layout: ScoreBreakdownLayout,
        headline: String,
        details: HandScoreDetails,
        settlement: List<SettlementSeatLine>,
        ratingLines: List<RatingSeatLine>,
        comparison: ShadowRankedComparison?,
        components: List<HandScoreComponent>,
        totalLabel: String,
        titleFont: BitmapFont,
        rowFont: BitmapFont,
        totalFont: BitmapFont,
        settleFont: BitmapFont,
        pointerWorldX: Float,
        pointerWorldY: Float,
        body: OverlayBodyScroll,
        patternInfoButtons: ArrayList<InfoButton>,
        patternInfoPageIds: ArrayList<String>,
    ) {
        val p = ScoreBreakdownPalette
        val m = layout.panel
        val e = layout.expandedAlpha
        val contentLeft = m.left + layout.body.padX
        // The content width comes from the body scroller, so it can leave room for the scroll
        // track that plain padding would not.
        val contentW = body.contentWidth(m.w, 2 * layout.body.padX)
        val contentRight = contentLeft + contentW
        val titleTop = layout.chrome.titleTop
        val bodyScale = layout.body.scale
        Fonts.withFaceScale(titleFont, bodyScale) {
            titleFont.color.set(fade(p.TEXT_IVORY, e))
            titleFont.draw(batch, headline, m.left + layout.chrome.slot, titleTop,
                layout.chrome.titleAreaW, Align.center, true)
            titleFont.setColor(Color.WHITE)
        }
        // The hover coordinates come from the scroller, so buttons inside the scrolled content
        // react to the pointer in content space.
        val hoverX = body.hoverX(pointerWorldX)
        val hoverY = body.hoverY(pointerWorldY)
        val viewTop = body.bottom + body.height
        val viewBot = body.bottom
        val pm = layout.pattern
        val sm = layout.settle

        body.drawBody(batch, camera, px, pointerWorldX, pointerWorldY) {
            var y = body.contentTop
            val res = layout.result
            // The result line is drawn here only when its slot is Body; in the RatingCaption slot
            // the same text is used as the rating table's title further down.
            if (res.line.isNotEmpty() && res.slot == ScoreBreakdownLayout.ResultSlot.Body) {
                // Visibility test used throughout: a row is drawn when its baseline is at or above
                // the bottom of the view and its lower edge (y minus its height) is at or below
                // the top of the view.
                if (y >= viewBot && y - res.lineH <= viewTop) {
                    titleFont.color.set(fade(p.TOTAL_GOLD, e))
                    titleFont.draw(batch, res.line, contentLeft, y,
                        contentRight - contentLeft, Align.center, false)
                    titleFont.setColor(Color.WHITE)
                }
                y -= res.lineH + res.gapBottom
            }

            // Duration display — shown between result text and pattern list.
            val dm = layout.duration
            if (dm.line.isNotEmpty()) {
                if (y >= viewBot && y - dm.lineH <= viewTop) {
                    rowFont.color.set(fade(p.TEXT_MUTED, e))
                    rowFont.draw(batch, dm.line, contentLeft, y,
                        contentRight - contentLeft, Align.center, false)
                    rowFont.setColor(Color.WHITE)
                }
                y -= dm.lineH + dm.gapBottom
            }

            y -= pm.topInset

            // With no patterns, the fallback text is centred across the whole panel width, not
            // just the content column.
            if (components.isEmpty()) {
                val na = L10n.get("scores.no_patterns")
                glyphLayout.setText(rowFont, na)
                rowFont.color.set(fade(p.TEXT_MUTED, e))
                rowFont.draw(batch, na, m.left + (m.w - glyphLayout.width) * 0.5f, y)
                rowFont.setColor(Color.WHITE)
                y -= rowFont.lineHeight
            } else {
                // The pool only grows; buttons are reused by index, so button i always belongs to
                // component i.
                while (patternInfoButtons.size < components.size) {
                    patternInfoButtons += InfoButton()
                }
                // Info buttons are laid out and their ids recorded only once the body is fully
                // expanded, so they cannot be clicked mid-fade.
                val infoInteractive = e >= 0.999f
                components.forEachIndexed { index, c ->
                    val nameLeft = contentLeft + pm.infoColW
                    if (infoInteractive) {
                        val iconBtn = patternInfoButtons[index]
                        // The icon is centred on the scaled cap-height midline. Example: capHeight
                        // 10, scale 1.2, infoSide 16 give textCenterY = y − 6 and an icon bottom
                        // of y − 14.
                        val capH = rowFont.capHeight * bodyScale
                        val textCenterY = y - capH * 0.5f
                        val iconBottom = textCenterY - pm.infoSide * 0.5f
                        // The layout is updated even when the row is scrolled out of view, so the
                        // button's position never lags behind the scroll; only the render depends
                        // on visibility.
                        iconBtn.layoutAt(contentLeft, iconBottom, pm.infoSide)
                        if (y >= viewBot && y - pm.rowH <= viewTop) {
                            iconBtn.render(batch, px, hoverX, hoverY)
                        }
                        // Ids are appended in component order, so entry i matches button i only if
                        // the list was empty on entry.
                        patternInfoPageIds += c.id
                    }
                    if (y >= viewBot && y - pm.rowH <= viewTop) {
                        drawNameScoreRow(
                            batch = batch,
                            font = rowFont,
                            name = ScoreBreakdownPalette.patternDisplayName(c),
                            score = c.points.toString(),
                            contentLeft = nameLeft,
                            contentRight = contentRight,
                            scoreColW = pm.scoreSample,
                            baselineY = y,
                            nameColor = p.PATTERN_NAME,
                            scoreColor = p.PATTERN_SCORE,
                            alpha = e,
                            scale = bodyScale,
                        )
                    }
                    y -= pm.rowH + pm.rowGap
                }
                // Gives back the gap after the last row, so the total section's spacing is
                // measured from the last row itself.
                y += pm.rowGap
            }

            y -= pm.totalGap
            // The divider is drawn when y lies between the bottom of the view and the top of the
            // view plus the divider height.
            if (y >= viewBot && y <= viewTop + pm.dividerH) {
                // The settlement divider below uses the same warm tint at a lower alpha (0.28
                // against 0.35), so it looks lighter.
                batch.setColor(0.93f, 0.90f, 0.80f, 0.35f * e)
                batch.draw(
                    px,
                    contentLeft,
                    y - pm.dividerH,
                    contentRight - contentLeft,
                    pm.dividerH,
                )
                batch.setColor(Color.WHITE)
            }
            y -= pm.dividerH + pm.totalGap

            if (y >= viewBot && y - pm.totalH <= viewTop) {
                drawNameScoreRow(
                    batch = batch,
                    font = totalFont,
                    name = totalLabel,
                    score = details.totalScore.toString(),
                    contentLeft = contentLeft,
                    contentRight = contentRight,
                    scoreColW = pm.scoreSample,
                    baselineY = y,
                    nameColor = p.TOTAL_GOLD,
                    scoreColor = p.TOTAL_GOLD,
                    alpha = e,
                    scale = bodyScale,
                )
            }
            y -= pm.totalH

            if (settlement.isNotEmpty()) {
                y -= sm.gap
                if (y >= viewBot && y <= viewTop + pm.dividerH) {
                    batch.setColor(0.93f, 0.90f, 0.80f, 0.28f * e)
                    batch.draw(
                        px,
                        contentLeft,
                        y - pm.dividerH,
                        contentRight - contentLeft,
                        pm.dividerH,
                    )
                    batch.setColor(Color.WHITE)
                }
                y -= pm.dividerH + sm.gap
                val borderPad = Fonts.px(2f)
                for (seat in settlement) {
                    val rowBaseline = y
                    // A row's band runs from rowH below the baseline, raised by 2 px, to 2 px
                    // above the baseline. Example: baseline 300, rowH 24, px(2) = 2 give a band
                    // from 278 to 302.
                    val rowBottom = rowBaseline - sm.rowH + Fonts.px(2f)
                    val rowTop = rowBaseline + borderPad
                    // Rows that are fully out of view still advance y by their height plus the gap
                    // before the loop skips them.
                    if (rowBaseline < viewBot || rowBottom > viewTop) {
                        y -= sm.rowH + sm.rowGap
                        continue
                    }
                    // The human seat gets a faint full-width band that reaches 4 px beyond each
                    // side of the content column.
                    if (seat.isHuman) {
                        batch.setColor(1f, 1f, 1f, 0.06f * e)
                        batch.draw(
                            px,
                            contentLeft - Fonts.px(4f),
                            rowBottom,
                            Fonts.px(8f) + (contentRight - contentLeft),
                            rowTop - rowBottom,
                        )
                        batch.setColor(Color.WHITE)
                    }
                    // The bot check comes first, so a seat flagged as both bot and human gets the
                    // bot tint.
                    val nameColor = if (seat.isBot) PlayerLabels.botNameTint(p.SETTLE_NAME, botNameTint) else
                        if (seat.isHuman) p.TEXT_IVORY else p.SETTLE_NAME
                    val dColor = ScoreBreakdownPalette.valueColor(seat.delta)
                    Fonts.withFaceScale(settleFont, bodyScale) {
                        // The columns are laid out left to right: name left-aligned, then before,
                        // delta and after right-aligned in fixed widths, with colGap between them.
                        var x = contentLeft
                        settleFont.color.set(fade(nameColor, e))
                        settleFont.draw(batch, seat.name, x, rowBaseline,
                            sm.nameW, Align.left, false)
                        x += sm.nameW + sm.colGap
                        settleFont.color.set(fade(p.SETTLE_BEFORE, e))
                        settleFont.draw(batch, seat.before.toString(), x, rowBaseline,
                            sm.beforeW, Align.right, false)
                        x += sm.beforeW + sm.colGap
                        settleFont.color.set(fade(dColor, e))
                        settleFont.draw(batch, ScoreBreakdownPalette.formatSignedDelta(seat.delta), x, rowBaseline,
                            sm.deltaW, Align.right, false)
                        x += sm.deltaW + sm.colGap
                        settleFont.color.set(fade(p.SETTLE_AFTER, e))
                        settleFont.draw(batch, seat.after.toString(), x, rowBaseline,
                            sm.afterW, Align.right, false)
                        settleFont.setColor(Color.WHITE)
                    }
                    y -= sm.rowH + sm.rowGap
                }
            }

            if (ratingLines.isNotEmpty()) {
                val ratingCaption =
                    if (res.slot == ScoreBreakdownLayout.ResultSlot.RatingCaption) res.line
                    else L10n.get("hand.rating_changes")
                // withFaceScale passes on the table's return value, which becomes the new y
                // cursor, so anything drawn after the rating table starts below it.
                y = Fonts.withFaceScale(settleFont, bodyScale) {
                    ratingTable.draw(
                        batch,
                        px,
                        ratingLines,
                        contentLeft,
                        contentRight,
                        y,
                        viewTop,
                        viewBot,
                        sm.nameW,
                        sm.beforeW,
                        sm.deltaW,
                        sm.afterW,
                        sm.colGap,
                        sm.rowH,
                        sm.rowGap,
                        pm.dividerH,
                        sm.ratingSectionGap,
                        sm.ratingTitleGapTop,
                        sm.ratingTitleGapBottom,
                        settleFont,
                        totalFont,
                        ratingCaption,
                        e,
                        true,
                    )
                }
            }

            // The comparison table is drawn only when both its layout metrics and its data exist.
            // Its return value is not used, so it must stay the last section in the body.
            layout.comparison?.let { cm ->
                comparison?.let { cmp ->
                    comparisonTable.draw(
                        batch = batch,
                        px = px,
                        comparison = cmp,
                        metrics = cm,
                        contentLeft = contentLeft,
                        contentRight = contentRight,
                        startYTop = y,
                        viewTop = viewTop,
                        viewBottom = viewBot,
                        captionFont = totalFont,
                        rowFont = settleFont,
                        alpha = e,
                        fontScale = bodyScale,
                    )
                }
            }
        }
    }

    /**
     * Rebuilds one hit rectangle per chip every frame and draws the chip. The function returns
     * early when actions are hidden or there are no chips, so no hits are added in that case.
     */
    private fun drawFooter(
        batch: SpriteBatch,
        px: Texture,
        layout: ScoreBreakdownLayout,
        pointerWorldX: Float,
        pointerWorldY: Float,
        buttonHits: ArrayList<HandEndActionHit>,
    ) {
        val am = layout.actions
        if (!am.show || am.chips.isEmpty()) return
        for (chip in am.chips) {
            val hit = HandEndActionHit(chip.action, chip.left, chip.bottom, chip.w, chip.h, chip.enabled)
            buttonHits += hit
            // Disabled chips never show hover, and NaN pointer coordinates are treated as no hover
            // at all.
            val hover = chip.enabled &&
                !pointerWorldX.isNaN() && !pointerWorldY.isNaN() &&
                hit.contains(pointerWorldX, pointerWorldY)
            HandEndActionChrome.drawRectChip(
                batch,
                px,
                glyphLayout,
                chip.label,
                chip.left,
                chip.bottom,
                chip.w,
                chip.h,
                hover,
                HandEndActionChrome.isPrimary(chip.action),
                chip.enabled,
                chip.scale,
            )
        }
    }

    /**
     * Draws a label at the left edge and right-aligns its value in a column scoreColW wide that
     * ends at contentRight, both scaled by scale.
     */
    private fun drawNameScoreRow(
        batch: SpriteBatch,
        font: BitmapFont,
        name: String,
        score: String,
        contentLeft: Float,
        contentRight: Float,
        scoreColW: Float,
        baselineY: Float,
        nameColor: Color,
        scoreColor: Color,
        alpha: Float,
        scale: Float = 1f,
    ) {
        Fonts.withFaceScale(font, scale) {
            Fonts.drawText(batch, font, name, contentLeft, baselineY, fade(nameColor, alpha))
            glyphLayout.setText(font, score)
            font.color.set(fade(scoreColor, alpha))
            font.draw(batch, score, contentRight - scoreColW, baselineY,
                scoreColW, Align.right, false)
            font.setColor(Color.WHITE)
        }
    }

    /**
     * Copies src into the shared scratch colour with its alpha multiplied. Example: src alpha 0.8
     * at alpha 0.5 gives 0.4.
     */
    private fun fade(src: Color, alpha: Float): Color {
        fadeTint.set(src.r, src.g, src.b, src.a * alpha)
        return fadeTint
    }
}
