package valtaren.zungjunggame.tutorial.slide.layout

/**
 * The viewport the tutorial is laid out against. Holds no [com.badlogic.gdx.Gdx] state, so
 * every classification below is a plain number-in → size-class-out decision.
 *
 * [orientation] and [sizeClass] are derived from the viewport size and [uiScale].
 */
data class SlideViewport(
    val width: Float,
    val height: Float,
    val touch: Boolean,
    val uiScale: Float,
) {
    init {
        // Rejecting zero or negative sizes keeps orientation and sizeClass from being derived off
        // a degenerate viewport.
        require(width > 0f && height > 0f) { "viewport must be positive" }
        // sizeClass divides by uiScale, so it has to be positive.
        require(uiScale > 0f) { "uiScale must be positive" }
    }

    val orientation: SlideOrientation =
        // >5% taller than wide reads as portrait; within that the layout stays landscape.
        if (height > width * 1.05f) SlideOrientation.Portrait else SlideOrientation.Landscape

    /**
     * Portrait or landscape, the short side decides sizeClass, so rotating the device keeps the
     * same bucket.
     */
    val shortSide: Float get() = minOf(width, height)

    /**
     * Bucketed off the SHORT side in design points (short/[uiScale]) rather than the raw
     * short side, so the bucket depends on how big the content reads, not on the device's
     * pixel count.
     */
    val sizeClass: SlideSizeClass
        get() {
            // Example: a 1080-wide short side at uiScale 2 is 540 design points, so the class is
            // Regular.
            val shortDesign = shortSide / uiScale
            return when {
                // Thresholds are exclusive upper bounds: exactly 420 is Regular and exactly 720 is
                // Comfortable.
                shortDesign < 420f -> SlideSizeClass.Compact
                shortDesign < 720f -> SlideSizeClass.Regular
                else -> SlideSizeClass.Comfortable
            }
        }

    val isPortrait: Boolean get() = orientation == SlideOrientation.Portrait
    val isLandscape: Boolean get() = orientation == SlideOrientation.Landscape
    val isCompact: Boolean get() = sizeClass == SlideSizeClass.Compact

    /** Scale a DESIGN-SPACE px value to world units by [uiScale]. */
    fun px(designPx: Float): Float = uiScale * designPx
}
