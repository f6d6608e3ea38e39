package valtaren.zungjunggame.chart

import valtaren.zungjunggame.net.UtcDate
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Time ticks for the chart x axis, laid out for one visible range.
 *
 * The tick step snaps to a fixed ladder and ticks sit on multiples of the step, so the same
 * instants keep the same ticks across drags; labels scale with the step as UTC dates — year,
 * year-month, month-day — or as a wall clock (`HH:mm`, `HH:mm:ss`) for sub-day steps.
 *
 * UTC-only, bare epoch-ms, no mutable state.
 */
object ChartTimeAxis {
    /** Aim for a handful of labels; the ladder is coarse, so this is mostly an upper bound. */
    private const val TARGET_TIME_TICKS = 5.0
    /** Hard cap so a degenerate step can never flood the canvas with labels. */
    private const val MAX_TIME_TICKS = 12

    private const val DAY_MS = 86_400_000.0
    private const val YEAR_MS = 365L * 86_400_000L

    /**
     * Step ladder in milliseconds. Month (30d) and year (365d) steps stand in for
     * calendar-month/year ticks.
     */
    private val TIME_STEPS = longArrayOf(
        1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L,
        120_000L, 300_000L, 600_000L, 900_000L, 1_800_000L,
        3_600_000L, 10_800_000L, 21_600_000L, 43_200_000L,
        86_400_000L, 172_800_000L, 604_800_000L, 1_209_600_000L,
        2_592_000_000L, 5_184_000_000L, 7_776_000_000L,
        15_552_000_000L, 31_536_000_000L, 63_072_000_000L,
        157_680_000_000L, 315_360_000_000L,
    )

    /** How a step is rendered. */
    private enum class Granularity { Clock, Day, Month, Year }

    /**
     * Ticks across `[fromEpochMs, toEpochMs]`, each with the [TimeTick.epochMs] it sits on and
     * its display [TimeTick.label]. Empty for an inverted, empty or non-finite span.
     */
    fun ticks(fromEpochMs: Double, toEpochMs: Double): List<TimeTick> {
        // A zero-length or inverted span would give a step of one second over nothing, so it
        // returns no ticks at all.
        if (!fromEpochMs.isFinite() || !toEpochMs.isFinite() || toEpochMs <= fromEpochMs) {
            return emptyList()
        }
        val stepMs = stepMs(toEpochMs - fromEpochMs)
        val granularity = granularityOf(stepMs)

        val ticks = ArrayList<TimeTick>(MAX_TIME_TICKS)
        var previousDay = Long.MIN_VALUE
        // Starting on a multiple of the step keeps the same instants as ticks while the range is
        // dragged. For example, a from of 90,500 ms with a 30,000 ms step gives a first tick at
        // 120,000.
        var tick = ceil(fromEpochMs / stepMs).toLong() * stepMs
        while (tick <= toEpochMs && ticks.size < MAX_TIME_TICKS) {
            // Days are counted on the UTC epoch, so a clock tick turns into a date label at 00:00
            // UTC.
            val day = utcDay(tick)
            val label = when (granularity) {
                // Hour/minute ticks expand to the date when the day rolls over, so crossing
                // midnight (or spanning multiple days) never leaves an ambiguous clock.
                Granularity.Clock -> if (ticks.isEmpty() || day != previousDay) {
                    dateLabel(tick, Granularity.Day)
                } else {
                    clockLabel(tick, stepMs)
                }
                else -> dateLabel(tick, granularity)
            }
            ticks += TimeTick(epochMs = tick, label = label)
            previousDay = day
            tick += stepMs
        }
        return ticks
    }

    private fun stepMs(spanMs: Double): Long {
        var step = TIME_STEPS[0]
        for (candidate in TIME_STEPS) {
            step = candidate
            // The first rung that gives no more than five steps across the span wins. If no rung
            // is coarse enough, the last rung stays and the tick cap limits the count.
            if (spanMs / candidate <= TARGET_TIME_TICKS) break
        }
        // Spans of two days or more never step below a whole day.
        return if (spanMs >= DAY_STEP_MIN_SPAN_MS) maxOf(step, TIME_STEPS[15]) else step
    }

    /** Visible span from which the tick step is at least one day. */
    private const val DAY_STEP_MIN_SPAN_MS = 2 * 86_400_000L

    /** Granularity a tick step lands in (values within a band may be off-canonical: weeks show as days). */
    private fun granularityOf(stepMs: Long): Granularity = when {
        stepMs >= YEAR_MS -> Granularity.Year
        // The 30-day step and the 60-day and longer steps below a year all get year-month labels.
        stepMs >= 28 * 86_400_000L -> Granularity.Month
        stepMs >= 86_400_000L -> Granularity.Day
        else -> Granularity.Clock
    }

    /** `yyyy-MM-dd` — or its `yyyy-MM` / `yyyy` / `MM-dd` slices — as a UTC label. */
    private fun dateLabel(epochMs: Long, granularity: Granularity): String {
        val ymd = UtcDate.ymdFromEpochMs(epochMs) // yyyy-MM-dd
        return when (granularity) {
            // This relies on the formatter returning a four-digit year, so the month slice starts
            // at index 5.
            Granularity.Year -> ymd.substring(0, 4)
            Granularity.Month -> ymd.substring(0, 7)
            Granularity.Day, Granularity.Clock -> ymd.substring(5, 10) // MM-dd
        }
    }

    /** `HH:mm`, or `HH:mm:ss` when [stepMs] is sub-minute — a UTC wall-clock label. */
    private fun clockLabel(epochMs: Long, stepMs: Long): String {
        // utcDay floors, so for instants before the epoch secondsOfDay still comes out between 0
        // and 86,399.
        val secondsOfDay = (epochMs - utcDay(epochMs) * 86_400_000L) / 1000L
        val hh = (secondsOfDay / 3600L).toString().padStart(2, '0')
        val mm = (secondsOfDay / 60L % 60L).toString().padStart(2, '0')
        return if (stepMs >= 60_000L) {
            "$hh:$mm"
        } else {
            val ss = (secondsOfDay % 60L).toString().padStart(2, '0')
            "$hh:$mm:$ss"
        }
    }

    /**
     * Floor, not truncation, so -1 ms falls on day -1 and not on day 0.
     */
    private fun utcDay(epochMs: Long): Long = floor(epochMs / DAY_MS).toLong()
}
