package valtaren.zungjunggame.net

/**
 * The client's assembled copy of the leaderboard: several server windows held side by side,
 * keyed by the offset they were fetched at.
 *
 * Immutable; [withWindow] returns the merged successor.
 */
data class LeaderboardReading(
    val generation: Long,
    val total: Int,
    val self: LeaderboardSelf?,
    val windows: Map<Int, List<LeaderboardRow>>,
) {
    /** The window fetched at offset 0, or an empty list if there is none. */
    val rows: List<LeaderboardRow>
        get() = windows[0].orEmpty()

    /**
     * True when every window is empty, including when there are none at all.
     */
    val isEmpty: Boolean
        get() = windows.values.all { it.isEmpty() }

    /** This reading with one more window merged in. */
    fun withWindow(offset: Int, rows: List<LeaderboardRow>): LeaderboardReading =
        copy(windows = windows + (offset to rows))

    /** @return whether the reading already holds row [index]. */
    fun covers(index: Int): Boolean = rowAt(index) != null

    /** The row at [index], wherever its window sits. */
    fun rowAt(index: Int): LeaderboardRow? {
        // Windows are searched in map order and the first one holding the index wins, so
        // overlapping windows yield the row from the earliest fetched.
        for ((offset, rows) in windows) {
            if (index in offset until offset + rows.size) return rows[index - offset]
        }
        return null
    }
}
