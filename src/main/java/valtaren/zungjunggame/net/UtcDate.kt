package valtaren.zungjunggame.net

/**
 * Pure UTC calendar + time-of-day math. All functions take an explicit
 * epoch-millis value; the caller supplies "now".
 */
object UtcDate {

    const val MS_PER_DAY = 86_400_000L

    /** `YYYY-MM-DD` (UTC) for the given epoch milliseconds. */
    fun ymdFromEpochMs(epochMs: Long): String =
        ymdFromUnixDays(floorDiv(epochMs, MS_PER_DAY))

    /**
     * Day-of-week for the given epoch milliseconds in UTC, 0 = Monday .. 6 = Sunday.
     *
     * The Unix epoch (day 0 = 1970-01-01) was a Thursday, hence the `+ 3`.
     */
    fun weekdayFromEpochMs(epochMs: Long): Int {
        // For example, epoch ms 0 gives day 0, and (0 + 3) % 7 = 3, which is Thursday.
        val weekday = (floorDiv(epochMs, MS_PER_DAY) + 3L) % 7L
        // Kotlin's % keeps the sign of the dividend, so a negative remainder is folded back into
        // 0..6.
        return (if (weekday < 0L) 7L + weekday else weekday).toInt()
    }

    /**
     * Days since 1970-01-01 (UTC) -> `YYYY-MM-DD`.
     */
    fun ymdFromUnixDays(unixDays: Long): String {
        // Shifts the day count so that day 0 is 0000-03-01, putting the leap day at the end of
        // each shifted year; 719468 is the number of days from 0000-03-01 to 1970-01-01.
        val z = unixDays + 719_468L
        // Floor division keeps era correct for dates before 0000-03-01, where z is negative.
        val era = floorDiv(z, 146_097L)
        val doe = z - era * 146_097L
        // Year of era, 0..399; the correction terms remove the leap days so each 365-day span maps
        // to one year.
        val yoe = (doe - doe / 1_460L + doe / 36_524L - doe / 146_096L) / 365L
        val y = yoe + era * 400L
        val doy = doe - (365L * yoe + yoe / 4L - yoe / 100L)
        // Month index counted from March (0 = March .. 11 = February), so 153 days cover each
        // five-month group.
        val mp = (5L * doy + 2L) / 153L
        val d = doy - (153L * mp + 2L) / 5L + 1L
        val m = if (mp < 10L) mp + 3L else mp - 9L
        // January and February belong to the next civil year in the March-based count.
        val year = (y + if (m <= 2L) 1L else 0L).toInt()
        val month = m.toInt()
        val day = d.toInt()
        return "%04d-%02d-%02d".format(year, month, day)
    }

    /**
     * The leading `YYYY-MM-DD` UTC date string of an ISO 8601 datetime, or null if
     * [iso] does not start with one.
     */
    fun parseIsoDate(iso: String): String? {
        if (iso.length < 10) return null
        val ymd = iso.substring(0, 10)
        // Only the dash positions are checked, so this does not confirm that the other characters
        // are digits.
        if (ymd[4] != '-' || ymd[7] != '-') return null
        return ymd
    }

    /**
     * Parses the ISO 8601 subset `YYYY-MM-DDTHH:MM:SS[.fff]Z` (a space may stand in
     * for the `T`) into epoch milliseconds, interpreting it as UTC.
     * Returns null for any input that is not that exact shape (no exceptions) — e.g. a
     * bare `YYYY-MM-DD`, a non-UTC offset, or malformed digits. A fractional part is
     * read to millisecond precision (extra digits truncated); an absent fraction is 0.
     * Calendar-to-day conversion is the inverse of [ymdFromUnixDays]. Pure integer
     * arithmetic.
     */
    fun epochMillisFromIso(iso: String): Long? {
        // YYYY-MM-DD T HH:MM:SS  must be 19 chars, then an optional ".ddd" fraction, then Z.
        if (iso.length < 20) return null
        if (iso[4] != '-' || iso[7] != '-' || (iso[10] != 'T' && iso[10] != ' ')) return null
        if (iso[13] != ':' || iso[16] != ':') return null

        fun digits(start: Int, count: Int): Int? {
            var v = 0
            for (i in start until start + count) {
                val c = iso[i]
                if (c !in '0'..'9') return null
                v = v * 10 + (c - '0')
            }
            return v
        }

        val year = digits(0, 4) ?: return null
        val month = digits(5, 2) ?: return null
        val day = digits(8, 2) ?: return null
        val hour = digits(11, 2) ?: return null
        val minute = digits(14, 2) ?: return null
        val second = digits(17, 2) ?: return null
        // Second 60 is allowed so a leap second parses; it rolls into the next minute's
        // milliseconds. The day is not checked against the month length, so Feb 31 rolls over into
        // March.
        if (month !in 1..12 || day !in 1..31 || hour > 23 || minute > 59 || second > 60) return null

        var pos = 19
        var millis = 0L
        if (pos < iso.length && iso[pos] == '.') {
            pos++
            var frac = 0L
            var digitsSeen = 0
            while (pos < iso.length && iso[pos] in '0'..'9') {
                // Digits beyond the third are consumed but ignored, so ".123456" gives 123 ms.
                if (digitsSeen < 3) {
                    frac = frac * 10 + (iso[pos] - '0'); digitsSeen++
                }
                pos++
            }
            // For example, ".5" becomes 500 ms, not 5.
            while (digitsSeen < 3) { frac *= 10; digitsSeen++ } // pad to 3
            millis = frac
        }
        // Only a trailing UTC 'Z' is accepted; anything else (offsets, missing Z) is null.
        if (pos != iso.length - 1 || iso[pos] != 'Z') return null

        // Calendar date to days since 1970-01-01.
        val y = if (month <= 2) year - 1L else year.toLong()
        val era = floorDiv(y, 400L)
        val yoe = y - era * 400L
        val mp = (if (month > 2) month - 3L else month + 9L)
        val doy = (153L * mp + 2L) / 5L + day - 1L
        val doe = yoe * 365L + yoe / 4L - yoe / 100L + doy
        // For example, 1970-01-01 gives y=1969, era=4, doe=719468-584388=135080, so days = 584388
        // + 135080 - 719468 = 0.
        val days = era * 146_097L + doe - 719_468L

        return days * MS_PER_DAY + hour * 3_600_000L + minute * 60_000L + second * 1_000L + millis
    }

    /** `HH:MM` (UTC) for the given epoch milliseconds. */
    fun clockFromEpochMs(epochMs: Long): String {
        // Floor-based remainder keeps the value in 0..86399999 for instants before 1970, so the
        // hour is never negative.
        val msInDay = epochMs - floorDiv(epochMs, MS_PER_DAY) * MS_PER_DAY
        val totalMinutes = msInDay / 60_000L
        val hh = totalMinutes / 60L
        val mm = totalMinutes % 60L
        return "%02d:%02d".format(hh, mm)
    }

    /**
     * `HH:MM:SS` (UTC) for the given epoch milliseconds.
     */
    fun clockWithSecondsFromEpochMs(epochMs: Long): String {
        val msInDay = epochMs - floorDiv(epochMs, MS_PER_DAY) * MS_PER_DAY
        val totalSeconds = msInDay / 1_000L
        val hh = totalSeconds / 3_600L
        val mm = (totalSeconds / 60L) % 60L
        val ss = totalSeconds % 60L
        return "%02d:%02d:%02d".format(hh, mm, ss)
    }

    /**
     * `HH:MM:SS.mmm` (UTC) for the given epoch milliseconds.
     */
    fun clockWithMillisFromEpochMs(epochMs: Long): String {
        val msInDay = epochMs - floorDiv(epochMs, MS_PER_DAY) * MS_PER_DAY
        val totalSeconds = msInDay / 1_000L
        val hh = totalSeconds / 3_600L
        val mm = (totalSeconds / 60L) % 60L
        val ss = totalSeconds % 60L
        val mmm = msInDay % 1_000L
        return "%02d:%02d:%02d.%03d".format(hh, mm, ss, mmm)
    }

    /** Which way [relativeDay] reduced `endedAtIso` against the reference date. */
    enum class RelativeKind {
        /** The same UTC day as the reference. */
        Today,
        /** The day before the reference's UTC day. */
        Yesterday,
        /** Any other day — caller should show [RelativeDay.ymd] verbatim. */
        Date,
    }

    /** Result of [relativeDay]: a kind, plus the formatted `YYYY-MM-DD` for the matched day. */
    data class RelativeDay(val kind: RelativeKind, val ymd: String)

    /**
     * Classifies how [endedAtIso] (an ISO UTC timestamp) reads relative to the
     * reference epoch [nowMs]. The match is on the *calendar day* each instant falls
     * on in UTC: same as today, or the day before — otherwise [RelativeKind.Date].
     *
     * [endedAtIso] that are not a `YYYY-MM-DD…` (see [parseIsoDate]) cannot be
     * reduced to a relative day and are returned as [RelativeKind.Date] with
     * [endedAtIso] itself as [RelativeDay.ymd].
     */
    fun relativeDay(endedAtIso: String, nowMs: Long): RelativeDay {
        val endedYmd = parseIsoDate(endedAtIso)
            ?: return RelativeDay(RelativeKind.Date, endedAtIso)
        val todayYmd = ymdFromEpochMs(nowMs)
        if (endedYmd == todayYmd) return RelativeDay(RelativeKind.Today, endedYmd)
        /**
         * Yesterday is measured as exactly 24 hours before nowMs, which is always the previous UTC
         * calendar day.
         */
        val yesterdayYmd = ymdFromEpochMs(nowMs - MS_PER_DAY)
        if (endedYmd == yesterdayYmd) return RelativeDay(RelativeKind.Yesterday, endedYmd)
        return RelativeDay(RelativeKind.Date, endedYmd)
    }

    /** Floor division for Longs (truncating `/` rounds toward zero, wrong for negatives). */
    private fun floorDiv(a: Long, b: Long): Long {
        var q = a / b
        // The quotient is rounded down one step only when there is a remainder and the signs
        // differ. For example, -1/86400000 truncates to 0 and becomes -1.
        if (a % b != 0L && (a xor b) < 0L) q--
        return q
    }
}
