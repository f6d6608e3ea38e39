package valtaren.zungjunggame.app

/**
 * Per-frame delta handling that keeps the simulation step within sane bounds.
 */
object FrameDelta {

    /** Wall-time ceiling for one frame's simulation step. */
    const val MAX_SEC = 0.25f

    /** Raw engine delta → sane simulation delta. NaN maps to 0. */
    fun clamp(raw: Float): Float = if (raw.isNaN()) 0f else raw.coerceIn(0f, MAX_SEC)
}
