package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.seats.SeatSide
import kotlin.math.min

/**
 * The wash band behind the active seat's tiles: from the screen edge (inside the safe inset) to
 * just past the tiles, spanning the tiles plus a little air along that edge.
 */
object ActiveSeatFelt {

    /** Alpha of the white wash painted over the band. */
    const val WASH: Float = 0.13f

    /** Air around the seat's tiles, as a share of one tile height. */
    private const val AIR_OF_TILE_HEIGHT = 0.2f

    /** RGBA of the wash, scaled by [alpha]. */
    fun wash(alpha: Float = 1f): FloatArray = floatArrayOf(1f, 1f, 1f, WASH * alpha)

    /**
     * The rectangle [x, y, w, h] to wash for [side], or null when nothing is left to paint.
     *
     * @param screenW,screenH the full screen.
     * @param bounds the seat's tile bounds as [minX, minY, maxX, maxY].
     * @param safe the device insets the band stays clear of.
     */
    fun band(
        side: SeatSide,
        screenW: Float,
        screenH: Float,
        bounds: FloatArray,
        safe: SafeArea.Insets,
    ): FloatArray? {
        // Fewer than four bounds or an empty screen leaves nothing to measure, so no band.
        if (screenW <= 0f || screenH <= 0f || bounds.size < 4) return null
        val left = bounds[0]
        val bottom = bounds[1]
        val right = bounds[2]
        val top = bounds[3]
        // Inverted bounds mean the seat has no tiles placed yet.
        if (right < left || top < bottom) return null

        val vertical = side == SeatSide.Left || side == SeatSide.Right
        // The tile height is the extent across the edge. For side seats that is the width: tiles
        // 30 wide give 6 of air.
        val tile = if (vertical) right - left else top - bottom
        val air = AIR_OF_TILE_HEIGHT * tile

        // The screen edge inside the safe inset, and the edge just past the tiles.
        val wallFrom: Float
        val gapFrom: Float
        val fromWall: Boolean
        when (side) {
            SeatSide.Bottom -> { wallFrom = safe.bottom.coerceAtLeast(0f); gapFrom = top + air; fromWall = true }
            SeatSide.Opposite -> { wallFrom = screenH - safe.top.coerceAtLeast(0f); gapFrom = bottom - air; fromWall = false }
            SeatSide.Left -> { wallFrom = safe.left.coerceAtLeast(0f); gapFrom = right + air; fromWall = true }
            SeatSide.Right -> { wallFrom = screenW - safe.right.coerceAtLeast(0f); gapFrom = left - air; fromWall = false }
        }
        // Depth runs from the wall toward the tiles for Bottom and Left, and the other way for
        // Opposite and Right. Tiles reaching into the safe inset give zero or less, and no band.
        val depth = if (fromWall) gapFrom - wallFrom else wallFrom - gapFrom
        if (depth <= 0f) return null

        // Along the edge the band spans the tiles plus the air, clipped to the screen.
        val alongFrom = (if (vertical) bottom else left) - air
        val alongTo = (if (vertical) top else right) + air
        val screenAlong = if (vertical) screenH else screenW
        val a0 = alongFrom.coerceAtLeast(0f)
        // Clipped to the screen on both ends. A band lying fully off-screen along the edge gives
        // zero span and returns null.
        val span = (alongTo.coerceAtMost(screenAlong) - a0).coerceAtLeast(0f)
        if (span <= 0f) return null

        // The lower of the two edges is the band's origin whichever way it grows. Its depth is
        // also clipped so the band ends at the far screen side.
        val near = min(wallFrom, gapFrom).coerceAtLeast(0f)
        return if (vertical) {
            floatArrayOf(near, a0, depth.coerceAtMost(screenW - near), span)
        } else {
            floatArrayOf(a0, near, span, depth.coerceAtMost(screenH - near))
        }
    }
}
