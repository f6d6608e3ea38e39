package valtaren.zungjunggame.net

import valtaren.zungjunggame.i18n.L10n
import kotlin.math.roundToInt

/**
 * Pure formatting for [MatchSummary] rows, so UI and tests agree on
 * day/duration/delta/rank labels without LibGDX.
 */
object MatchHistoryFormat {

    /** `"오늘"` / `"어제"` for UTC calendar day, else the `YYYY-MM-DD` date in UTC. */
    fun dayLabel(endedAt: String, nowMs: Long): String {
        val day = UtcDate.relativeDay(endedAt, nowMs)
        return when (day.kind) {
            UtcDate.RelativeKind.Today -> L10n.get("history.today")
            UtcDate.RelativeKind.Yesterday -> L10n.get("history.yesterday")
            UtcDate.RelativeKind.Date -> day.ymd
        }
    }

    /** Play time `MM:SS` from wire `started_at` / `finished_at`; null when either is absent. */
    fun durationLabel(startedAt: String?, finishedAt: String?): String? {
        val start = startedAt?.let { UtcDate.epochMillisFromIso(it) } ?: return null
        val end = finishedAt?.let { UtcDate.epochMillisFromIso(it) } ?: return null
        // Both stamps are parsed to epoch millis, so zone offsets in the strings do not skew the
        // span.
        val spanMs = end - start
        // A finish before the start is treated like a missing stamp rather than shown as a
        // negative time.
        if (spanMs < 0) return null
        return L10n.format("hand.duration", clockLabel(spanMs))
    }

    /** Floor `mm:ss`. */
    fun clockLabel(spanMs: Long): String {
        // Integer division floors both units: 125999 ms gives 125 s, shown as 02:05; minutes are
        // not wrapped at 60.
        val seconds = spanMs / 1000L
        val minutes = seconds / 60L
        return String.format("%02d:%02d", minutes, seconds % 60L)
    }

    /** Sent line of day label plus clock time from `created_at`; null when it cannot be parsed. */
    fun sentLabel(createdAt: String, nowMs: Long): String? {
        // Parsed here only to reject unreadable input and to get the clock; dayLabel parses the
        // same string again.
        val millis = UtcDate.epochMillisFromIso(createdAt) ?: return null
        return L10n.format(
            "history.day_at",
            dayLabel(createdAt, nowMs),
            UtcDate.clockFromEpochMs(millis),
        )
    }

    /** A rank word (1=1등…4=4등). */
    fun placeLabel(placement: Int): String =
        when (placement) {
            1 -> L10n.get("history.place_1")
            2 -> L10n.get("history.place_2")
            3 -> L10n.get("history.place_3")
            4 -> L10n.get("history.place_4")
            else -> L10n.format("history.place_n", placement)
        }

    /** 1-based competition rank from final chips; equal chips share the best rank. 0 if out of range. */
    fun placement(totals: IntArray, seat: Int): Int {
        if (seat !in totals.indices) return 0
        val mine = totals[seat]
        // Counts strictly greater chips only, so totals [30, 50, 50, 10] give seat 1 and seat 2
        // rank 1, and seat 0 rank 3.
        val above = totals.count { it > mine }
        return 1 + above
    }

    /** Resolved `"n등"` / `"n등(공동)"` placement string for [seat]. */
    fun placementText(totals: IntArray, seat: Int): String {
        // Guarded here as well because the tie count reads totals[seat] before placement's own
        // range check.
        if (seat !in totals.indices) return ""
        // Includes the seat itself, so a value of 1 means no tie.
        val tied = totals.count { it == totals[seat] }
        val place = placeLabel(placement(totals, seat))
        // With [30, 50, 50, 10], seat 1 gets the shared form with rank 1 and a tie count of 2.
        return if (tied <= 1) place else L10n.format("history.place_shared", place, tied)
    }

    /** Signed rating change, rounded to integers; null delta (pending rating) → `"Pending"` text. */
    fun deltaLabel(delta: Double?): String =
        when (delta) {
            null -> L10n.get("history.rating_pending")
            else -> deltaLabel(delta.roundToInt())
        }

    /** Signed rating change — `0` shows `"0"`, positives `"+"` prefix, negatives a real minus sign. */
    fun deltaLabel(delta: Int): String =
        when {
            delta > 0 -> "+$delta"
            // Negating is fine for every Int except Int.MIN_VALUE, which stays negative and prints
            // with a doubled sign.
            delta < 0 -> "\u2212${-delta}"
            else -> "0"
        }

    /** New rating rounded to an integer; null when the rating is not known. */
    fun ratingLabel(newRating: Double?): String? = newRating?.roundToInt()?.toString()

    /** New rating as text. */
    fun ratingLabel(rating: Int): String = rating.toString()

    /** `"1판"` / `"2판"` from the wire rounds value; unknown falls through. */
    fun roundsLabel(rounds: String): String =
        when (rounds) {
            "one" -> L10n.get("presence.rounds_one")
            "two" -> L10n.get("presence.rounds_two")
            else -> rounds
        }

    /**
     * Compact rules line for history rows.
     * Reuses the presence vocabulary via [PatternlessRule.standalone].
     */
    fun rulesLabel(rounds: String, allowChicken: Boolean): String =
        L10n.format(
            "history.rules_line",
            roundsLabel(rounds),
            PatternlessRule.standalone(allowChicken),
        )

    /** How a match ended, for the row's status mark. */
    fun statusLabel(status: MatchStatus): String =
        when (status) {
            MatchStatus.Finished -> L10n.get("history.status_finished")
            MatchStatus.Left -> L10n.get("history.status_left")
            MatchStatus.Aborted -> L10n.get("history.status_aborted")
        }

    /** Score copy for a match row. */
    fun scoreLabel(score: Int): String = L10n.format("history.score", score)
}
