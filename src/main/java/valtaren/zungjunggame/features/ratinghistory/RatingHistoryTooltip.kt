/*
 * Builds popup text for rating history, either summarising a candle or showing one carried rating
 * over a time span. Both paths shift UTC epoch milliseconds by the optional minute offset before
 * formatting dates, weekdays and clock times through UtcDate and L10n. The bucket length or span
 * decides whether the context line shows a date, a date range or a day with a time range, and how
 * precise the clock is.
 */
package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.RatingCandle
import valtaren.zungjunggame.net.UtcDate
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

internal object RatingHistoryTooltip {
    private const val MS_PER_MINUTE = 60_000L
    private const val MS_PER_SECOND = 1_000L
    private const val CONTEXT_SEPARATOR = " \u00b7 "

    private val WEEKDAY_KEYS = arrayOf(
        "date.weekday.mon",
        "date.weekday.tue",
        "date.weekday.wed",
        "date.weekday.thu",
        "date.weekday.fri",
        "date.weekday.sat",
        "date.weekday.sun",
    )

    fun content(
        candle: RatingCandle,
        bucketMs: Long,
        offsetMinutes: Int?,
    ): RatingPopupContent {
        val offset = (offsetMinutes ?: 0).toLong()
        val start = candle.startMs
        // This is the last millisecond inside the bucket, so a day bucket from 0 ends at
        // 86,399,999 and stays on the same date instead of spilling into the next.
        val endInclusive = start + bucketMs - 1L
        val fromDate = localDate(start, offset)
        val toDate = localDate(endInclusive, offset)
        // Buckets of a day or longer show dates only; shorter buckets show the day plus a time
        // range.
        val context = if (bucketMs >= 86_400_000L) {
            if (fromDate == toDate) {
                dayLine(fromDate, localWeekday(start, offset))
            } else {
                L10n.format("ratingHistory.tooltip.dates", fromDate, toDate)
            }
        } else {
            val day = dayLine(fromDate, localWeekday(start, offset))
            // The range ends at start + bucketMs, so an hour bucket from 10:00 ends at 11:00
            // rather than 10:59.
            val time = L10n.format(
                "ratingHistory.tooltip.time_range",
                localTime(start, offset, bucketMs),
                localTime(start + bucketMs, offset, bucketMs),
            )
            contextLine(day, time)
        }

        val openRating = rating(candle.open)
        val closeRating = rating(candle.close)
        // The change is rounded from the raw difference, so it can disagree with the shown
        // ratings: open 1500.4 and close 1500.6 display as 1500 and 1501, but 0.2 rounds to 0 and
        // gives Flat.
        val roundedChange = (candle.close - candle.open).roundToInt()
        val headline = RatingPopupHeadline.Movement(
            ratings = L10n.format("ratingHistory.tooltip.ratings", openRating, closeRating),
            change = MatchHistoryFormat.deltaLabel(roundedChange),
            movement = when {
                roundedChange > 0 -> RatingMovement.Up
                roundedChange < 0 -> RatingMovement.Down
                else -> RatingMovement.Flat
            },
        )
        val lines = mutableListOf(RatingPopupLine(context, RatingPopupLineTone.Context))
        val high = rating(candle.high)
        // The maximum is listed only when its rounded text differs from both the open and close
        // text.
        if (high != openRating && high != closeRating) {
            lines += RatingPopupLine(
                L10n.format("ratingHistory.tooltip.max", high),
                RatingPopupLineTone.Extreme,
            )
        }
        val low = rating(candle.low)
        // The minimum follows the same rule, so a low equal to either endpoint adds no line.
        if (low != openRating && low != closeRating) {
            lines += RatingPopupLine(
                L10n.format("ratingHistory.tooltip.min", low),
                RatingPopupLineTone.Extreme,
            )
        }
        return RatingPopupContent(headline, lines)
    }

    fun content(carry: RatingCarry, offsetMinutes: Int?): RatingPopupContent {
        val offset = (offsetMinutes ?: 0).toLong()
        // A negative span is clamped to zero, which selects millisecond precision in localTime.
        val rangeMs = (carry.toMs - carry.fromMs).coerceAtLeast(0)
        val fromDate = localDate(carry.fromMs, offset)
        val toDate = localDate(carry.toMs, offset)
        val context = if (fromDate == toDate) {
            contextLine(
                dayLine(fromDate, localWeekday(carry.fromMs, offset)),
                L10n.format(
                    "ratingHistory.tooltip.time_range",
                    localTime(carry.fromMs, offset, rangeMs),
                    localTime(carry.toMs, offset, rangeMs),
                ),
            )
        } else {
            // When the span crosses dates, each end carries its own date and time.
            L10n.format(
                "ratingHistory.tooltip.dates",
                "$fromDate ${localTime(carry.fromMs, offset, rangeMs)}",
                "$toDate ${localTime(carry.toMs, offset, rangeMs)}",
            )
        }
        return RatingPopupContent(
            headline = RatingPopupHeadline.Value(rating(carry.rating)),
            lines = listOf(RatingPopupLine(context, RatingPopupLineTone.Context)),
        )
    }

    // Shift the UTC epoch by the offset before formatting, so dates and weekdays follow
    // the calendar of that offset.
    private fun localDate(epochMs: Long, offsetMinutes: Long): String =
        UtcDate.ymdFromEpochMs(epochMs + offsetMinutes * MS_PER_MINUTE)

    private fun dayLine(date: String, weekday: String): String =
        L10n.format("ratingHistory.tooltip.day_with_weekday", date, weekday)

    private fun contextLine(date: String, time: String): String =
        date + CONTEXT_SEPARATOR + time

    /**
     * The weekday index picks from WEEKDAY_KEYS, ordered Monday to Sunday; an index outside 0..6
     * throws.
     */
    private fun localWeekday(epochMs: Long, offsetMinutes: Long): String =
        L10n.get(WEEKDAY_KEYS[UtcDate.weekdayFromEpochMs(epochMs + offsetMinutes * MS_PER_MINUTE)])

    // The displayed precision follows the range: minutes for ranges of a minute or more,
    // seconds for ranges of a second or more, milliseconds otherwise.
    private fun localTime(epochMs: Long, offsetMinutes: Long, rangeMs: Long): String {
        val shifted = epochMs + offsetMinutes * MS_PER_MINUTE
        return when {
            // For example, a 1,500 ms range fails this test but passes the next, so it shows
            // seconds.
            rangeMs >= MS_PER_MINUTE -> UtcDate.clockFromEpochMs(shifted)
            rangeMs >= MS_PER_SECOND -> UtcDate.clockWithSecondsFromEpochMs(shifted)
            else -> UtcDate.clockWithMillisFromEpochMs(shifted)
        }
    }

    /**
     * Rounded ratings feed both display and the high/low checks; roundToInt rounds ties upward, so
     * 1500.5 shows as 1501, and NaN throws.
     */
    private fun rating(value: Double): String =
        value.roundToInt().toString()
}
