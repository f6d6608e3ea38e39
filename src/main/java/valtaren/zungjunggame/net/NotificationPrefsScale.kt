package valtaren.zungjunggame.net

import kotlin.math.abs

/**
 * The discrete, non-linear digest-interval scale shown as a slider: the digest
 * fires no more often than this many hours.
 *
 * Pure, framework-free value mapping, so it's unit-testable headlessly.
 */
object NotificationPrefsScale {

    /** The selectable digest intervals, in hours, ascending. */
    val HOURS: List<Int> = listOf(1, 2, 3, 4, 6, 8, 12, 24)

    /** Zero-based index of the largest (least frequent) step — the slider's max. */
    val MAX_STEP: Int get() = HOURS.lastIndex

    /**
     * Snap [hours] to its slider step. Returns the exact entry's index when [hours]
     * is a preset; otherwise the nearest preset (ties go to the smaller, i.e. more
     * frequent, interval, since only a strictly smaller gap replaces the best).
     */
    fun stepFor(hours: Int): Int {
        HOURS.indexOf(hours).let { exact ->
            if (exact >= 0) return exact
        }
        var best = 0
        var bestGap = Int.MAX_VALUE
        HOURS.forEachIndexed { i, h ->
            val gap = abs(h - hours)
            if (gap < bestGap) {
                bestGap = gap
                best = i
            }
        }
        return best
    }

    /** The interval, in hours, for slider step [step] (clamped onto the scale). */
    fun hoursFor(step: Int): Int = HOURS[step.coerceIn(0, MAX_STEP)]

    /** [hours] snapped onto the allowed set. */
    fun coerce(hours: Int): Int = hoursFor(stepFor(hours))
}
