package valtaren.zungjunggame.platform

/**
 * Process-wide cold-start gate: records whether the game's content has been
 * marked ready.
 */
object ColdStartGate {
    @Volatile
    private var contentReady = false

    @JvmStatic
    fun isContentReady(): Boolean = contentReady

    @JvmStatic
    fun reset() {
        // Volatile write, so a reset on one thread is seen by the next isContentReady on any
        // other.
        contentReady = false
    }

    @JvmStatic
    fun markContentReady() {
        contentReady = true
    }
}
