package valtaren.zungjunggame.session.board

/**
 * After [armAfterApply], the next idle frame is allowed only if the board was seen in motion since
 * arming; otherwise that one idle frame is held back and the gate disarms.
 */
class AnimationIdleGate {
    var pauseUntilNextIdle = false
        set(value) {
            field = value
            // Re-arming clears any motion seen earlier, so only motion after the latest arm
            // counts.
            if (value) motionSeen = false
        }

    private var motionSeen = false

    fun allow(boardIdle: Boolean): Boolean {
        if (!boardIdle) {
            // Motion is recorded only while armed; when unarmed the gate simply blocks non-idle
            // frames.
            if (pauseUntilNextIdle) motionSeen = true
            return false
        }
        if (pauseUntilNextIdle) {
            val motionStarted = motionSeen
            pauseUntilNextIdle = false
            motionSeen = false
            // An idle frame with no motion since arming is held back once; the gate is already
            // disarmed, so the next idle frame passes.
            if (!motionStarted) return false
        }
        return true
    }

    fun armAfterApply() { pauseUntilNextIdle = true }
    fun reset() { pauseUntilNextIdle = false; motionSeen = false }
}
