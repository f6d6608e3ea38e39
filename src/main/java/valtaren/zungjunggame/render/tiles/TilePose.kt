/*
 * Holds one tile's render position, size, rotation and open flag, and compares two poses within
 * tolerances.
 */
package valtaren.zungjunggame.render.tiles

import kotlin.math.abs

/**
 * Animated render-space transform for one tile.
 */
data class TilePose(
    val x: Float,
    val y: Float,
    val rotationDeg: Float,
    val w: Float,
    val h: Float,
    val open: Boolean,
) {
    /**
     * Open flags must match exactly; position and size may each differ by up to posEps, and
     * rotation by up to angleEps as measured by TileEasing.angleDeltaDeg.
     */
    fun nearlyEquals(
        other: TilePose,
        posEps: Float = 0.5f,
        angleEps: Float = 0.5f,
    ): Boolean =
        open == other.open &&
            abs(x - other.x) <= posEps &&
            abs(y - other.y) <= posEps &&
            abs(w - other.w) <= posEps &&
            abs(h - other.h) <= posEps &&
            TileEasing.angleDeltaDeg(rotationDeg, other.rotationDeg) <= angleEps
}
