/*
 * Turns progress first clamped to [0,1] into eased progress; each curve maps 0 to 0 and 1 to 1.
 */
package valtaren.zungjunggame.tutorial.slide

/** Easing over normalized progress `t`, clamped to `[0,1]`. */
enum class SlideEase {
    Linear,
    OutCubic,
    InOutCubic;

    fun apply(t: Float): Float {
        val u = if (t <= 0f) 0f else if (t >= 1f) 1f else t
        return when (this) {
            Linear -> u
            OutCubic -> 1f - (1f - u) * (1f - u) * (1f - u)
            // The halves meet at u = 0.5: 4 × 0.125 = 0.5, and 1 − 1/2 = 0.5.
            InOutCubic -> if (u < 0.5f) 4f * u * u * u else 1f - (-2f * u + 2f) * (-2f * u + 2f) * (-2f * u + 2f) / 2f
        }
    }
}
