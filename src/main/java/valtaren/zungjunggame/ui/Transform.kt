package valtaren.zungjunggame.ui

/**
 * Coordinate change from parent space to a child's local space, plus reserved regions.
 * A point inside any reserved region maps to null: it belongs to no component.
 */
data class Transform(
    val rect: Rect,
    val reserved: List<Rect> = emptyList(),
) {
    /** Local coordinates in the child's own space, or null if not hit. */
    fun toLocal(x: Float, y: Float): Pair<Float, Float>? {
        if (!rect.contains(x, y)) return null
        // Reserved rects use parent coordinates and are tested after the bounds check.
        if (reserved.any { it.contains(x, y) }) return null
        // Offsets from the rect's bottom-left: with rect left 10, bottom 20, point (15, 25) maps
        // to (5, 5).
        return (x - rect.left) to (y - rect.bottom)
    }
}
