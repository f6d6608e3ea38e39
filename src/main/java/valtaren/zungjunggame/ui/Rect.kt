package valtaren.zungjunggame.ui

/**
 * An axis-aligned rectangle, bottom-left origin.
 */
data class Rect(val left: Float, val bottom: Float, val width: Float, val height: Float) {
    /**
     * Edges derive from left and bottom; with left 10 and width 4, right is 14. Width and height
     * are not clamped, so a negative size puts right before left.
     */
    val right: Float get() = left + width
    val top: Float get() = bottom + height
    val centerX: Float get() = left + width / 2f
    val centerY: Float get() = bottom + height / 2f

    /** True when (x, y) is inside (inclusive of edges). */
    fun contains(x: Float, y: Float): Boolean = x in left..right && y in bottom..top

    /** True when the two rectangles share any area. */
    fun intersects(other: Rect): Boolean =
        left < other.right && right > other.left && bottom < other.top && top > other.bottom
}
