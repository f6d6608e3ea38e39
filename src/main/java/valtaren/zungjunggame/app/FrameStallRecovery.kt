package valtaren.zungjunggame.app

/**
 * render() stall detection. Decides *whether* a GPU rebuild is warranted and enforces the
 * [maxConsecutive] cap on back-to-back rebuilds; the rebuild itself is done by the caller.
 */
internal class FrameStallRecovery(
    private val thresholdMs: Long,
    private val maxConsecutive: Int = DEFAULT_MAX_CONSECUTIVE,
) {
    /** Outcome of one render() tick. */
    data class Decision(
        val stalled: Boolean,
        val rebuild: Boolean,
        val capTripped: Boolean,
        val gapMs: Long,
    )

    private var lastFrameNs = 0L
    var consecutive = 0
        private set
    var capped = false
        private set

    /**
     * One frame tick. [recoveryRequested] forces the frame to count as a stall; [gapTriggers] lets the
     * caller suppress the frame-gap heuristic.
     *  - a frame is stalled when the gap since the previous frame reaches the threshold (and
     *    [gapTriggers] allows it), or when a recovery was requested;
     *  - a stalled frame rebuilds until [maxConsecutive] rebuilds have happened in a row; after that it
     *    reports the cap instead, with [Decision.capTripped] set only on the first capped frame.
     */
    fun onFrame(nowNs: Long, recoveryRequested: Boolean = false, gapTriggers: Boolean = true): Decision {
        // Zero marks "no frame yet", so the first frame never reports a gap or a stall. Example:
        // frames at 1_000_000_000 and 1_250_000_000 ns give a gap of 250 ms.
        val gapMs = if (lastFrameNs == 0L) 0L else (nowNs - lastFrameNs) / 1_000_000
        // A requested recovery counts as a stall even on the first frame and even when gapTriggers
        // is false.
        val stalled = (lastFrameNs != 0L && gapMs >= thresholdMs && gapTriggers) || recoveryRequested
        lastFrameNs = nowNs
        if (!stalled) {
            // A frame that is not stalled ends the run and re-arms the cap.
            consecutive = 0
            capped = false
            return Decision(stalled = false, rebuild = false, capTripped = false, gapMs = gapMs)
        }
        // With the default cap of 3, the fourth stalled frame in a row reports the cap instead of
        // rebuilding, and so does every later one until a frame that is not stalled.
        if (consecutive >= maxConsecutive) {
            // capTripped is true only on the first capped frame, so a caller can report the cap
            // once per run.
            val trippedNow = !capped
            capped = true
            return Decision(stalled = true, rebuild = false, capTripped = trippedNow, gapMs = gapMs)
        }
        consecutive += 1
        return Decision(stalled = true, rebuild = true, capTripped = false, gapMs = gapMs)
    }

    /** After a rebuild, re-anchor the gap so rebuild time isn't counted as the next frame's stall. */
    fun onRebuilt(nowNs: Long) {
        // Without this, the time spent rebuilding would count toward the next frame's gap and
        // could trigger another rebuild at once.
        lastFrameNs = nowNs
    }

    /** Re-arm the budget for the next stall episode. */
    fun clearRun() {
        consecutive = 0
        capped = false
    }

    companion object {
        const val DEFAULT_MAX_CONSECUTIVE = 3
    }
}
