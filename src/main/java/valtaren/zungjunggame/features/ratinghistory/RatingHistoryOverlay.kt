/*
 * Draws a full-screen rating-history panel with a title row, zoom and all-time controls, a close
 * button, a plot area, an optional error footer with a retry button, and a hover tooltip. The
 * companion's measure builds every rectangle from the screen size, the safe-area insets and
 * whether a footer is needed. render calls it on each frame and then paints, in order, the
 * background, title, controls, footer, plot, tooltip and close button. Chart drawing, animation
 * state and hit tests are passed to one RatingHistoryChartView. When that view paints nothing, the
 * plot shows phase text or a loading skeleton instead.
 */
package valtaren.zungjunggame.features.ratinghistory

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.chart.ChartViewport
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.RatingCandle
import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.HandsTablePalette
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

import kotlin.math.max

/** Full-screen rating-history chart shell. */
class RatingHistoryOverlay : Disposable {
    /**
     * Laid out again at the geometry's close rectangle on each render, just before it is drawn.
     */
    private val closeButton = CloseButton()
    /**
     * Shared scratch layout for the title, footer and state text, also passed to button drawing;
     * each setText overwrites it, so it keeps nothing between calls.
     */
    private val glyphLayout = GlyphLayout()
    /**
     * Looked up through WhitePixel.get() on every access rather than stored in this object.
     */
    private val px: Texture
        get() = WhitePixel.get()
    /**
     * The one view behind resetChart, advanceChart, drawPlot, chartArea and the hit tests, so they
     * all see the same animation and last-frame state.
     */
    private val chartView = RatingHistoryChartView()

    // Chart-state ink.
    private val surfaceInk = Color(0.06f, 0.10f, 0.09f, 1f)
    /**
     * Used for the footer status text and for the headline of state messages drawn in the plot.
     */
    private val placeholderInk = Color(0.72f, 0.74f, 0.66f, 1f)
    /**
     * Used only for the optional second line of a state message.
     */
    private val detailInk = Color(0.60f, 0.62f, 0.55f, 1f)
    // The loading skeleton: faint grid lines and a caption.
    private val skeletonInk = Color(0.93f, 0.90f, 0.80f, 0.06f)
    private val skeletonCaptionInk = Color(0.72f, 0.74f, 0.66f, 0.80f)
    /**
     * Nearly opaque, so state text stays readable when it is drawn over chart coverage that has
     * already been painted.
     */
    private val statePlateInk = Color(0.04f, 0.07f, 0.06f, 0.94f)

    // Tooltip ink.
    private val popupFill = Color(0.05f, 0.08f, 0.07f, 0.96f)
    private val popupRim = Color(0.93f, 0.90f, 0.80f, 0.55f)
    private val popupValueInk = Color(1f, 0.92f, 0.45f, 1f)
    private val popupContextInk = Color(0.72f, 0.74f, 0.66f, 1f)
    private val popupExtremeInk = Color(0.60f, 0.62f, 0.55f, 1f)

    /** True while the chart view has animations in flight. */
    val chartAnimating: Boolean get() = chartView.isAnimating

    /** Snap transient chart state back to its initial values. */
    fun resetChart() = chartView.reset()

    /** Advance the chart's animations. */
    fun advanceChart(deltaSec: Float, series: RatingChartSeries?, viewport: ChartViewport?, target: RatingHistoryTarget?) {
        // The nullable series, viewport and target are passed through unchanged; the chart view
        // decides what to do when they are missing.
        chartView.advance(deltaSec, series, viewport, target)
    }

    /**
     * The pointer coordinates default to NaN when no pointer position is given. They are used for
     * button hover and never for the tooltip, which comes from chart.popup.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera?,
        screenW: Float,
        screenH: Float,
        target: RatingHistoryTarget?,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        chart: RatingChartRender? = null,
    ) {
        // Fonts must exist before measure runs, because the layout uses Fonts.px and text widths.
        Fonts.ensureCreated()
        // A footer is reserved only while the chart reports a failure, so the plot shrinks on the
        // frame a failure appears and grows back once it clears.
        val geometry = measure(screenW, screenH, footer = chart?.failure != null)
        batch.setColor(surfaceInk)
        batch.draw(px, geometry.panel.left, geometry.panel.bottom, geometry.panel.width, geometry.panel.height)
        // The batch colour goes back to white so that later draws using the white pixel are not
        // tinted with the surface colour.
        batch.setColor(Color.WHITE)

        val titleFont = Fonts.labelActive
        val title = RatingHistoryText.title(target, chart?.publication?.displayName)
        // fitScale shrinks the title face so it fits the title width. The glyph height is measured
        // under that scale, so adding half of it to centerY centres the scaled text vertically.
        Fonts.withFaceScale(
            titleFont,
            Fonts.fitScale(Fonts.textWidth(titleFont, title), geometry.title.width),
        ) {
            glyphLayout.setText(titleFont, title)
            titleFont.draw(batch, title, geometry.title.left, geometry.title.centerY + glyphLayout.height * 0.5f)
        }

        // Controls come before the plot and footer, but they occupy separate rectangles from
        // measure, so the order does not matter for overlap.
        drawControls(batch, geometry, chart?.controls, pointerWorldX, pointerWorldY)
        drawFooter(batch, geometry, chart, pointerWorldX, pointerWorldY)
        // The tooltip is drawn after the plot so it sits on top of it.
        val chartPainted = drawPlot(batch, geometry.plot, Fonts.label, chart, camera)
        // Receives whether the chart view painted, so no tooltip floats over a placeholder or
        // skeleton.
        drawPopup(batch, geometry.plot, chart, chartPainted)

        // Layout must run before render so that hover testing uses this frame's rectangle.
        closeButton.layoutAt(geometry.close.left, geometry.close.bottom, geometry.close.width)
        closeButton.render(batch, px, pointerWorldX, pointerWorldY)
    }

    private fun drawControls(
        batch: SpriteBatch,
        geometry: RatingHistoryGeometry,
        controls: RatingHistoryControlsState?,
        pointerX: Float,
        pointerY: Float,
    ) {
        // When the chart supplies no controls state, a default-constructed one decides which
        // buttons are enabled.
        val state = controls ?: RatingHistoryControlsState()
        val rects = geometry.controls
        // Hover counts only when a button is enabled, so disabled buttons never light up. None of
        // the three buttons is ever drawn as selected.
        drawControl(batch, rects.zoomOut, "−", state.zoomOutEnabled, selected = false, state.zoomOutEnabled && rects.zoomOut.contains(pointerX, pointerY))
        drawControl(batch, rects.zoomIn, "+", state.zoomInEnabled, selected = false, state.zoomInEnabled && rects.zoomIn.contains(pointerX, pointerY))
        drawControl(batch, rects.allTime, L10n.get("ratingHistory.control.all_time"), state.allTimeEnabled, selected = false, state.allTimeEnabled && rects.allTime.contains(pointerX, pointerY))
    }

    private fun drawControl(
        batch: SpriteBatch,
        rect: Rect,
        label: String,
        enabled: Boolean,
        selected: Boolean,
        hovered: Boolean,
    ) {
        // Precedence is disabled, then selected, then hovered, then the idle fill. A disabled
        // button keeps its dim fill even when it is selected or under the pointer.
        val fill =
            when {
                !enabled -> Color(0.08f, 0.10f, 0.09f, 0.55f)
                selected -> Color(0.22f, 0.38f, 0.28f, 0.98f)
                hovered -> Color(0.16f, 0.24f, 0.19f, 0.98f)
                else -> Color(0.08f, 0.12f, 0.10f, 0.96f)
            }
        val rim =
            when {
                !enabled -> Color(0.55f, 0.60f, 0.52f, 0.22f)
                // Selected and hovered buttons share the same gold rim; only their fill and ink
                // tell them apart.
                selected || hovered -> Color(1f, 0.92f, 0.45f, 0.90f)
                else -> Color(0.75f, 0.85f, 0.70f, 0.40f)
            }
        val ink =
            when {
                !enabled -> Color(0.55f, 0.58f, 0.52f, 0.45f)
                selected -> Color(1f, 0.96f, 0.82f, 1f)
                else -> Color(0.94f, 0.92f, 0.86f, 1f)
            }
        OverlayChrome.drawButton(batch, px, Fonts.button, glyphLayout, label, rect.left, rect.bottom, rect.width, rect.height, fill, rim, ink)
    }

    private fun drawFooter(
        batch: SpriteBatch,
        geometry: RatingHistoryGeometry,
        chart: RatingChartRender?,
        pointerX: Float,
        pointerY: Float,
    ) {
        // Each early return leaves the footer empty. The footer rectangle exists only when measure
        // was told about a failure, and a failure with no error text draws nothing.
        val footer = geometry.footer ?: return
        if (chart == null) return
        val failure = chart.failure ?: return
        val status = RatingHistoryText.error(failure) ?: return
        // The retry rectangle is used only when retry is enabled. The status text then stops one
        // control gap before it: with a footer right edge of 1000 and 84-pixel retry, retry starts
        // at 916 and the text ends at 908.
        val retry = geometry.retry.takeIf { chart.controls.retryEnabled }
        val right = retry?.left?.minus(Fonts.px(CONTROL_GAP_DP)) ?: footer.right
        // The width is floored at 1 so that fitScale always receives a positive target, even in a
        // very narrow footer.
        val textWidth = (right - footer.left).coerceAtLeast(1f)
        val font = Fonts.label
        font.color = placeholderInk
        Fonts.withFaceScale(font, Fonts.fitScale(Fonts.textWidth(font, status), textWidth)) {
            glyphLayout.setText(font, status)
            font.draw(batch, status, footer.left, footer.centerY + glyphLayout.height * 0.5f)
        }
        // Fonts.label is shared, so its colour is set back to white for the next caller.
        font.color = Color.WHITE
        if (retry != null) {
            drawControl(batch, retry, L10n.get("ratingHistory.retry"), enabled = true, selected = false, hovered = retry.contains(pointerX, pointerY))
        }
    }

    private fun drawPopup(
        batch: SpriteBatch,
        plot: Rect,
        chart: RatingChartRender?,
        chartPainted: Boolean,
    ) {
        // The tooltip only belongs over chart content painted this frame.
        if (!chartPainted) return
        // A missing chart or a missing popup means no tooltip.
        if (chart == null) return
        val popup = chart.popup ?: return
        val content =
            when (popup) {
                is RatingHistoryPopup.Candle -> {
                    // Candle text needs the series bucket length; if the popup refers to a candle
                    // but no series exists, the tooltip is skipped.
                    val series = chart.series ?: return
                    RatingHistoryTooltip.content(popup.candle, series.bucketMs, popup.offsetMinutes)
                }
                is RatingHistoryPopup.Carry -> RatingHistoryTooltip.content(popup.carry, popup.offsetMinutes)
            }

        // The ratings are the tooltip's large text, the change is a tinted
        // chip beside them, and the remaining lines are small.
        val headlineFont = Fonts.labelActive
        val lineFont = Fonts.small
        val changeFont = Fonts.button
        val pad = Fonts.px(POPUP_PAD_DP)
        val margin = Fonts.px(POPUP_MARGIN_DP)
        val gap = Fonts.px(POPUP_GAP_DP)
        val leading = Fonts.px(POPUP_LEADING_DP)
        val headlineGap = Fonts.px(POPUP_HEADLINE_GAP_DP)
        val chipPadX = Fonts.px(POPUP_CHIP_PAD_X_DP)
        val chipPadY = Fonts.px(POPUP_CHIP_PAD_Y_DP)
        val chipGap = Fonts.px(POPUP_CHIP_GAP_DP)
        // Vertical step between small lines: the font line height plus extra leading.
        val metaAdvance = lineFont.lineHeight + leading
        // Only a Movement headline carries a change chip. Any other headline is cast to Value
        // below, so these are the two kinds this code expects.
        val movement = content.headline as? RatingPopupHeadline.Movement
        val change = movement?.change
        val chipWidth = if (change != null) Fonts.textWidth(changeFont, change) + 2f * chipPadX else 0f
        val headlineText = movement?.ratings ?: (content.headline as RatingPopupHeadline.Value).value
        // The headline row holds the ratings text plus, when there is a change, the chip gap and
        // the chip itself.
        val headlineWidth = Fonts.textWidth(headlineFont, headlineText) + if (change != null) chipGap + chipWidth else 0f
        // chipPadY is added because the chip reaches that far below the headline baseline.
        val headlineHeight = headlineFont.capHeight + if (change != null) chipPadY else 0f
        // The popup is as wide as the wider of the headline row and the widest small line.
        val contentWidth = headlineWidth.coerceAtLeast(content.lines.maxOfOrNull { Fonts.textWidth(lineFont, it.text) } ?: 0f)
        val popupW = contentWidth + 2f * pad
        // Only the last small line counts its cap height; the earlier ones take a full
        // metaAdvance. Example with pad 8, headline 16, gap 8, three lines of advance 14 and cap
        // 9: 16+16+8+28+9 = 77.
        val popupH =
            if (content.lines.isEmpty()) {
                2f * pad + headlineHeight
            } else {
                2f * pad + headlineHeight + headlineGap + (content.lines.size - 1) * metaAdvance + lineFont.capHeight
            }
        // Place to the right of the anchor, flipping to the left rather than
        // clipping off-plot.
        val minLeft = plot.left + margin
        // maxLeft is floored at minLeft so the coerceIn range can never be inverted. A popup wider
        // than the plot is then pinned at the left margin.
        val maxLeft = (plot.right - popupW - margin).coerceAtLeast(minLeft)
        val rightX = popup.anchorX + gap
        // Example: with anchor 900, gap 14, width 150, plot right 1000 and margin 6, the
        // right-hand spot would end at 1064, which is past 994, so the popup flips to 900 − 14 −
        // 150 = 736.
        val leftX = if (rightX + popupW <= plot.right - margin) rightX else popup.anchorX - gap - popupW
        val popupX = leftX.coerceIn(minLeft, maxLeft)
        // Clamp the anchor into the chart area when one is known.
        val anchorY = chartArea?.let { cropped -> popup.anchorY.coerceIn(cropped.bottom, cropped.top) } ?: popup.anchorY
        // The popup is centred vertically on the clamped anchor, then kept between the plot's top
        // and bottom margins. maxY is floored the same way as maxLeft.
        val minY = plot.bottom + margin
        val maxY = (plot.top - margin - popupH).coerceAtLeast(minY)
        val popupY = (anchorY - popupH * 0.5f).coerceIn(minY, maxY)
        OverlayChrome.drawPanel(batch, px, popupX, popupY, popupW, popupH, popupFill, popupRim)

        // cursor is the top edge of the next text row. Subtracting a cap height from it gives that
        // row's baseline.
        var cursor = popupY + popupH - pad
        when (val headline = content.headline) {
            is RatingPopupHeadline.Movement -> {
                Fonts.drawText(batch, headlineFont, headline.ratings, popupX + pad, cursor, popupValueInk)
                // The chip starts chipPadY below this baseline and is drawn with its cap top at
                // baseline plus the change font's cap height. This puts the change text on the
                // same baseline as the ratings.
                val baseline = cursor - headlineFont.capHeight
                val chipLeft = popupX + pad + Fonts.textWidth(headlineFont, headline.ratings) + chipGap
                val chipBottom = baseline - chipPadY
                // The chip is tinted by direction, with a 16% alpha fill and a 50% alpha rim taken
                // from the same colour.
                val chipInk =
                    when (headline.movement) {
                        RatingMovement.Up -> HandsTablePalette.DELTA_POS
                        RatingMovement.Down -> HandsTablePalette.DELTA_NEG
                        RatingMovement.Flat -> HandsTablePalette.DELTA_ZERO
                    }
                OverlayChrome.drawPanel(
                    batch,
                    px,
                    chipLeft,
                    chipBottom,
                    chipWidth,
                    changeFont.capHeight + 2f * chipPadY,
                    Color(chipInk.r, chipInk.g, chipInk.b, 0.16f),
                    Color(chipInk.r, chipInk.g, chipInk.b, 0.50f),
                    Fonts.px(1f),
                )
                Fonts.drawText(batch, changeFont, headline.change, chipLeft + chipPadX, baseline + changeFont.capHeight, chipInk)
            }
            is RatingPopupHeadline.Value -> Fonts.drawText(batch, headlineFont, headline.value, popupX + pad, cursor, popupValueInk)
        }
        // This skips the headline block, including any chip padding, and the gap before the small
        // lines.
        cursor -= headlineHeight + headlineGap
        for (line in content.lines) {
            Fonts.drawText(batch, lineFont, line.text, popupX + pad, cursor, popupInk(line.tone))
            cursor -= metaAdvance
        }
    }

    /**
     * Maps each line tone to one of the preallocated tooltip inks.
     */
    private fun popupInk(tone: RatingPopupLineTone): Color =
        when (tone) {
            RatingPopupLineTone.Context -> popupContextInk
            RatingPopupLineTone.Extreme -> popupExtremeInk
        }

    /** The chart area from the chart view's most recent frame. */
    internal val chartArea: RatingChartArea? get() = chartView.chartArea

    /** A candle's screen band in the current chart frame; see [RatingHistoryChartView.candleBand]. */
    internal fun candleBand(candle: RatingCandle): ClosedFloatingPointRange<Float>? = chartView.candleBand(candle)

    /** The carry under the point ([x], [y]); see [RatingHistoryChartView.carryAt]. */
    internal fun carryAt(
        x: Float,
        y: Float,
    ): RatingCarry? = chartView.carryAt(x, y)

    /**
     * Phases in which the chart view may paint retained data. In the remaining phases only
     * placeholder text appears.
     */
    private fun paintsRetainedCoverage(phase: RatingHistoryPhase): Boolean =
        when (phase) {
            RatingHistoryPhase.Ready,
            RatingHistoryPhase.EmptyView,
            RatingHistoryPhase.Loading,
            RatingHistoryPhase.Error,
            -> true
            RatingHistoryPhase.Empty,
            RatingHistoryPhase.Unavailable,
            RatingHistoryPhase.NotReady,
            RatingHistoryPhase.Pending,
            -> false
        }

    private fun drawPlot(
        batch: SpriteBatch,
        plot: Rect,
        statusFont: BitmapFont,
        chart: RatingChartRender?,
        camera: Camera?,
    ): Boolean {
        // The plot backing is always drawn, so placeholders and the skeleton sit on the same panel
        // as the chart.
        OverlayChrome.drawPanel(
            batch,
            px,
            plot.left,
            plot.bottom,
            plot.width,
            plot.height,
            Color(0.04f, 0.07f, 0.06f, 0.85f),
            Color(0.93f, 0.90f, 0.80f, 0.30f),
        )
        // With no chart at all, the plot is treated as still loading.
        val phase = chart?.phase ?: RatingHistoryPhase.Loading
        // Retained coverage paints in the ready, empty-view, loading and
        // error phases.
        val painted =
            chart != null &&
                camera != null &&
                paintsRetainedCoverage(phase) &&
                chartView.render(batch, camera, plot, chart.series, chart.viewport, chart.target, chart.popup)
        // Once painted, only EmptyView goes on to overlay its message, drawn on a backdrop plate
        // above the chart.
        if (painted && phase != RatingHistoryPhase.EmptyView) return painted
        // Reached here only when nothing was painted. Loading then shows either the skeleton or a
        // blank plot, never state text.
        if (phase == RatingHistoryPhase.Loading) {
            // The skeleton shows only while the chart reports loading as visible.
            if (chart == null || chart.loadingVisible) drawLoadingSkeleton(batch, plot, statusFont)
            return painted
        }

        // Ready yields no message, so an unpainted Ready plot stays blank apart from its backing.
        val (message, detail) = stateText(phase, chart)
        if (message != null) {
            drawStateText(batch, plot, statusFont, message, detail, backdrop = painted)
        }
        return painted
    }

    private fun drawLoadingSkeleton(
        batch: SpriteBatch,
        plot: Rect,
        font: BitmapFont,
    ) {
        // The grid is drawn inside the chart area computed for this plot and font, which may be
        // smaller than the whole plot.
        val area = ratingChartArea(plot, font)
        // Lines are one density pixel thick but never thinner than one screen pixel, and each is
        // centred on its grid position.
        val lineW = max(1f, Fonts.px(1f))
        batch.setColor(skeletonInk)
        // Three horizontal lines at the quarter marks and four vertical lines at the fifths.
        for (row in 1 until 4) {
            val y = area.bottom + area.height * row / 4f
            batch.draw(px, area.left, y - lineW * 0.5f, area.width, lineW)
        }
        for (column in 1 until 5) {
            val x = area.left + area.width * column / 5f
            batch.draw(px, x - lineW * 0.5f, area.bottom, lineW, area.height)
        }
        batch.setColor(Color.WHITE)

        // The caption is centred horizontally and placed 8 dp above the plot bottom.
        val caption = L10n.get("ratingHistory.loading")
        Fonts.drawText(
            batch,
            font,
            caption,
            plot.left + (plot.width - Fonts.textWidth(font, caption)) * 0.5f,
            plot.bottom + Fonts.px(8f) + font.capHeight,
            skeletonCaptionInk,
        )
    }

    private fun stateText(
        phase: RatingHistoryPhase,
        chart: RatingChartRender?,
    ): Pair<String?, String?> =
        when (phase) {
            RatingHistoryPhase.Ready -> null to null
            RatingHistoryPhase.EmptyView -> L10n.get("ratingHistory.empty_view") to null
            RatingHistoryPhase.Loading -> null to null
            // A known failure supplies its own text, otherwise a generic error is shown. The
            // detail line appears only when retry is enabled.
            RatingHistoryPhase.Error -> {
                val failure = chart?.failure
                (if (failure != null) RatingHistoryText.error(failure) else L10n.get("ratingHistory.error")) to
                    if (chart?.controls?.retryEnabled == true) {
                        L10n.get("ratingHistory.error.detail")
                    } else {
                        null
                    }
            }
            RatingHistoryPhase.Empty -> L10n.get("ratingHistory.empty") to null
            RatingHistoryPhase.Unavailable -> L10n.get("ratingHistory.unavailable_view") to null
            RatingHistoryPhase.NotReady -> L10n.get("ratingHistory.not_ready") to L10n.get("ratingHistory.not_ready_detail")
            RatingHistoryPhase.Pending -> L10n.get("ratingHistory.pending") to L10n.get("ratingHistory.pending_detail")
        }

    private fun drawStateText(
        batch: SpriteBatch,
        plot: Rect,
        headlineFont: BitmapFont,
        headline: String,
        detail: String?,
        backdrop: Boolean,
    ) {
        // Both text blocks wrap inside the plot width less an inset on each side, and that width
        // is never smaller than 1.
        val inset = Fonts.px(STATE_PAD_DP)
        val width = (plot.width - 2f * inset).coerceAtLeast(1f)
        glyphLayout.setText(headlineFont, headline, placeholderInk, width, com.badlogic.gdx.utils.Align.center, true)
        // The headline's size is read before glyphLayout is reused for the detail line.
        val headlineHeight = glyphLayout.height
        val headlineWidth = glyphLayout.width
        val detailFont = Fonts.small
        var detailHeight = 0f
        var detailWidth = 0f
        if (detail != null) {
            glyphLayout.setText(detailFont, detail, detailInk, width, com.badlogic.gdx.utils.Align.center, true)
            // The line gap is counted in the detail height, so stackHeight already includes it.
            detailHeight = glyphLayout.height + Fonts.px(STATE_LINE_GAP_DP)
            detailWidth = glyphLayout.width
        }
        val stackHeight = headlineHeight + detailHeight
        // The headline and detail stack is centred vertically in the plot.
        val top = plot.centerY + stackHeight * 0.5f
        // Text over painted chart coverage gets a backing plate.
        if (backdrop) {
            val plateInset = Fonts.px(STATE_PLATE_PAD_DP)
            // The plate hugs the wider of the two wrapped blocks but never grows past the plot
            // width.
            val plateWidth = (max(headlineWidth, detailWidth) + 2f * plateInset).coerceAtMost(plot.width)
            val plateHeight = stackHeight + 2f * plateInset
            OverlayChrome.drawPanel(
                batch,
                px,
                plot.centerX - plateWidth * 0.5f,
                top - stackHeight - plateInset,
                plateWidth,
                plateHeight,
                statePlateInk,
                Color(0.93f, 0.90f, 0.80f, 0.12f),
                Fonts.px(1f),
            )
        }
        headlineFont.color = placeholderInk
        // Drawn wrapped and centre-aligned using the same width and alignment as the measurement
        // above, so its height matches headlineHeight.
        headlineFont.draw(batch, headline, plot.left, top, width, com.badlogic.gdx.utils.Align.center, true)
        if (detail != null) {
            detailFont.color = detailInk
            detailFont.draw(
                batch,
                detail,
                plot.left,
                top - headlineHeight - Fonts.px(STATE_LINE_GAP_DP),
                width,
                com.badlogic.gdx.utils.Align.center,
                true,
            )
            // The shared fonts are set back to white after use, as in the footer.
            detailFont.color = Color.WHITE
        }
        headlineFont.color = Color.WHITE
    }

    /**
     * No resources are released here.
     */
    override fun dispose() = Unit

    companion object {
        /**
         * All sizes are in dp and turned into pixels through Fonts.px whenever they are used.
         */
        private const val GAP_DP = 10f
        private const val MIN_TITLE_DP = 120f
        private const val CLOSE_SIDE_DP = 36f
        private const val CONTROL_HEIGHT_DP = 36f
        private const val ALL_TIME_WIDTH_DP = 88f
        private const val CONTROL_GAP_DP = 8f
        private const val RETRY_WIDTH_DP = 84f
        private const val FOOTER_HEIGHT_DP = 30f
        private const val STATE_PAD_DP = 12f
        private const val STATE_LINE_GAP_DP = 4f
        private const val STATE_PLATE_PAD_DP = 8f
        private const val POPUP_PAD_DP = 8f
        private const val POPUP_MARGIN_DP = 6f
        private const val POPUP_GAP_DP = 14f
        private const val POPUP_LEADING_DP = 2f
        private const val POPUP_HEADLINE_GAP_DP = 8f
        private const val POPUP_CHIP_PAD_X_DP = 5f
        private const val POPUP_CHIP_PAD_Y_DP = 2f
        private const val POPUP_CHIP_GAP_DP = 8f

        /**
         * The layout is computed fresh on each call from the screen size, so rotation or inset
         * changes take effect on the next render.
         */
        fun measure(
            screenW: Float,
            screenH: Float,
            footer: Boolean = false,
            safe: SafeArea.Insets = SafeArea.current(),
        ): RatingHistoryGeometry {
            // Portrait screens get a narrower outer margin than landscape ones.
            val portrait = screenH > screenW
            val margin = Fonts.px(if (portrait) 16f else 22f)
            val gap = Fonts.px(GAP_DP)
            // The panel covers the whole screen from the origin and is never smaller than 1×1.
            val panel = Rect(0f, 0f, screenW.coerceAtLeast(1f), screenH.coerceAtLeast(1f))
            val left = panel.left + safe.left + margin
            val right = panel.right - safe.right - margin
            val contentTop = panel.top - safe.top
            val bottom = panel.bottom + safe.bottom + margin
            val width = (right - left).coerceAtLeast(1f)
            val closeSize = Fonts.px(CLOSE_SIDE_DP)
            val controlH = Fonts.px(CONTROL_HEIGHT_DP)
            // The top row is as tall as the larger of the close button and a control.
            val topRowH = maxOf(closeSize, controlH)
            val topRowY = contentTop - margin - topRowH
            val close = Rect(right - closeSize, topRowY, closeSize, closeSize)
            val titleRight = close.left - gap
            // Example with px equal to dp at 1280 wide in landscape and no insets: right 1258,
            // close left 1222, title right 1212, controls 176. The title width is 1212 − 22 − 176
            // − 10 = 1004, at least 120, so the controls stay inline.
            val inlineTitleWidth = titleRight - left - naturalControlsWidth(controlH) - gap
            val useInline = inlineTitleWidth >= Fonts.px(MIN_TITLE_DP)
            // When the row is too tight, the controls move to their own row below, and the title
            // stretches up to the close button.
            val controlsBottom = if (useInline) topRowY else topRowY - gap - controlH
            val controls = if (useInline) inlineControls(titleRight, topRowY, controlH) else controlsGeometry(left, controlsBottom, width, controlH)
            val title =
                Rect(
                    left,
                    topRowY,
                    if (useInline) inlineTitleWidth.coerceAtLeast(1f) else (close.left - gap - left).coerceAtLeast(1f),
                    topRowH,
                )

            // The footer sits at the content bottom, and the retry button takes its right end at
            // the full footer height.
            val footerHeight = if (footer) Fonts.px(FOOTER_HEIGHT_DP) else 0f
            val footerGap = if (footer) gap else 0f
            val footerRect = if (footer) Rect(left, bottom, width, footerHeight) else null
            val retryWidth = Fonts.px(RETRY_WIDTH_DP)
            val retry = footerRect?.let { Rect(it.right - retryWidth, it.bottom, retryWidth, it.height) }
            val plotBottom = bottom + footerHeight + footerGap
            // The plot fills the space between the footer and the controls row, with a gap on both
            // sides and a minimum height of 1.
            val plot = Rect(left, plotBottom, width, (controlsBottom - gap - plotBottom).coerceAtLeast(1f))
            return RatingHistoryGeometry(panel, title, controls, plot, footerRect, retry, close)
        }

        /**
         * Natural width: two square zoom buttons, the all-time button and two gaps. At 36 dp
         * height that is 36·2 + 88 + 16 = 176 dp.
         */
        private fun naturalControlsWidth(height: Float): Float {
            val gap = Fonts.px(CONTROL_GAP_DP)
            return height * 2f + Fonts.px(ALL_TIME_WIDTH_DP) + 2f * gap
        }

        private fun inlineControls(
            right: Float,
            y: Float,
            height: Float,
        ): RatingHistoryControlsGeometry {
            val gap = Fonts.px(CONTROL_GAP_DP)
            val allTimeWidth = Fonts.px(ALL_TIME_WIDTH_DP)
            // Inline controls are right-aligned so that the all-time button ends exactly at right.
            var cursor = right - naturalControlsWidth(height)
            val zoomOut = Rect(cursor, y, height, height)
            cursor += height + gap
            val zoomIn = Rect(cursor, y, height, height)
            cursor += height + gap
            return RatingHistoryControlsGeometry(zoomOut, zoomIn, Rect(cursor, y, allTimeWidth, height))
        }

        private fun controlsGeometry(
            left: Float,
            y: Float,
            width: Float,
            height: Float,
        ): RatingHistoryControlsGeometry {
            val gap = Fonts.px(CONTROL_GAP_DP)
            // When the row is too narrow, widths and gaps shrink by one shared factor while the
            // height stays the same. With width 150 and natural width 176, the scale is about
            // 0.852, giving zoom buttons of about 30.7 and an all-time button of about 75.
            val scale = if (naturalControlsWidth(height) <= width) 1f else width / naturalControlsWidth(height)
            val zoomWidth = height * scale
            val allTimeWidth = Fonts.px(ALL_TIME_WIDTH_DP) * scale
            val scaledGap = gap * scale
            val totalWidth = zoomWidth * 2f + allTimeWidth + 2f * scaledGap
            // The scaled group is centred in the available width, so any spare space is split
            // evenly on both sides.
            var x = left + (width - totalWidth) * 0.5f
            val zoomOut = Rect(x, y, zoomWidth, height)
            x += zoomWidth + scaledGap
            val zoomIn = Rect(x, y, zoomWidth, height)
            x += zoomWidth + scaledGap
            return RatingHistoryControlsGeometry(zoomOut, zoomIn, Rect(x, y, allTimeWidth, height))
        }
    }
}
