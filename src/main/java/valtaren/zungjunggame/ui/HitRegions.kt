package valtaren.zungjunggame.ui

/**
 * Hit-test regions: rects tagged with an action and a rank.
 *
 * Overlapping regions go to the lower [rank]; on equal rank the earlier entry wins.
 * Unranked entries default to [Int.MAX_VALUE].
 */
class HitRegions<A : Any> {
    private class Entry<T>(val rect: Rect, val action: T, val rank: Int)

    data class Snapshot<T : Any>(val action: T, val rect: Rect, val rank: Int)

    /**
     * Insertion order matters: it breaks rank ties in hitAt.
     */
    private val entries = ArrayList<Entry<A>>(16)

    val size: Int get() = entries.size

    fun clear() = entries.clear()

    fun add(rect: Rect, action: A, rank: Int = Int.MAX_VALUE) {
        entries += Entry(rect, action, rank)
    }

    /** The rects of every entry carrying [action]. */
    fun rectsFor(action: A): List<Rect> =
        entries.filter { it.action == action }.map { it.rect }

    /**
     * Fresh snapshots in insertion order; later add or clear calls do not alter the returned list.
     */
    fun snapshot(): List<Snapshot<A>> =
        entries.map { Snapshot(it.action, it.rect, it.rank) }

    /** The action of the best-ranked entry containing the point, or null. */
    fun hitAt(x: Float, y: Float): A? {
        var best: Entry<A>? = null
        for (entry in entries) {
            if (!entry.rect.contains(x, y)) continue
            // Strict less-than keeps the earlier entry on equal rank. Two unranked overlaps
            // resolve to whichever was added first.
            if (best == null || entry.rank < best.rank) best = entry
        }
        return best?.action
    }
}
