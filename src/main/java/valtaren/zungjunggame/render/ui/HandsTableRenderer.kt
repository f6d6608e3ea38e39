/*
 * Measures and draws a four-seat hands table, made of a header, scrolling rows of patterns and
 * per-seat deltas and totals, a totals footer and a seat highlight, using a SpriteBatch and
 * BitmapFonts. frame() measures column widths and row heights across every doc in the model and
 * caches the resulting Frame until the doc list instance, available width, padding or
 * Fonts.uiScale changes. The draw methods take that Frame and render only model.shown, reapplying
 * the Frame's font zoom to four faces. Widths go first to the natural pattern width, then to
 * wrapped patterns, and only then to a smaller zoom. One GlyphLayout is shared by every measuring
 * and drawing helper, and each call overwrites it.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts

/**
 * Canvas renderer for [HandsTableModel] rows.
 */
class HandsTableRenderer {

    /**
     * Column widths for the fixed layout. Every x offset is the sum of the widths and gaps to its
     * left. With numW 20, gap 12 and winnerW 60, fromX is 20 + 12 + 60 + 12 = 104.
     */
    data class Grid(
        val numW: Float,
        val winnerW: Float,
        val fromW: Float,
        val scoreW: Float,
        val patternsW: Float,
        val seatW: Float,
        val gap: Float,
        /** Minimum pattern column once patterns must start wrapping. */
        val patternsMinW: Float = patternsW,
    ) {
        val numX: Float get() = 0f
        val winnerX: Float get() = numW + gap
        val fromX: Float get() = winnerX + winnerW + gap
        val scoreX: Float get() = fromX + fromW + gap
        val patternsX: Float get() = scoreX + scoreW + gap
        /**
         * Index 0..3 picks one of four equal seat columns after patterns. width ends at seatX(3) +
         * seatW, so no trailing gap is counted.
         */
        fun seatX(index: Int): Float = patternsX + patternsW + gap + index * (seatW + gap)
        val width: Float get() = seatX(3) + seatW

        /**
         * Scales every width and the gap by the same factor, so all derived offsets and the total
         * width scale by it too.
         */
        fun scaled(factor: Float): Grid = Grid(
            numW = numW * factor,
            winnerW = winnerW * factor,
            fromW = fromW * factor,
            scoreW = scoreW * factor,
            patternsW = patternsW * factor,
            seatW = seatW * factor,
            gap = gap * factor,
            patternsMinW = patternsMinW * factor,
        )
    }

    /**
     * Result of measure. panelW includes pad on both sides, and contentW is panelW minus 2 * pad,
     * never below 1.
     */
    data class Frame(
        val panelW: Float,
        val contentW: Float,
        val grid: Grid,
        /** Font zoom applied to every face while drawing. */
        val zoom: Float,
        /** Row heights after wrapped-pattern measurement, scaled by the font zoom. */
        val rowHeights: List<Float>,
        val bodyContentH: Float,
        val headerH: Float,
        val footerH: Float,
    )

    /**
     * The NaN starting values never compare equal, and a null cachedFrame alone already forces the
     * first measurement.
     */
    private var cachedDocs: List<HandsTableDoc>? = null
    private var cachedAvailW: Float = Float.NaN
    private var cachedPad: Float = Float.NaN
    private var cachedScale: Float = Float.NaN
    private var cachedFrame: Frame? = null
    private val glyphLayout = GlyphLayout()
    private val clipBounds = Rectangle()
    private val scissors = Rectangle()

    private fun whitePixel(): Texture = WhitePixel.get()

    /**
     * Cached row geometry, keyed on the doc list identity, the available
     * width, the padding and the UI scale.
     */
    fun frame(model: HandsTableModel, avail: OverlayViewport.Rect, pad: Float): Frame {
        val cached = cachedFrame
        if (cached != null &&
            cachedDocs === model.docs &&
            cachedAvailW == avail.width &&
            cachedPad == pad &&
            cachedScale == Fonts.uiScale
        ) {
            return cached
        }
        val measured = measure(model, avail, pad)
        cachedDocs = model.docs
        cachedAvailW = avail.width
        cachedPad = pad
        cachedScale = Fonts.uiScale
        cachedFrame = measured
        return measured
    }

    private fun measure(
        model: HandsTableModel,
        avail: OverlayViewport.Rect,
        pad: Float,
    ): Frame {
        val headerFont = Fonts.button
        val rowFont = Fonts.button
        // Clamped to at least 1 so a pad wider than the area still leaves a positive width for the
        // zoom ratio below.
        val contentAvailW = (avail.width - pad * 2f).coerceAtLeast(1f)

        val natural = measureColumns(model, headerFont, rowFont)
        // naturalFixedW is every column except patterns, gaps included, at full font size.
        val naturalFixedW = (natural.width - natural.patternsW).coerceAtLeast(0f)
        val naturalPatternRoom = contentAvailW - naturalFixedW

        // First prefer the natural pattern width, then wrapping the patterns.
        // Shrinking the fonts is the final resort.
        val naturalPatternsW: Float
        val zoom: Float
        // Example with fixed 300, natural patterns 250 and minimum 80. In 600 of content, room 300
        // keeps 250. In 500, room 200 wraps patterns at 200. In 350, room 50 is below 80, so zoom
        // becomes 350 / 380 ≈ 0.92 with patterns at 80.
        when {
            naturalPatternRoom >= natural.patternsW -> {
                zoom = 1f
                naturalPatternsW = natural.patternsW
            }
            naturalPatternRoom >= natural.patternsMinW -> {
                zoom = 1f
                naturalPatternsW = naturalPatternRoom
            }
            else -> {
                val requiredW = (natural.patternsMinW + naturalFixedW).coerceAtLeast(1f)
                zoom = (contentAvailW / requiredW).coerceAtMost(1f)
                naturalPatternsW = natural.patternsMinW
            }
        }

        // Every column is zoomed, then patterns is replaced by the chosen width times the zoom.
        val scaledColumns = natural.scaled(zoom).copy(patternsW = naturalPatternsW * zoom)
        // The patterns column expands the final panel, but it never makes the
        // modal use more horizontal room than its parent offers.
        val preferredPanelW = Fonts.px(320f)
        // minOf keeps the lower bound at or below avail.width, so coerceIn always gets a valid
        // range.
        val minPanelW = minOf(avail.width, preferredPanelW)
        val framedPanelW = (scaledColumns.width + pad * 2f).coerceIn(minPanelW, avail.width)
        val framedContentW = (framedPanelW - pad * 2f).coerceAtLeast(1f)
        // Extra panel width goes entirely to patterns. Columns 250 wide in a 320 panel with pad 10
        // give content 300, so patterns gains 50.
        val distributed = if (framedContentW > scaledColumns.width) {
            scaledColumns.copy(patternsW = scaledColumns.patternsW + (framedContentW - scaledColumns.width))
        } else scaledColumns

        // Heights wrap at the unzoomed chosen width with unzoomed fonts and are then multiplied by
        // zoom. The widening at 140 does not change them.
        val rowHeights = measureRowHeights(model, rowFont, naturalPatternsW).map { it * zoom }
        // With no rows, the sum would be 0, so a fixed px(120) body height is used instead.
        val bodyContentH = rowHeights.sum().takeIf { rowHeights.isNotEmpty() }
            ?: Fonts.px(120f)
        return Frame(
            panelW = framedPanelW,
            contentW = framedContentW,
            grid = distributed,
            zoom = zoom,
            rowHeights = rowHeights,
            bodyContentH = bodyContentH,
            headerH = maxOf(Fonts.px(28f), headerFont.lineHeight + Fonts.px(12f)),
            footerH = maxOf(Fonts.px(34f), Fonts.labelActive.lineHeight + Fonts.px(14f)),
        )
    }

    /**
     * Base row height is a body-font delta stacked over a row-font total, a 4px gap between them,
     * and 5px padding above and below, matching the stack laid out in drawRows.
     */
    private fun naturalRowBase(rowFont: BitmapFont): Float {
        glyphLayout.setText(Fonts.body, "+999")
        val deltaH = glyphLayout.height
        glyphLayout.setText(rowFont, "+999")
        val scoreH = glyphLayout.height
        return deltaH + scoreH + Fonts.px(4f) + Fonts.px(5f) * 2f
    }

    private fun measureColumns(
        model: HandsTableModel,
        headerFont: BitmapFont,
        rowFont: BitmapFont,
    ): Grid {
        // Each width starts at its header label and grows to the widest cell in every doc, not
        // just the shown one. Switching docs therefore keeps the same columns.
        var winner = headerFont.width(L10n.get("shadowRanked.hands.winner"))
        var from = headerFont.width(L10n.get("shadowRanked.hands.from_col"))
        var score = headerFont.width(L10n.get("shadowRanked.col_score"))
        var patterns = headerFont.width(L10n.get("shadowRanked.hands.patterns"))
        var minPattern = 0f
        var seat = 0f
        var delta = 0f
        model.docs.forEach { doc ->
            doc.players.forEach { headerFont.width(it.label).also { w -> seat = maxOf(seat, w) } }
            doc.rows.forEach { row ->
                winner = maxOf(winner, rowFont.width(row.winner))
                from = maxOf(from, rowFont.width(row.from))
                score = maxOf(score, rowFont.width(row.score))
                patterns = maxOf(patterns, rowFont.width(row.patterns))
                // The widest single space-separated word is the narrowest the patterns column can
                // wrap to without splitting a word.
                row.patterns.split(' ').filter(String::isNotEmpty).forEach { token ->
                    minPattern = maxOf(minPattern, rowFont.width(token))
                }
                // Always four seats. Missing deltas or totals are measured as 0.
                repeat(4) { idx ->
                    val value = row.deltas.getOrElse(idx) { 0 }
                    val total = row.totals.getOrElse(idx) { 0 }
                    delta = maxOf(delta, Fonts.body.width(HandsTablePalette.formatSignedDelta(value)))
                    seat = maxOf(seat, rowFont.width(total.toString()))
                    // Totals are also measured as signed text in labelActive, the face and format
                    // the footer uses.
                    seat = maxOf(seat, Fonts.labelActive.width(HandsTablePalette.formatSignedDelta(total)))
                }
            }
        }
        val gap = Fonts.px(12f)
        // Sample strings set floor widths, so these columns never go narrower than two, four or
        // five-character numbers.
        val num = maxOf(headerFont.width("#"), rowFont.width("99"))
        val scoreWidth = maxOf(score, rowFont.width("9999"))
        val seatWidth = maxOf(seat, delta, rowFont.width("+9999"))
        // The minimum keeps the header and the longest single pattern token whole;
        // longer pattern texts wrap.
        val patternsWidth = maxOf(headerFont.width(L10n.get("shadowRanked.hands.patterns")), minPattern)
        val naturalPatternsWidth = maxOf(
            headerFont.width(L10n.get("shadowRanked.hands.patterns")),
            patterns,
        )
        return Grid(num, winner, from, scoreWidth, naturalPatternsWidth, seatWidth, gap, patternsWidth)
    }

    private fun measureRowHeights(
        model: HandsTableModel,
        rowFont: BitmapFont,
        patternsW: Float,
    ): List<Float> {
        val base = naturalRowBase(rowFont)
        // Row count is the longest doc's. Row i takes the tallest wrapped patterns at index i
        // across all docs, so heights stay stable when a different doc is shown.
        val rowCount = model.docs.maxOfOrNull { it.rows.size } ?: 0
        return List(rowCount) { index ->
            var height = base
            model.docs.forEach { doc ->
                doc.rows.getOrNull(index)?.let { row ->
                    height = maxOf(
                        height,
                        wrappedHeight(rowFont, row.patterns, patternsW) + Fonts.px(8f),
                    )
                }
            }
            height
        }
    }

    fun drawHighlight(
        batch: SpriteBatch,
        model: HandsTableModel,
        frame: Frame,
        left: Float,
        bottom: Float,
        top: Float,
    ) {
        // Nothing is drawn when no doc is shown, no highlight is set, the seat is outside 0..3 or
        // the span has no height.
        val shown = model.shown ?: return
        val seat = shown.highlight?.takeUnless { it !in 0..3 }
            ?: return
        if (top <= bottom) return
        // A tinted white pixel stretched over the seat column. The batch colour is reset to white
        // so later draws are not tinted.
        batch.color = HandsTablePalette.HIGHLIGHT
        batch.draw(whitePixel(), left + frame.grid.seatX(seat), bottom, frame.grid.seatW, top - bottom)
        batch.color = Color.WHITE
    }

    fun drawHeader(
        batch: SpriteBatch,
        model: HandsTableModel,
        frame: Frame,
        left: Float,
        bottom: Float,
        headerH: Float,
    ) {
        val shown = model.shown ?: return
        val g = frame.grid
        val font = Fonts.button
        // Header cells use the same zoomed faces as the rows, so labels fit the zoomed column
        // widths.
        withTableFaceScale(frame) {
            drawCell(batch, font, "#", left + g.numX, bottom, g.numW, headerH, Align.right, HandsTablePalette.TEXT_HEADER)
            drawCell(batch, font, L10n.get("shadowRanked.hands.winner"), left + g.winnerX, bottom, g.winnerW, headerH, Align.left, HandsTablePalette.TEXT_HEADER)
            drawCell(batch, font, L10n.get("shadowRanked.hands.from_col"), left + g.fromX, bottom, g.fromW, headerH, Align.left, HandsTablePalette.TEXT_HEADER)
            drawCell(batch, font, L10n.get("shadowRanked.col_score"), left + g.scoreX, bottom, g.scoreW, headerH, Align.right, HandsTablePalette.TEXT_HEADER)
            drawCell(batch, font, L10n.get("shadowRanked.hands.patterns"), left + g.patternsX, bottom, g.patternsW, headerH, Align.left, HandsTablePalette.TEXT_HEADER)
            repeat(4) { seat ->
                val p = shown.players.getOrNull(seat)
                // Dimmed players get the bot header colour. Seats without a player get an empty
                // label.
                val color = if (p?.dim == true) HandsTablePalette.BOT_HEADER else HandsTablePalette.TEXT_HEADER
                drawCell(batch, font, p?.label.orEmpty(), left + g.seatX(seat), bottom, g.seatW, headerH, Align.right, color)
            }
        }
    }

    fun drawRule(batch: SpriteBatch, left: Float, y: Float, width: Float) {
        batch.color = HandsTablePalette.RULE
        // Thickness never drops below 1.5 even when px scales below 1.
        batch.draw(whitePixel(), left, y, width, maxOf(1.5f, Fonts.px(1.5f)))
        batch.color = Color.WHITE
    }

    fun drawRows(
        batch: SpriteBatch,
        camera: Camera,
        model: HandsTableModel,
        frame: Frame,
        left: Float,
        width: Float,
        bodyTop: Float,
        bodyBottom: Float,
        viewH: Float,
        scrollY: Float,
    ) {
        val shown = model.shown ?: return
        // Skips drawing when the view is at most one unit tall or the shown doc has no rows.
        if (viewH <= 1f || shown.rows.isEmpty()) return
        val g = frame.grid
        val scoreFont = Fonts.button
        val white = whitePixel()

        // Everything is clipped to the view window. Adding scrollY to the top moves rows up, so
        // larger values reveal later rows.
        clipped(batch, camera, left, bodyBottom, width, viewH) {
            withTableFaceScale(frame) {
                // Measured inside the face scale so the stack heights match the zoomed fonts.
                val deltaH = glyphHeight(Fonts.body, "+999")
                val scoreH = glyphHeight(scoreFont, "+999")
                val stackedH = deltaH + scoreH + Fonts.px(4f)
                var rowTop = bodyTop + scrollY
                shown.rows.forEachIndexed { index, row ->
                    val rowH = frame.rowHeights.getOrElse(index) { frame.rowHeights.lastOrNull() ?: 0f }
                    val rowBottom = rowTop - rowH
                    // Rows wholly above or below the window are skipped, but rowTop still advances
                    // at 339 so later rows keep their place.
                    if (rowBottom < bodyBottom + viewH && rowTop > bodyBottom) {
                        // Odd rows get a stripe across the full grid width, not the passed width.
                        if (index % 2 == 1) {
                            batch.color = HandsTablePalette.STRIPE
                            batch.draw(white, left, rowBottom, g.width, rowH)
                            batch.color = Color.WHITE
                        }
                        drawCell(batch, scoreFont, row.number.toString(), left + g.numX, rowBottom, g.numW, rowH, Align.right, Color(0.85f, 0.88f, 0.82f, 1f))
                        drawCell(batch, scoreFont, row.winner, left + g.winnerX, rowBottom, g.winnerW, rowH, Align.left, Color(0.92f, 0.92f, 0.88f, 1f))
                        drawCell(batch, scoreFont, row.from, left + g.fromX, rowBottom, g.fromW, rowH, Align.left, Color(0.85f, 0.86f, 0.8f, 1f))
                        drawCell(batch, scoreFont, row.score, left + g.scoreX, rowBottom, g.scoreW, rowH, Align.right, HandsTablePalette.TEXT_IVORY)
                        drawWrapped(
                            batch,
                            scoreFont,
                            row.patterns,
                            left + g.patternsX,
                            rowBottom,
                            g.patternsW,
                            rowH,
                            Color(0.9f, 0.9f, 0.84f, 1f),
                        )
                        // Centres the total-plus-delta stack vertically. With rowH 40 and stackedH
                        // 30, the total sits at rowBottom + 5 and the delta sits scoreH + 4 above
                        // it.
                        val topY = rowBottom + (rowH - stackedH) * 0.5f
                        val scoreY = topY
                        val deltaY = topY + scoreH + Fonts.px(4f)
                        repeat(4) { seat ->
                            val delta = row.deltas.getOrElse(seat) { 0 }
                            val total = row.totals.getOrElse(seat) { 0 }
                            val x = left + g.seatX(seat)
                            drawCell(batch, Fonts.body, HandsTablePalette.formatSignedDelta(delta), x, deltaY, g.seatW, deltaH, Align.right, HandsTablePalette.valueColor(delta))
                            drawCell(batch, scoreFont, total.toString(), x, scoreY, g.seatW, scoreH, Align.right, HandsTablePalette.TEXT_MUTED)
                        }
                    }
                    rowTop = rowBottom
                }
            }
        }
    }

    fun drawFooter(
        batch: SpriteBatch,
        model: HandsTableModel,
        frame: Frame,
        left: Float,
        bottom: Float,
        footerH: Float,
    ) {
        val shown = model.shown ?: return
        val g = frame.grid
        // The "total" label is centred across every column from # through patterns, and the seat
        // totals align under the seat columns.
        val metaW = g.patternsX + g.patternsW
        withTableFaceScale(frame) {
            drawCell(batch, Fonts.button, L10n.get("scores.total"), left, bottom, metaW, footerH, Align.center, HandsTablePalette.TEXT_IVORY)
            repeat(4) { seat ->
                val total = shown.totals.getOrElse(seat) { 0 }
                drawCell(batch, Fonts.labelActive, HandsTablePalette.formatSignedDelta(total), left + g.seatX(seat), bottom, g.seatW, footerH, Align.right, HandsTablePalette.valueColor(total))
            }
        }
    }

    /**
     * At zoom 1 the block runs directly. Otherwise it is nested inside Fonts.withFaceScale for
     * body, button, buttonBold and labelActive, so it runs with all four scaled.
     */
    private fun withTableFaceScale(frame: Frame, block: () -> Unit) {
        if (frame.zoom == 1f) block()
        else Fonts.withFaceScale(
            Fonts.body,
            frame.zoom,
            {
                Fonts.withFaceScale(
                    Fonts.button,
                    frame.zoom,
                    { Fonts.withFaceScale(Fonts.buttonBold, frame.zoom, { Fonts.withFaceScale(Fonts.labelActive, frame.zoom, block) }) },
                )
            },
        )
    }

    private fun glyphHeight(font: BitmapFont, sample: String): Float {
        glyphLayout.setText(font, sample)
        return glyphLayout.height
    }

    private inline fun clipped(
        batch: SpriteBatch,
        camera: Camera,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        draw: () -> Unit,
    ) {
        // Areas one unit or smaller in either dimension draw nothing.
        if (w <= 1f || h <= 1f) return
        // Flushing before the push keeps already-batched sprites out of the clip. The flush in
        // finally draws clipped sprites before the pop. The pop runs only when pushScissors
        // reported success, which it does not for an empty region.
        batch.flush()
        clipBounds.set(x, y, w, h)
        ScissorStack.calculateScissors(camera, batch.transformMatrix, clipBounds, scissors)
        val pushed = ScissorStack.pushScissors(scissors)
        try {
            draw()
        } finally {
            batch.flush()
            if (pushed) ScissorStack.popScissors()
        }
    }

    private fun drawCell(
        batch: SpriteBatch,
        font: BitmapFont,
        text: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        halign: Int,
        color: Color,
    ) {
        // The layout only measures, without wrapping. The x for centre or right alignment is
        // computed from its width.
        glyphLayout.setText(font, text, color, w, halign, false)
        val drawX = when (halign) {
            Align.center -> x + (w - glyphLayout.width) * 0.5f
            Align.right -> x + w - glyphLayout.width
            else -> x
        }
        font.color = color
        // BitmapFont.draw takes y as the top of the text. With h 30 and text height 10, the top is
        // y + 20, leaving 10 above and below.
        font.draw(batch, text, drawX, y + (h + glyphLayout.height) * 0.5f)
        font.color = Color.WHITE
    }

    private fun drawWrapped(
        batch: SpriteBatch,
        font: BitmapFont,
        text: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        color: Color,
    ) {
        if (text.isEmpty()) return
        // Wrapping needs a positive width, so it is kept at least 1. The wrapped block is
        // left-aligned and centred vertically like drawCell.
        glyphLayout.setText(font, text, color, maxOf(w, 1f), Align.left, true)
        val topY = y + (h + glyphLayout.height) * 0.5f
        font.color = color
        font.draw(batch, text, x, topY, maxOf(w, 1f), Align.left, true)
        font.color = Color.WHITE
    }

    /**
     * Reuses the shared GlyphLayout, so it must not be called while another helper still needs
     * that layout's result.
     */
    private fun BitmapFont.width(text: String): Float {
        glyphLayout.setText(this, text)
        return glyphLayout.width
    }

    private fun wrappedHeight(font: BitmapFont, text: String, width: Float): Float {
        // Empty patterns count as one line of height rather than zero.
        if (text.isEmpty()) return font.lineHeight
        glyphLayout.setText(font, text, font.color, maxOf(width, 1f), Align.left, true)
        return glyphLayout.height
    }
}
