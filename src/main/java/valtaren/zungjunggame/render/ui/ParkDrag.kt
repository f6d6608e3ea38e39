package valtaren.zungjunggame.render.ui

import valtaren.zungjunggame.render.fonts.Fonts

/**
 * Tap-vs-park gesture math for a draggable chrome block.
 *
 * Once the pointer has travelled past [slopPx] from the press point the block
 * follows the pointer's deltas ([moved]); a press that stays under the slop is a
 * tap. The block sits at `rest + (parkX, parkY)`, kept inside the bounds passed to
 * [setGeometry]. A cancelled press leaves the park ([parkX]/[parkY] parked offset) untouched.
 */
class ParkDrag(private val slopDesignPx: Float = DEFAULT_SLOP_DP) {

    /** Touch slop, scaled from [slopDesignPx] through [Fonts.px]. */
    val slopPx: Float get() = Fonts.px(slopDesignPx)

    /** A press is in progress until [release]/[cancel]. */
    var active: Boolean = false
        private set
    /** The pointer travelled past [slopPx] during this press — a tap turned into a park. */
    var moved: Boolean = false
        private set
    /** Parked offset from the resting seat, in world units. */
    var parkX: Float = 0f
        private set
    var parkY: Float = 0f
        private set

    private var pressX = Float.NaN
    private var pressY = Float.NaN
    private var lastX = Float.NaN
    private var lastY = Float.NaN
    private var restLeft = Float.NaN
    private var restBottom = Float.NaN
    private var blockW = 0f
    private var blockH = 0f
    private var bounds: OverlayViewport.Rect? = null
    /** This press moves [parkX]/[parkY] (the panel itself). */
    private var movesBlock = true

    /**
     * Resting seat (restLeft, restBottom), block size and the bounds the parked
     * block is clamped to.
     */
    fun setGeometry(restLeft: Float, restBottom: Float, blockW: Float, blockH: Float, bounds: OverlayViewport.Rect) {
        this.restLeft = restLeft
        this.restBottom = restBottom
        this.blockW = blockW
        this.blockH = blockH
        this.bounds = bounds
    }

    /** Finger down on the chrome block. With [movesBlock] false the press is
     *  tracked but neither moves the block nor counts as [moved]. */
    fun begin(wx: Float, wy: Float, movesBlock: Boolean = true) {
        // Clears any unfinished press so a new begin never inherits moved or the last position.
        cancel()
        active = true
        this.movesBlock = movesBlock
        pressX = wx; pressY = wy
        lastX = wx; lastY = wy
        moved = false
    }

    /** Per-event relative ride: the block follows the pointer's deltas only
     *  past the slop, so jitter under the threshold moves nothing. Clamped inside
     *  [bounds]. */
    fun drag(wx: Float, wy: Float) {
        if (!active || wx.isNaN() || wy.isNaN()) return
        if (movesBlock) {
            if (!moved) {
                val dx = wx - pressX; val dy = wy - pressY
                // Squared distances avoid a square root; with the default 8 design px the press
                // becomes a park once it has gone 8 scaled px in any direction.
                if (dx * dx + dy * dy >= slopPx * slopPx) {
                    moved = true
                    // The whole distance from the press point is applied at once, so the block
                    // jumps to the pointer instead of lagging by the slop.
                    parkX += dx; parkY += dy
                }
            } else {
                // After the slop the block follows per-event deltas, so clamping never makes it
                // drift from the pointer's relative motion.
                parkX += wx - lastX; parkY += wy - lastY
            }
            clamp()
        }
        // Updated even when the block does not move, keeping deltas correct for the next event.
        lastX = wx; lastY = wy
    }

    /** Resolve the pointer-up and clear the press state. Park offset kept. */
    fun release(): Release {
        val r = Release(moved, pressX, pressY)
        clearPress()
        return r
    }

    /**
     * [release] as a [ParkableChrome] answers it: a press that never moved is a tap, a moved one
     * reports the new park of the chrome labelled [label].
     */
    fun releaseAs(label: String): ParkRelease {
        if (!release().moved) return ParkRelease.Tap
        return ParkRelease(consumed = true, parkChromeLabel = label, parkX = parkX, parkY = parkY)
    }

    fun cancel() = clearPress()

    /** Set the parked offset directly. */
    fun setPark(x: Float, y: Float) { parkX = x; parkY = y }

    private fun clearPress() {
        active = false; moved = false; movesBlock = true
        pressX = Float.NaN; pressY = Float.NaN; lastX = Float.NaN; lastY = Float.NaN
    }

    private fun clamp() {
        // Without geometry, or with a zero-sized block or an unset seat, the offset is left
        // unclamped.
        val b = bounds ?: return
        if (blockW <= 0f || blockH <= 0f ||
            restLeft.isNaN() || restBottom.isNaN()) return
        val placed = ParkGeometry.place(restLeft, restBottom, blockW, blockH, parkX, parkY, b)
        parkX = placed.parkX
        parkY = placed.parkY
    }

    data class Release(val moved: Boolean, val pressX: Float, val pressY: Float)

    companion object {
        /** Default touch slop in design pixels. */
        const val DEFAULT_SLOP_DP = 8f
    }
}
