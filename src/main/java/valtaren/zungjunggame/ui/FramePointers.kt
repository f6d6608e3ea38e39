package valtaren.zungjunggame.ui

/**
 * The pointers to react to now, primary first. Positions only; [inSpace] maps them into
 * another frame.
 */
data class FramePointers(private val samples: List<PointerSample>) : Iterable<PointerSample> {
    /** How many pointers are in the frame. */
    val count: Int get() = samples.size

    /** The first pointer, or null when there is none. */
    val primary: PointerSample? get() = samples.firstOrNull()

    /** The second pointer, or null when there are fewer than two. */
    val secondary: PointerSample? get() = samples.getOrNull(1)

    /**
     * Iterates in sample order, primary first, the same order primary and secondary read from.
     */
    override fun iterator(): Iterator<PointerSample> = samples.iterator()

    /** These pointers mapped into [space]'s local frame. A pointer that the transform cannot
     *  map is dropped. */
    fun inSpace(space: Transform): FramePointers {
        // With no samples there is nothing to map, so this instance is returned as is and no
        // transform call is made.
        if (samples.isEmpty()) return this
        val mappedSamples = samples.mapNotNull { sample ->
            space.toLocal(sample.x, sample.y)
                ?.let { (lx, ly) -> PointerSample(sample.id, lx, ly) }
        }
        // If every pointer failed to map, the shared EMPTY is returned rather than a new empty
        // list, so count is zero and primary is null.
        return if (mappedSamples.isEmpty()) EMPTY else FramePointers(mappedSamples)
    }

    companion object {
        /** No pointers. */
        val EMPTY = FramePointers(emptyList())
    }
}
