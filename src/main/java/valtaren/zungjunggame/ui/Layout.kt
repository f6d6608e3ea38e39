package valtaren.zungjunggame.ui

/**
 * A computed frame: the draw ops, the hit regions and the geometry facts of one view.
 *
 * [scrollMaxY] is the maximum vertical scroll offset.
 */
class Layout(
    val ops: List<DrawOp> = emptyList(),
    val hitRegions: HitRegions<ComponentAction> = HitRegions(),
    val panel: Rect? = null,
    val scrollMaxY: Float = 0f,
    /** The scroll offset this layout was built at. */
    val scrollY: Float = 0f,
    /** Rects of this layout that take part in gesture handling. */
    val gestureRegions: List<Rect> = emptyList(),
    /** Whether this layout scrolls. */
    val scrollable: Boolean = false,
    /** Maps world coordinates to layout-local ones; null = identity. */
    val worldToLocal: ((Float, Float) -> Pair<Float, Float>?)? = null,
    /** Named structural rects of this layout. */
    val regions: Map<String, Rect> = emptyMap(),
    /** The transform declaring the space this layout lives in, or null. */
    val space: Transform? = null
)
