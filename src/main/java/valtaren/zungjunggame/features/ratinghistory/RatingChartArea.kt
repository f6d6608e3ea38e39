package valtaren.zungjunggame.features.ratinghistory

/**
 * Absolute, render-frame plot area. The top is represented by [bottom] plus [height].
 */
class RatingChartArea(
    val left: Float,
    val bottom: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = left + width
    val top: Float get() = bottom + height

    /**
     * Both ranges are closed, so a point exactly on any edge counts as inside.
     */
    fun contains(x: Float, y: Float): Boolean = x in left..right && y in bottom..top
}
