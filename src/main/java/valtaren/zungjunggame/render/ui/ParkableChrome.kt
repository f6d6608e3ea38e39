package valtaren.zungjunggame.render.ui

/**
 * Contract for draggable board chrome that can take over a pointer.
 */
interface ParkableChrome {
    /**
     * May be null; the group substitutes the owner's label or its own default.
     */
    val parkChromeLabel: String?

    /** World hit-test for the whole chrome block. */
    fun hitsParkChrome(worldX: Float, worldY: Float): Boolean

    /**
     * First pointer for this chrome. [true] = pointer captured; drag and release
     * then go to the same parkable.
     */
    fun onParkPointerDown(worldX: Float, worldY: Float): Boolean

    fun onParkPointerDrag(worldX: Float, worldY: Float)

    fun onParkPointerUp(worldX: Float, worldY: Float): ParkRelease

    /**
     * Abandons a captured press without producing a release result.
     */
    fun cancelPark()
}
