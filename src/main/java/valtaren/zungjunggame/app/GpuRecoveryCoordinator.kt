package valtaren.zungjunggame.app

/**
 * Combines a requested GPU recovery with the frame-stall detector for one frame.
 *
 * [request] records a pending recovery; the next [consume] treats it as a stall and rebuilds unless
 * [FrameStallRecovery]'s consecutive cap blocks it. When blocked, the run is cleared and the request
 * stays pending so a later frame can rebuild.
 *   request, rebuild allowed -> rebuild, request consumed
 *   request, cap reached     -> no rebuild, budget reset, request kept
 *   no request               -> the stall detector's own decision
 */
internal class GpuRecoveryCoordinator(private val stall: FrameStallRecovery) {

    data class Outcome(
        val rebuild: Boolean,
        val stalled: Boolean,
        val reason: String,
        val gapTriggered: Boolean,
        val gapMs: Long,
        val consecutive: Int,
        val capTripped: Boolean,
    )

    /**
     * Pending holds only the reason for now.
     */
    private class Pending(val reason: String)

    private var pending: Pending? = null

    val isPending: Boolean get() = pending != null

    /**
     * Record a recovery that must rebuild on a following frame; a request already pending is kept.
     */
    fun request(reason: String) {
        // A request that is already pending keeps its original reason, and later calls do nothing.
        if (pending != null) return
        pending = Pending(reason = reason)
    }

    /**
     * Consume one frame.
     *
     * [gapTriggers] is passed through to [FrameStallRecovery.onFrame].
     */
    fun consume(nowNs: Long, gapTriggers: Boolean): Outcome {
        val requestedRecovery = pending
        // A pending request is passed to the detector as a forced stall.
        val decision = stall.onFrame(nowNs, requestedRecovery != null, gapTriggers)
        return when {
            // With no request pending, gapTriggered matches rebuild, so it is only true when the
            // gap itself caused a rebuild.
            requestedRecovery == null ->
                Outcome(
                    rebuild = decision.rebuild,
                    stalled = decision.stalled,
                    reason = "gap ${decision.gapMs}ms",
                    gapTriggered = decision.rebuild,
                    gapMs = decision.gapMs,
                    consecutive = stall.consecutive,
                    capTripped = decision.capTripped,
                )
            // The cap blocked the request. Clearing the run resets the budget, so the next frame's
            // consume can rebuild for the same request, which stays pending.
            !decision.rebuild -> {
                stall.clearRun()
                Outcome(
                    rebuild = false,
                    stalled = true,
                    reason = requestedRecovery.reason,
                    gapTriggered = false,
                    gapMs = decision.gapMs,
                    consecutive = stall.consecutive,
                    capTripped = decision.capTripped,
                )
            }
            else -> {
                // The request is dropped only once its rebuild is granted.
                pending = null
                Outcome(
                    rebuild = true,
                    stalled = true,
                    reason = requestedRecovery.reason,
                    gapTriggered = false,
                    gapMs = decision.gapMs,
                    consecutive = stall.consecutive,
                    capTripped = decision.capTripped,
                )
            }
        }
    }

    /** After a charged stall rebuild, re-anchor the gap so rebuild time is not the next frame's stall. */
    fun chargedRebuild(nowNs: Long) {
        stall.onRebuilt(nowNs)
    }
}
