/*
 * Draws a rating-history candlestick chart into a plot rectangle with a libGDX SpriteBatch. The
 * chart has a rating axis that eases toward the visible rating range, a grid, rating and time
 * labels, and flat "carry" lines across the gaps between candles. Each frame, advance recomputes
 * the target rating range from the covered tiles inside the viewport and steps the easing. render
 * draws the grid, then the candles under a scissor clip, then the labels. As it draws, render
 * records the plot area and the carry segments. candleBand and carryAt answer hit-test queries
 * from that recorded state, so they only give results after a successful render.
 */
package valtaren.zungjunggame.features.ratinghistory

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.utils.Align

import valtaren.zungjunggame.chart.ChartTimeAxis
import valtaren.zungjunggame.chart.ChartViewport
import valtaren.zungjunggame.chart.ChartYAxis
import valtaren.zungjunggame.chart.TimeTick
import valtaren.zungjunggame.net.RatingCandle
import valtaren.zungjunggame.net.RatingTileCoverage
import valtaren.zungjunggame.net.RatingTileStatus
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

internal class RatingHistoryChartView {
    private val axis = ChartYAxis()
    private val clipBounds = Rectangle()
    private val scissors = Rectangle()

    /**
     * When the target differs from this value, the axis is cleared so the new subject's range
     * snaps into place instead of easing from the previous subject's range.
     */
    private var lastTarget: RatingHistoryTarget? = null

    /**
     * True while the axis is still easing toward its target range.
     */
    val isAnimating: Boolean get() = axis.isEasing

    /**
     * Clears the recorded area and carries as well, so carryAt and candleBand return null until
     * the next successful render.
     */
    fun reset() {
        axis.clear()
        lastTarget = null
        area = null
        carryCount = 0
    }

    /**
     * The target range is recomputed before axis.advance, so each easing step moves toward the
     * range of the current viewport; with no series or viewport the axis is cleared, which makes
     * the next render snap.
     */
    fun advance(deltaSec: Float, series: RatingChartSeries?, viewport: ChartViewport?, target: RatingHistoryTarget?) {
        if (target != lastTarget) {
            axis.clear()
            lastTarget = target
        }
        if (series != null && viewport != null) {
            updateTarget(series, viewport)
            axis.advance(deltaSec)
        } else {
            axis.clear()
        }
    }

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        plot: Rect,
        series: RatingChartSeries?,
        viewport: ChartViewport?,
        target: RatingHistoryTarget?,
        highlight: RatingHistoryPopup? = null,
    ): Boolean {
        // The carry list is emptied before any early return, so a failed render leaves carryAt
        // returning null even though area keeps its old value.
        carryCount = 0
        if (series == null || viewport == null) return false
        if (target != lastTarget) {
            axis.clear()
            lastTarget = target
        }
        // Covers the first frame, a changed target and a cleared axis: the range is computed and
        // applied at once, so nothing is drawn against an empty axis.
        if (!axis.hasTarget) {
            updateTarget(series, viewport)
            axis.snapToTarget()
        }
        // Still no target means no finite rating is visible, so nothing is drawn.
        if (!axis.hasTarget) return false

        val font = Fonts.small
        val area = plotArea(plot, font)
        if (area.width <= 1f || area.height <= 1f) return false
        // Stored only after the size check, for use by the hit-test methods.
        this.area = area

        val timeTicks = ChartTimeAxis.ticks(viewport.fromEpochMs, viewport.toEpochMs)
        val px = WhitePixel.get()
        // Grid first, candles over it, labels last, so text sits on top.
        drawGrid(batch, px, area, viewport, timeTicks)
        drawCandles(batch, px, camera, area, series, viewport, highlight)
        drawAxisLabels(batch, plot, area, font, viewport, timeTicks)
        batch.color = Color.WHITE
        return true
    }

    private var area: RatingChartArea? = null
    internal val chartArea: RatingChartArea? get() = area

    /**
     * Uses the axis's current, possibly mid-ease, mapping, so the band matches what was last
     * drawn; returns null before any render or for a non-finite high or low.
     */
    internal fun candleBand(candle: RatingCandle): ClosedFloatingPointRange<Float>? {
        val a = area ?: return null
        if (!candle.high.isFinite() || !candle.low.isFinite()) return null
        val y1 = axis.y(candle.high, a.bottom, a.height)
        val y2 = axis.y(candle.low, a.bottom, a.height)
        return minOf(y1, y2)..maxOf(y1, y2)
    }

    /**
     * Scans the carries recorded by the last render in draw order and returns the first one whose
     * horizontal span contains x and whose line is within half the pick band of y.
     */
    internal fun carryAt(x: Float, y: Float): RatingCarry? {
        val a = area ?: return null
        if (carryCount == 0 || !a.contains(x, y)) return null
        // Half the pick band, at least 0.5 px; for example, if Fonts.px(24) is 48, a point up to
        // 24 px above or below a line picks it.
        val band = maxOf(1f, Fonts.px(CARRY_PICK_BAND_DP)) * 0.5f
        for (i in 0 until carryCount) {
            // Lines that the axis places outside the plot are not pickable.
            if (carryY[i] < a.bottom || carryY[i] > a.top) continue
            if (x < carryLeft[i] || x > carryRight[i]) continue
            if (kotlin.math.abs(y - carryY[i]) <= band) {
                return RatingCarry(carryFrom[i], carryTo[i], carryRating[i])
            }
        }
        return null
    }

    private fun plotArea(plot: Rect, font: BitmapFont): RatingChartArea =
        ratingChartArea(plot, font)

    /**
     * Finds the lowest low and highest high of the visible candles in covered tiles, plus each
     * tile's incoming carry value, so the flat line entering from the left also stays in range; if
     * nothing finite is found, min stays above max and the axis is cleared.
     */
    private fun updateTarget(series: RatingChartSeries, viewport: ChartViewport) {
        var minRating = Double.POSITIVE_INFINITY
        var maxRating = Double.NEGATIVE_INFINITY
        val first = series.firstTileEndingAfter(viewport.fromEpochMs)
        val last = series.lastTileStartingBefore(viewport.toEpochMs)
        for (index in first..last) {
            val tile = series.tiles[index]
            if (tile.status != RatingTileStatus.Covered) continue
            val candles = tile.candles
            val firstCandle = series.firstCandleOverlapping(candles, viewport.fromEpochMs)
            val lastCandle = series.lastCandleStartingBefore(candles, viewport.toEpochMs)
            // The incoming carry is the close of the candle just before the first visible one, or
            // the tile's own carryRating when that candle is the tile's first; it may be null.
            val carry = if (firstCandle > 0) candles[firstCandle - 1].close else tile.carryRating
            if (carry != null && carry.isFinite()) {
                minRating = minOf(minRating, carry)
                maxRating = maxOf(maxRating, carry)
            }
            for (i in firstCandle..lastCandle) {
                val candle = candles[i]
                if (candle.low.isFinite()) minRating = minOf(minRating, candle.low)
                if (candle.high.isFinite()) maxRating = maxOf(maxRating, candle.high)
            }
        }
        if (minRating <= maxRating) axis.setTarget(minRating, maxRating) else axis.clear()
    }

    private fun drawGrid(
        batch: SpriteBatch,
        px: Texture,
        area: RatingChartArea,
        viewport: ChartViewport,
        timeTicks: List<TimeTick>,
    ) {
        batch.color = GRID_INK
        val ink = maxOf(1f, Fonts.px(1f))
        // The step comes from the target span rather than the eased range, so gridline spacing
        // does not change during easing; the y positions still use the current mapping, hence the
        // off-plot check.
        val step = ratingStep(axis.targetHigh - axis.targetLow)
        val firstTick = kotlin.math.ceil(axis.targetLow / step).toLong()
        val lastTick = kotlin.math.floor(axis.targetHigh / step).toLong()
        var guides = 0
        for (i in firstTick..lastTick) {
            // The counter rises on every iteration, including skipped ones, so at most 10 values
            // are ever tried.
            if (guides++ >= MAX_RATING_TICKS) break
            val value = i * step
            val y = axis.y(value, area.bottom, area.height)
            if (y < area.bottom || y > area.top) continue
            batch.draw(px, area.left, y - ink * 0.5f, area.width, ink)
        }
        for (tick in timeTicks) {
            val x = viewport.plotX(tick.epochMs.toDouble(), area.left, area.width)
            if (x < area.left || x > area.right) continue
            batch.draw(px, x - ink * 0.5f, area.bottom, ink, area.height)
        }
        batch.color = Color.WHITE
    }

    private fun drawAxisLabels(
        batch: SpriteBatch,
        plot: Rect,
        area: RatingChartArea,
        font: BitmapFont,
        viewport: ChartViewport,
        timeTicks: List<TimeTick>,
    ) {
        val inset = Fonts.px(5f)
        font.color = AXIS_INK

        val step = ratingStep(axis.targetHigh - axis.targetLow)
        val firstTick = kotlin.math.ceil(axis.targetLow / step).toLong()
        val lastTick = kotlin.math.floor(axis.targetHigh / step).toLong()
        // A fixed-width, right-aligned column sized for a signed five-digit value keeps all labels
        // flush against the plot's right edge.
        val labelW = Fonts.textWidth(font, "-00000")
        val labelX = plot.right - inset - labelW
        // Labels closer than one cap height plus 2 dp to the last drawn label are dropped so they
        // cannot overlap.
        val minTickGap = font.capHeight + Fonts.px(2f)
        var lastLabelY = Float.NEGATIVE_INFINITY
        var shown = 0
        for (i in firstTick..lastTick) {
            if (shown++ >= MAX_RATING_TICKS) break
            val value = i * step
            val y = axis.y(value, area.bottom, area.height)
            if (y < area.bottom || y > area.top) continue
            if (y <= lastLabelY + minTickGap) continue
            // Adding half the cap height centres the text on its gridline, because the draw
            // position is the top of the glyphs.
            font.draw(batch, value.roundToInt().toString(), labelX, y + font.capHeight * 0.5f, labelW, Align.right, false)
            lastLabelY = y
        }

        val labelY = plot.bottom + inset + font.capHeight
        val gap = Fonts.px(7f)
        var lastTimeEnd = Float.NEGATIVE_INFINITY
        for (tick in timeTicks) {
            val width = Fonts.textWidth(font, tick.label)
            // Also guards the clamp below: with a label wider than the area, coerceIn would get a
            // minimum above its maximum and throw.
            if (width > area.width) continue
            val x = viewport.plotX(tick.epochMs.toDouble(), area.left, area.width)
            // Centred under its tick but kept inside the area; with area.left 0, right 300 and a
            // 40 px label at x 10, left becomes 0 instead of -10.
            val left = (x - width * 0.5f).coerceIn(area.left, area.right - width)
            // Labels starting within 7 dp of the previous label's end are skipped.
            if (left <= lastTimeEnd + gap) continue
            font.draw(batch, tick.label, left, labelY)
            lastTimeEnd = left + width
        }
        font.color = Color.WHITE
    }

    private fun drawCandles(
        batch: SpriteBatch,
        px: Texture,
        camera: Camera,
        area: RatingChartArea,
        series: RatingChartSeries,
        viewport: ChartViewport,
        highlight: RatingHistoryPopup?,
    ) {
        val first = series.firstTileEndingAfter(viewport.fromEpochMs)
        val last = series.lastTileStartingBefore(viewport.toEpochMs)
        if (first > last) return
        val span = viewport.spanMs
        if (span <= 0.0) return
        // Example: a 600 px area, one-hour buckets and a 24-hour span give 25 px per bucket; the
        // body is 0.62 × 25 = 15.5 px, clamped to between 1 px and 16 dp.
        val bucketWidth = area.width * (series.bucketMs.toDouble() / span)
        val bodyW = (bucketWidth * BODY_FRACTION).toFloat().coerceIn(1f, Fonts.px(MAX_BODY_DP))
        val wick = maxOf(1f, Fonts.px(1f))
        val activeCandle = (highlight as? RatingHistoryPopup.Candle)?.candle
        val activeCarry = (highlight as? RatingHistoryPopup.Carry)?.carry

        // Clip to the plot band so partial carry segments stay inside the axis.
        batch.flush()
        clipBounds.set(area.left, area.bottom, area.width, area.height)
        ScissorStack.calculateScissors(camera, batch.transformMatrix, clipBounds, scissors)
        // When the clipped rectangle is empty, libGDX pushes nothing and returns false, so
        // returning here also skips the matching pop.
        val clipped = ScissorStack.pushScissors(scissors)
        if (!clipped) return

        // The halo goes down first so the candles are drawn over it.
        if (activeCandle != null) drawHighlightHalo(batch, px, area, viewport, series.bucketMs, bodyW, activeCandle)

        for (tileIndex in first..last) {
            val tile = series.tiles[tileIndex]
            if (tile.status != RatingTileStatus.Covered) continue
            val candles = tile.candles
            val firstCandle = series.firstCandleOverlapping(candles, viewport.fromEpochMs)
            val lastCandle = series.lastCandleStartingBefore(candles, viewport.toEpochMs)
            val carry = if (firstCandle > 0) candles[firstCandle - 1].close else tile.carryRating
            val carryStart = openingCarryStart(tile.startMs, candles, firstCandle, series.bucketMs)

            // A covered tile with no visible candle shows only its carry line, running from its
            // start point to the tile's end.
            if (firstCandle > lastCandle) {
                if (carry != null) drawCarry(batch, px, area, viewport, carryStart, tile.endMs, carry, activeCarry)
                continue
            }

            // The opening carry ends where the first visible candle's bucket begins.
            if (carry != null) drawCarry(batch, px, area, viewport, carryStart, candles[firstCandle].startMs, carry, activeCarry)
            for (i in firstCandle..lastCandle) {
                val candle = candles[i]
                val bucketEnd = candle.startMs + series.bucketMs
                drawCandle(batch, px, area, viewport, series.bucketMs, bodyW, wick, candle, candle == activeCandle)
                // A trailing carry runs from the end of this candle's bucket to the next candle's
                // start, or to the tile's end, and is drawn only when there is a gap; for example,
                // with a one-hour bucket at 10:00 and the next candle at 13:00, it covers 11:00 to
                // 13:00.
                val carryEnd = if (i + 1 < candles.size) candles[i + 1].startMs else tile.endMs
                if (carryEnd > bucketEnd) drawCarry(batch, px, area, viewport, bucketEnd, carryEnd, candle.close, activeCarry)
            }
        }

        // Flushing before the pop makes the batched candle draws render under the scissor.
        batch.flush()
        ScissorStack.popScissors()
        batch.color = Color.WHITE
    }

    // Uses the same centre as the candle itself, so halo and candle line up.
    private fun drawHighlightHalo(
        batch: SpriteBatch,
        px: Texture,
        area: RatingChartArea,
        viewport: ChartViewport,
        bucketMs: Long,
        bodyW: Float,
        candle: RatingCandle,
    ) {
        val centreX = candleX(viewport, area, candle.startMs, bucketMs)
        val haloHalfW = bodyW * 0.5f + Fonts.px(1.5f)
        // Skipped when the halo would lie wholly outside the plot horizontally.
        if (centreX + haloHalfW < area.left || centreX - haloHalfW > area.right) return
        val highY = axis.y(candle.high, area.bottom, area.height)
        val lowY = axis.y(candle.low, area.bottom, area.height)
        val pad = Fonts.px(1.5f)
        val haloBottom = minOf(highY, lowY) - pad
        val haloTop = maxOf(highY, lowY) + pad
        if (haloTop <= haloBottom) return
        batch.color = HIGHLIGHT_HALO_INK
        batch.draw(px, centreX - haloHalfW, haloBottom, haloHalfW * 2f, haloTop - haloBottom)
    }

    // The opening carry starts at the end of the previous candle's bucket,
    // or at the tile start when no earlier candle exists.
    private fun openingCarryStart(tileStartMs: Long, candles: List<RatingCandle>, firstCandle: Int, bucketMs: Long): Long =
        if (firstCandle > 0) candles[firstCandle - 1].startMs + bucketMs else tileStartMs

    private fun drawCarry(
        batch: SpriteBatch,
        px: Texture,
        area: RatingChartArea,
        viewport: ChartViewport,
        fromMs: Long,
        toMs: Long,
        rating: Double,
        highlight: RatingCarry?,
    ) {
        if (!rating.isFinite() || toMs <= fromMs) return
        val y = axis.y(rating, area.bottom, area.height)
        // Recorded before clamping to the viewport, so the picking entry keeps the full time range
        // even when only part of the line shows.
        recordCarry(fromMs, toMs, rating, y, viewport, area)
        val left = max(fromMs.toDouble(), viewport.fromEpochMs.toDouble())
        val right = min(toMs.toDouble(), viewport.toEpochMs.toDouble())
        if (right <= left) return
        val x0 = viewport.plotX(left, area.left, area.width)
        val x1 = viewport.plotX(right, area.left, area.width)
        if (x1 <= area.left || x0 >= area.right) return
        // Uses containment rather than equality, because a highlighted carry may be a merged entry
        // that spans several drawn segments with the same rating.
        val isHighlighted =
            highlight != null && highlight.rating == rating && fromMs >= highlight.fromMs && toMs <= highlight.toMs
        val ink = if (isHighlighted) maxOf(2f, Fonts.px(CARRY_HIGHLIGHT_THICKNESS_DP))
        else maxOf(1f, Fonts.px(CARRY_THICKNESS_DP))
        batch.color = if (isHighlighted) CARRY_HIGHLIGHT_INK else CARRY_INK
        batch.draw(px, x0, y - ink * 0.5f, x1 - x0, ink)
    }

    // Adjoining segments with the same rating are merged into one pickable entry.
    private fun recordCarry(fromMs: Long, toMs: Long, rating: Double, y: Float, viewport: ChartViewport, area: RatingChartArea) {
        val left = viewport.plotX(fromMs.toDouble(), area.left, area.width)
        val right = viewport.plotX(toMs.toDouble(), area.left, area.width)
        // For example, segments 100–200 and 200–300 at the same rating become one entry from 100
        // to 300 that keeps the first segment's y.
        if (carryCount > 0 && carryTo[carryCount - 1] == fromMs && carryRating[carryCount - 1] == rating) {
            carryTo[carryCount - 1] = toMs
            carryRight[carryCount - 1] = right
            return
        }
        // Doubles all six arrays together, 8 to 16 and so on, so that index i stays aligned across
        // them.
        if (carryCount == carryFrom.size) growCarries()
        carryFrom[carryCount] = fromMs
        carryTo[carryCount] = toMs
        carryRating[carryCount] = rating
        carryY[carryCount] = y
        carryLeft[carryCount] = left
        carryRight[carryCount] = right
        carryCount++
    }

    private fun growCarries() {
        val capacity = carryFrom.size * 2
        carryFrom = carryFrom.copyOf(capacity)
        carryTo = carryTo.copyOf(capacity)
        carryRating = carryRating.copyOf(capacity)
        carryY = carryY.copyOf(capacity)
        carryLeft = carryLeft.copyOf(capacity)
        carryRight = carryRight.copyOf(capacity)
    }

    /**
     * Parallel arrays: index i in each array describes one recorded carry line; carryCount is
     * reset on every render.
     */
    private var carryCount = 0
    private var carryFrom = LongArray(8)
    private var carryTo = LongArray(8)
    private var carryRating = DoubleArray(8)
    private var carryY = FloatArray(8)
    private var carryLeft = FloatArray(8)
    private var carryRight = FloatArray(8)

    // Candles are placed at the middle of their bucket, clamped to the
    // viewport's all-time range.
    private fun candleX(viewport: ChartViewport, area: RatingChartArea, startMs: Long, bucketMs: Long): Float {
        // For example, a one-hour bucket starting at 12:00 is centred at 12:30; the clamp keeps
        // edge candles within the all-time range.
        val ms = (startMs + bucketMs * 0.5)
            .coerceIn(viewport.allTimeFromEpochMs, viewport.allTimeToEpochMs)
        return viewport.plotX(ms, area.left, area.width)
    }

    private fun drawCandle(
        batch: SpriteBatch,
        px: Texture,
        area: RatingChartArea,
        viewport: ChartViewport,
        bucketMs: Long,
        bodyW: Float,
        wick: Float,
        candle: RatingCandle,
        highlighted: Boolean,
    ) {
        val centerX = candleX(viewport, area, candle.startMs, bucketMs)
        val left = centerX - bodyW * 0.5f
        if (left > area.right || left + bodyW < area.left) return

        val highY = axis.y(candle.high, area.bottom, area.height)
        val lowY = axis.y(candle.low, area.bottom, area.height)
        val openY = axis.y(candle.open, area.bottom, area.height)
        val closeY = axis.y(candle.close, area.bottom, area.height)
        // A candle whose close equals its open counts as rising.
        val rising = candle.close >= candle.open
        val bodyBottom = minOf(openY, closeY)
        // At least 1 px high, so a candle with open equal to close still shows a body.
        val bodyHeight = maxOf(1f, kotlin.math.abs(closeY - openY))
        val wickBottom = minOf(highY, lowY)
        val wickHeight = maxOf(1f, kotlin.math.abs(highY - lowY))

        val ink = when {
            highlighted && rising -> HIGHLIGHT_RISING_INK
            highlighted -> HIGHLIGHT_FALLING_INK
            rising -> RISING_INK
            else -> FALLING_INK
        }
        val wickInk = if (highlighted) wick * HIGHLIGHT_WICK_FACTOR else wick

        batch.color = ink
        // The wick is drawn first so the body covers its middle; a highlighted wick is twice as
        // thick.
        batch.draw(px, centerX - wickInk * 0.5f, wickBottom, wickInk, wickHeight)
        batch.color = ink
        batch.draw(px, left, bodyBottom, bodyW, bodyHeight)
    }

    /**
     * Picks a 1-2-5 × 10^n step that gives about four ticks; for example, a span of 130 gives
     * rough 32.5, scale 10, fraction 3.25, so the step is 50. The step is never below 1.
     */
    private fun ratingStep(span: Double): Double {
        if (!span.isFinite() || span <= 0.0) return 1.0
        val rough = span / TARGET_RATING_TICKS
        val power = floor(log10(rough))
        val scale = 10.0.pow(power)
        val fraction = rough / scale
        val nice = when {
            fraction <= 1.0 -> 1.0
            fraction <= 2.0 -> 2.0
            fraction <= 5.0 -> 5.0
            else -> 10.0
        }
        return maxOf(1.0, nice * scale)
    }

    private companion object {
        const val TARGET_RATING_TICKS = 4.0
        const val MAX_RATING_TICKS = 10
        const val BODY_FRACTION = 0.62
        const val MAX_BODY_DP = 16f
        const val CARRY_THICKNESS_DP = 1.5f
        const val CARRY_HIGHLIGHT_THICKNESS_DP = 2.5f
        const val HIGHLIGHT_WICK_FACTOR = 2f
        const val CARRY_PICK_BAND_DP = 24f

        val GRID_INK = Color(0.93f, 0.90f, 0.80f, 0.10f)
        val AXIS_INK = Color(0.72f, 0.74f, 0.66f, 1.0f)
        val CARRY_INK = Color(0.82f, 0.82f, 0.74f, 0.55f)
        val RISING_INK = Color(0.60f, 0.86f, 0.62f, 1.0f)
        val FALLING_INK = Color(0.92f, 0.52f, 0.46f, 1.0f)
        val HIGHLIGHT_HALO_INK = Color(0.96f, 0.93f, 0.82f, 0.15f)
        val HIGHLIGHT_RISING_INK = Color(0.86f, 1.0f, 0.88f, 1.0f)
        val HIGHLIGHT_FALLING_INK = Color(1.0f, 0.76f, 0.70f, 1.0f)
        val CARRY_HIGHLIGHT_INK = Color(1.0f, 0.96f, 0.80f, 1.0f)
    }
}
