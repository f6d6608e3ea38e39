package valtaren.zungjunggame.platform

/**
 * Safe-area insets of the render surface, in pixels. Platforms push values here via [setPixels].
 */
object SafeArea {
    /** Immutable snapshot of the four insets. */
    data class Insets(val left: Float = 0f, val top: Float = 0f, val right: Float = 0f, val bottom: Float = 0f) {
        /**
         * Total inset to subtract from the width, e.g. left 10 plus right 20 gives 30.
         */
        val horizontal: Float get() = left + right
        val vertical: Float get() = top + bottom
    }

    /**
     * Fields are volatile because a platform thread may write them while the render thread reads
     * them.
     */
    @Volatile var left = 0f
        private set

    @Volatile var top = 0f
        private set

    @Volatile var right = 0f
        private set

    @Volatile var bottom = 0f
        private set

    /**
     * The four reads are separate, so a concurrent setPixels can give a snapshot mixing old and
     * new values.
     */
    fun current(): Insets = Insets(left, top, right, bottom)

    /** Platform hook. Negative values are clamped to 0. */
    @JvmStatic
    fun setPixels(leftPx: Int, topPx: Int, rightPx: Int, bottomPx: Int) {
        // A value like -5 becomes 0; inputs are whole pixels converted to Float.
        left = leftPx.coerceAtLeast(0).toFloat()
        top = topPx.coerceAtLeast(0).toFloat()
        right = rightPx.coerceAtLeast(0).toFloat()
        bottom = bottomPx.coerceAtLeast(0).toFloat()
    }

    @JvmStatic
    fun clear() {
        left = 0f
        top = 0f
        right = 0f
        bottom = 0f
    }
}
