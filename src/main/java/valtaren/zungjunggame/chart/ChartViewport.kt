package valtaren.zungjunggame.chart

import kotlin.math.max

/**
 * Pure model of the chart's x-axis viewport — the place where zoom/pan/clamp math lives, free of
 * any UI dependency.
 *
 * Model (five-value): [originEpochMs] is the epoch anchor the `Double` offsets are measured from;
 * [latestOffsetMs] = `allTimeTo - origin`, the all-time right bound; [fromOffsetMs]/[toOffsetMs]
 * are the visible window as offsets from the origin, with a derived `spanMs = toOffsetMs - fromOffsetMs`.
 * Offsets lie in `0 .. latestOffsetMs` and the span in `minSpanMs .. latestOffsetMs` (0 when the
 * all-time range is empty).
 */
class ChartViewport private constructor(
    val originEpochMs: Double,
    val latestOffsetMs: Double,
    val fromOffsetMs: Double,
    val toOffsetMs: Double,
    val minSpanMs: Double,
) {

    /** Visible window span in milliseconds. */
    val spanMs: Double get() = toOffsetMs - fromOffsetMs

    /** All-time data span (right bound − left bound) in milliseconds. */
    val allTimeSpanMs: Double get() = latestOffsetMs

    /** Left (earliest) visible bound, epoch ms. */
    val fromEpochMs: Double get() = originEpochMs + fromOffsetMs

    /** Right (latest) visible bound, epoch ms. */
    val toEpochMs: Double get() = originEpochMs + toOffsetMs

    /** Left bound of all time, epoch ms (`allTimeFrom`). */
    val allTimeFromEpochMs: Double get() = originEpochMs

    /** Right bound of all time, epoch ms (`allTimeTo`). */
    val allTimeToEpochMs: Double get() = originEpochMs + latestOffsetMs

    /**
     * Epoch → plot fraction in [0, 1] (0 = [fromEpochMs], 1 = [toEpochMs]). Unbounded outside the
     * window — a caller drawing into a pixel rect must clip. [epochAt] maps it back.
     */
    fun fractionOf(epochMs: Double): Double =
        if (spanMs <= 0) 0.0 else (epochMs - fromEpochMs) / spanMs

    /** Plot fraction → epoch ms (inverse of [fractionOf]). Pure linear — no log/logit. */
    fun epochAt(fraction: Double): Double = fromEpochMs + spanMs * fraction

    /** Epoch ms → absolute canvas x, for a plot rect starting at [plotLeft] (same units as [plotWidthPx]). */
    fun plotX(epochMs: Double, plotLeft: Float, plotWidthPx: Float): Float =
        plotLeft + (fractionOf(epochMs) * plotWidthPx).toFloat()

    /**
     * Absolute canvas x → epoch ms. [plotX] is the absolute canvas coordinate; the rect starts at
     * [plotLeft] and is [plotWidthPx] wide. A non-positive width (degenerate/pre-layout rect) pins to
     * [fromEpochMs].
     */
    fun epochAtPlotX(plotX: Float, plotLeft: Float, plotWidthPx: Float): Double =
        if (plotWidthPx <= 0f) fromEpochMs
        else epochAt((plotX - plotLeft).toDouble() / plotWidthPx)

    /**
     * The unclamped plot fraction for an absolute canvas [plotX] over a plot rect starting at
     * [plotLeft] — `(plotX - plotLeft) / plotWidthPx`, suitable as the `anchorFraction` of [zoomBy].
     * A non-positive width pins to mid (0.5).
     */
    fun plotFraction(plotX: Float, plotLeft: Float, plotWidthPx: Float): Double =
        if (plotWidthPx <= 0f) 0.5 else (plotX - plotLeft).toDouble() / plotWidthPx

    /**
     * Approximate number of candles across the visible range for a given candle [bucketMs] —
     * span / bucket. `0` for a non-positive [bucketMs].
     */
    fun candleCount(bucketMs: Double): Double =
        if (bucketMs <= 0) 0.0 else spanMs / bucketMs

    /**
     * Pan by [dxPixels] on a plot [plotWidthPx] wide. Dragging right moves the window earlier
     * (toward older data). A non-finite dx or a non-positive width is a no-op (returns `this`
     * unchanged). Finite dx on a positive width relies on [panByFraction]'s clamp to the valid range.
     */
    fun panByPixels(dxPixels: Float, plotWidthPx: Float): ChartViewport {
        if (plotWidthPx <= 0f || !dxPixels.isFinite()) return this
        // This is a fraction of the plot width, which equals the same fraction of the span. For
        // example, 50 px on a 500 px plot moves the window by a tenth of the span.
        return panByFraction(dxPixels.toDouble() / plotWidthPx)
    }

    /**
     * Pan by [dxFraction] of the visible span. Clamped to keep the window fully inside
     * [[allTimeFromEpochMs] .. [allTimeToEpochMs]] and at the constant span.
     */
    fun panByFraction(dxFraction: Double): ChartViewport {
        if (!dxFraction.isFinite() || dxFraction == 0.0) return this
        // Window-directed pan: drag right (+dx) moves toward EARLIER data (from decreases).
        return gestured(fromOffsetMs - spanMs * dxFraction, spanMs)
    }

    /**
     * Zoom by [factor] around a plot fraction in [0,1] (0 = [fromEpochMs] .. 1 = [toEpochMs]).
     * `factor > 1` zooms out, `< 1` zooms in. Span is clamped to [minSpanMs .. allTimeSpan] and
     * the window stays inside all time.
     */
    fun zoomBy(factor: Double, anchorFraction: Double): ChartViewport {
        if (!factor.isFinite() || factor <= 0.0 || !anchorFraction.isFinite()) return this
        val span = spanMs * factor
        // A window already touching an edge sticks to it when the anchor is near that edge.
        val anchored = when {
            // The right-bound check uses the old span. After the zoom, window() clamps the new
            // left edge again.
            atRightBound() && anchorFraction >= 1.0 - EDGE_STICK_FRACTION ->
                latestOffsetMs - span // newest instants in view
            atLeftBound() && anchorFraction <= EDGE_STICK_FRACTION ->
                0.0 // oldest instants in view
            else -> {
                // Keep the instant under [anchorFraction] in place.
                val anchorEpoch = fromOffsetMs + spanMs * anchorFraction
                // The epoch under the anchor stays in place. For example, with a span of 100, from
                // 0, anchor 0.5 and factor 2, the left edge goes to 50 - 100 = -50, which window()
                // then clamps to 0.
                anchorEpoch - anchorFraction * span
            }
        }
        return gestured(anchored, span)
    }

    /**
     * A window that already covers the whole range counts as touching both edges.
     */
    private fun atRightBound(): Boolean = fromOffsetMs >= maxFromOffset(spanMs)

    private fun atLeftBound(): Boolean = fromOffsetMs <= 0.0

    /** "All time" — the window expands to the full [allTimeFromEpochMs]..[allTimeToEpochMs] range. */
    fun jumpToAllTime(): ChartViewport = window(0.0, latestOffsetMs)

    /**
     * Rebind to a new all-time range, keeping the user's visible window where it fits. The origin
     * moves to the new left bound and [latestOffsetMs] to the new right end; the current window
     * (start epoch and span) is then re-clamped into the new range. Non-finite bounds are a no-op.
     */
    fun withBounds(allTimeFromEpochMs: Double, allTimeToEpochMs: Double): ChartViewport {
        if (!allTimeFromEpochMs.isFinite() || !allTimeToEpochMs.isFinite()) return this
        // An inverted range still yields a right offset ≥ 0.
        val fromO = minOf(allTimeFromEpochMs, allTimeToEpochMs)
        val toO = max(0.0, allTimeToEpochMs - fromO)
        val originEpochMs = fromO
        val latestOffsetMs = toO
        return ChartViewport(
            originEpochMs = originEpochMs,
            latestOffsetMs = latestOffsetMs,
            fromOffsetMs = 0.0,
            toOffsetMs = 0.0,
            minSpanMs = minSpanMs,
        ).window(fromEpochMs - originEpochMs, if (this.latestOffsetMs <= 0.0) latestOffsetMs else spanMs)
    }

    /** Max valid left-edge offset for a window of [span]: stays inside [0, latestOffsetMs]. */
    private fun maxFromOffset(span: Double): Double =
        (latestOffsetMs - span).coerceAtLeast(0.0)

    /**
     * Build the next state with the window requested as offsets from the origin. The span is
     * clamped to [minSpanMs .. latestOffsetMs] (0 when there is no range) and the left edge to
     * [0 .. latestOffsetMs − span]; the right edge is derived as `from + span`.
     */
    private fun window(fromRequested: Double, spanRequested: Double): ChartViewport {
        // A non-finite span falls back to the whole range.
        val span = if (latestOffsetMs <= 0.0) latestOffsetMs.coerceAtLeast(0.0)
            else if (!spanRequested.isFinite()) latestOffsetMs
            else spanRequested.coerceIn(
                maxOf(0.0, minOf(minSpanMs, latestOffsetMs)),
                latestOffsetMs,
            )
        // A non-finite left edge falls back to the right-most position.
        val maxFrom = maxFromOffset(span)
        // maxFrom is never negative, so the coerceIn range is always valid.
        val from = if (fromRequested.isFinite()) fromRequested.coerceIn(0.0, maxFrom) else maxFrom
        return ChartViewport(originEpochMs, latestOffsetMs, from, from + span, minSpanMs)
    }

    private fun gestured(fromRequested: Double, spanRequested: Double): ChartViewport =
        window(fromRequested, spanRequested)

    companion object {
        const val DEFAULT_MIN_SPAN_MS: Double = 1.0

        /** A zoom anchor within this fraction of an edge the window touches keeps it on that edge. */
        const val EDGE_STICK_FRACTION: Double = 0.1

        /**
         * Build a viewport over [allTimeFromEpochMs, allTimeToEpochMs] showing [fromEpochMs, toEpochMs],
         * clamping the visible window inside [minSpanMs, allTimeSpan]. A non-finite left bound becomes
         * an origin of 0 and a non-finite right offset an empty range. Offsets are taken from the
         * origin (the left bound).
         */
        fun of(
            allTimeFromEpochMs: Double,
            allTimeToEpochMs: Double,
            fromEpochMs: Double,
            toEpochMs: Double,
            minSpanMs: Double = DEFAULT_MIN_SPAN_MS,
        ): ChartViewport {
            val originEpochMs = minOf(allTimeFromEpochMs, allTimeToEpochMs).takeIf { it.isFinite() } ?: 0.0 // left bound (absolute)
            val fromO = 0.0 // left bound as an offset from the origin
            // Infinite bounds give an infinite or NaN difference here, which falls back to an
            // empty range.
            val toO = maxOf(0.0, allTimeToEpochMs - originEpochMs).takeIf { it.isFinite() } ?: 0.0 // right bound as an offset
            val minSpanO = minSpanMs.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: DEFAULT_MIN_SPAN_MS
            val rebased = ChartViewport(originEpochMs, toO, fromO, fromO, minSpanO)
            // Clamp the requested window into the range.
            return rebased.window(fromEpochMs - originEpochMs, toEpochMs - fromEpochMs)
        }
    }
}
