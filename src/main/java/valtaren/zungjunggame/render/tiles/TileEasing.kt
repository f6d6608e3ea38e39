package valtaren.zungjunggame.render.tiles

import kotlin.math.abs
import kotlin.math.min

object TileEasing {

    fun clamp01(t: Float): Float = when {
        t <= 0f -> 0f
        t >= 1f -> 1f
        else -> t
    }

    /** 1 - (1-t)^3 */
    fun easeOutCubic(t: Float): Float {
        val u = clamp01(t)
        val inv = 1f - u
        return 1f - inv * inv * inv
    }

    /** Cubic ease-in/out; both halves have equal slope at t = 0.5. */
    fun easeInOutCubic(t: Float): Float {
        val u = clamp01(t)
        // Second half mirrors the first: at u = 0.75, v = 0.5 and the result is 1 - 0.0625 =
        // 0.9375.
        return if (u < 0.5f) 4f * u * u * u else 1f - (-2f * u + 2f).let { v -> v * v * v * 0.5f }
    }

    /** Derivative of [easeInOutCubic]. */
    fun easeInOutCubicDerivative(t: Float): Float {
        val u = clamp01(t)
        // Both branches give 3 at u = 0.5, so the slope is continuous there.
        return if (u < 0.5f) 12f * u * u else 12f * (1f - u) * (1f - u)
    }

    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Wrap-aware interpolation between two angles in degrees: always takes the smallest arc.
     * Bridges the seam at ±180°.
     */
    fun angleLerpDeg(from: Float, to: Float, t: Float): Float {
        val delta = angleDeltaSignedDeg(from, to)
        return from + delta * t
    }

    /**
     * Smallest signed angular difference in the (-180°, 180°] interval.
     *
     * The floating remainder keeps the sign of the difference, so the result is folded back
     * into the interval afterwards.
     */
    fun angleDeltaSignedDeg(from: Float, to: Float): Float {
        // Example: from 170 to -170 gives -340 % 360 = -340, folded to 20, so the short arc is
        // taken.
        var d = (to - from) % 360f
        if (d > 180f) d -= 360f
        // Exactly -180 becomes 180, keeping the result in (-180, 180].
        if (d <= -180f) d += 360f
        return d
    }

    fun angleDeltaDeg(from: Float, to: Float): Float = abs(angleDeltaSignedDeg(from, to))

    /**
     * Maps face ∈ [0,1] to (isFront: Bool, faceAlpha: Float).
     * face < 0.5  -> back face, alpha ramps down from 1 to 0 while face goes 0 -> 0.5.
     * face >= 0.5 -> front face, alpha ramps up from 0 to 1 while face goes 0.5 -> 1.
     */
    fun faceDrawParams(face: Float): Pair<Boolean, Float> {
        val f = clamp01(face)
        return if (f >= 0.5f) {
            // At face = 0.5 the front is chosen with alpha 0, so the flip midpoint is fully
            // transparent.
            true to min(1f, (f - 0.5f) * 2f)
        } else {
            false to min(1f, (0.5f - f) * 2f)
        }
    }
}
