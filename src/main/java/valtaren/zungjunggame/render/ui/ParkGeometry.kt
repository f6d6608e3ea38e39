package valtaren.zungjunggame.render.ui

import kotlin.ranges.coerceIn

/**
 * Clamp a parked block inside [bounds]; the result also carries the clamped
 * offset from the block's resting seat.
 */
object ParkGeometry {
    data class Placement(
        val left: Float,
        val bottom: Float,
        val parkX: Float,
        val parkY: Float,
    )

    fun place(
        restLeft: Float,
        restBottom: Float,
        blockW: Float,
        blockH: Float,
        parkX: Float,
        parkY: Float,
        bounds: OverlayViewport.Rect,
    ): Placement {
        /**
         * Example: bounds 0..100, block width 30, rest 50, park 40 gives 90, clamped to 70, so
         * parkX becomes 20.
         */
        val left = clampAxis(restLeft + parkX, bounds.left, bounds.right - blockW)
        val bottom = clampAxis(restBottom + parkY, bounds.bottom, bounds.top - blockH)
        /**
         * The returned offset is recomputed from the clamped position, so repeated clamping is
         * stable.
         */
        return Placement(
            left = left,
            bottom = bottom,
            parkX = left - restLeft,
            parkY = bottom - restBottom,
        )
    }

    // A block larger than the bounds gives lo > hi; clamp within the swapped range then.
    private fun clampAxis(value: Float, lo: Float, hi: Float): Float =
        if (lo <= hi) value.coerceIn(lo, hi) else value.coerceIn(hi, lo)
}
