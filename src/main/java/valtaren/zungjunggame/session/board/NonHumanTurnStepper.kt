package valtaren.zungjunggame.session.board

import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.ReactionContext

/**
 * Steps every NON-human-interactive turn one beat per frame tick, with a
 * thinking dwell before each choice applies and the tile-animation gate
 * between ticks. Two turn shapes:
 *
 * - **ActOnHand** — ONE applied Choice per allowed tick, after [BotTiming.thinkMs].
 * - **ReactToDiscard** — every due non-human reaction bid is applied in the
 *   same tick, so a reaction pass lands as a single animation gate.
 *   Human bids come in through the real pipeline.
 *
 * The SELECTION itself is [picker]'s (see [NonHumanPicker]); the clock, the
 * per-apply idle arm, and the reaction window are this class's.
 */
class NonHumanTurnStepper(
    /** True when the current turn is the human's to play. */
    private val isHumanInteractiveTurn: (GameState) -> Boolean,
    /** True while a tile slide is animating — apply idle-relative to it. */
    private val isAnimating: () -> Boolean,
    /** Reassignable picker for the non-human seats. */
    var picker: NonHumanPicker,
    private val timing: BotTiming,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /** Human seats at the table — they get no reaction timer. */
    private val isHumanSeat: (Int) -> Boolean = { false },
) {
    /**
     * "The last applied beat has fully landed" — re-armed from HERE on every
     * non-human apply, so the next ActOnHand can't act the instant after the
     * landing just painted.
     */
    private val idleGate = AnimationIdleGate()

    /** Held-frame latch — see [AnimationIdleGate.pauseUntilNextIdle]. */
    var pauseUntilNextIdle: Boolean
        get() = idleGate.pauseUntilNextIdle
        set(value) { idleGate.pauseUntilNextIdle = value }

    /** True when a non-human seat has work waiting on the live game. */
    fun needsFrame(state: GameState?, active: Boolean): Boolean =
        hasNonHumanWork(state, active)

    private fun hasNonHumanWork(state: GameState?, active: Boolean): Boolean =
        state != null && active && !state.isTerminal && !isHumanInteractiveTurn(state)

    /**
     * One tick of work (if any). @return true when a choice was applied.
     */
    fun tryStep(state: GameState?, active: Boolean): Boolean {
        // When there is no game, the stepper is inactive, or the hand is over, all clocks are
        // dropped. This way a later game never inherits stale due times.
        if (state == null || !active || state.isTerminal) {
            clearTiming()
            return false
        }
        // A window that has been left is forgotten here, before the idle gate. That makes sure the
        // next discard's window stamps fresh timers.
        if (state.decisionType != DecisionType.ReactToDiscard) clearReactionWindow()
        // Wait for the board to settle after the last applied beat.
        if (!idleGate.allow(!isAnimating())) return false
        return when (state.decisionType) {
            DecisionType.ReactToDiscard -> {
                // The window is noted even on the human's turn, so AI seats get release times as
                // soon as the window opens.
                noteReactionWindow(state)
                if (isHumanInteractiveTurn(state)) false else stepReactions(state)
            }
            DecisionType.ActOnHand ->
                if (isHumanInteractiveTurn(state)) {
                    // The human is acting, so the AI's thinking clock is dropped. The next AI turn
                    // then starts a full dwell.
                    clearDecision()
                    false
                } else stepActOnHand(state)
        }
    }

    /** ONE select-apply per allowed tick — the per-branch dwell beat. */
    private fun stepActOnHand(state: GameState): Boolean {
        if (!decisionElapsed(state)) return false // the thinking dwell
        val applied = picker.applyOne(state)
        if (applied) finishApplied() else clearDecision()
        return applied
    }

    /**
     * Apply non-human reaction bids in turn order while the window stays open:
     * each bid applies once its seat is due, or at once while a human seat
     * still owes a real bid. Stops at the human's own turn, after 16 bids, or
     * when the picker applies nothing.
     */
    private fun stepReactions(state: GameState): Boolean {
        var applied = false
        var guard = 0
        // The loop stops if the hand ends, if the window closes because all bids are in, or after
        // 16 passes. That cap bounds the loop even if the picker keeps reporting success.
        while (!state.isTerminal &&
            state.decisionType == DecisionType.ReactToDiscard &&
            guard++ < 16
        ) {
            if (isHumanInteractiveTurn(state)) break // the human's ledger press lands next
            // While a human still owes a real bid, AI seats apply right away instead of waiting.
            // Otherwise each AI seat waits for its own due time.
            if (!humanStillToBid(state) && !reactionDue(state)) break // wait for this seat's release time
            if (!picker.applyOne(state)) break
            applied = true
        }
        val closed = state.decisionType != DecisionType.ReactToDiscard
        if (closed) clearReactionWindow()
        // The idle gate is armed only when the batch ends the window or hands over to the human. A
        // loop that paused on a timer re-enters on later ticks without the animation gate.
        if (applied && (closed || isHumanInteractiveTurn(state))) idleGate.armAfterApply()
        return applied
    }

    /** True once the current seat's reaction may be applied. */
    private fun reactionDue(state: GameState): Boolean {
        // When no context could be built, there is no schedule, so the seat releases at once.
        val window = reactionWindow ?: return true // no window recorded: release at once
        val due = window.dueAtMs[state.currentPlayer]
        return due == UNTIMED || nowMs() >= due
    }

    /**
     * Record the window (once) and assign every timed AI seat its OWN release
     * time. When no seat has a real reaction, every AI seat waits out the
     * table dwell; otherwise seats with a real option release after a think
     * time and the rest at once. The discarder and human seats stay [UNTIMED].
     */
    private fun noteReactionWindow(state: GameState) {
        val ctx = ReactionContext.fromState(state) ?: return
        // The context is compared by value. The same discard seen on later ticks keeps its timers
        // instead of re-rolling them.
        if (reactionWindow?.context == ctx) return // same window — keep its timers
        clearDecision()
        // Per-seat "has a real claim/hu option on this discard" flags.
        val publicHeld = BooleanArray(4) { seat ->
            seat != ctx.sourceSeat && hasRealReaction(state, ctx, seat)
        }
        // Despite its name, this is true when any non-discarder seat, human or AI, has a real
        // claim or hu option.
        val anyHumanReacting = publicHeld.any { it }
        val now = nowMs()
        // The value 0L is never used when someone can react, because that branch never reads
        // dwellUntil.
        val dwellUntil = if (anyHumanReacting) 0L else now + tableDwellMs()
        val due = LongArray(4) {
            when {
                it == ctx.sourceSeat || isHumanSeat(it) -> UNTIMED
                // Every AI seat shares one due time, so the whole table pauses together.
                !anyHumanReacting -> dwellUntil          // nobody can react — whole table dwells
                publicHeld[it] -> now + timing.thinkMs() // seat with a real option thinks first
                else -> now                              // nothing to decide — releases at once
            }
        }
        reactionWindow = ReactionWindow(ctx, due)
    }

    /** The window's table dwell: the MAX of three draws. */
    private fun tableDwellMs(): Long {
        // Taking the maximum of three draws skews the dwell toward longer values. For example,
        // draws of 300, 800 and 500 give 800.
        var dwell = timing.dwellMs()
        repeat(2) {
            val draw = timing.dwellMs()
            if (dwell < draw) dwell = draw
        }
        return dwell
    }

    /** True when [seat] has a real (claim/hu) option in [ctx]. */
    private fun hasRealReaction(state: GameState, ctx: ReactionContext, seat: Int): Boolean {
        state.enumerateReactions(ctx, seat, choicesBuf)
        return !state.isTrivialPassOnlyReaction(choicesBuf)
    }

    // One buffer is reused by every enumerateReactions call, so results are only valid until the
    // next call.
    private val choicesBuf = ChoiceList()

    /**
     * True when the first human seat (in turn order after the discarder) that
     * hasn't bid yet holds a real claim option on the live window.
     */
    private fun humanStillToBid(state: GameState): Boolean {
        if (state.decisionType != DecisionType.ReactToDiscard) return false
        val ctx = ReactionContext.fromState(state) ?: return false
        for (step in 1 until 4) {
            val seat = (state.lastDiscarder + step) % 4
            // A seat that has already bid is skipped. Only the first human seat still to bid is
            // checked, and the loop returns after it.
            if (state.hasPendingReaction[seat]) continue
            if (!isHumanSeat(seat)) continue // AI seats release on their own clock
            state.enumerateReactions(ctx, seat, choicesBuf)
            return !state.isTrivialPassOnlyReaction(choicesBuf)
        }
        return false
    }

    /**
     * ActOnHand thinking clock, keyed by (turn, live wall): a replacement draw
     * after a kong stamps a fresh key, so it dwells too.
     */
    private var decisionFor: DecisionKey? = null
    private var decisionDueAtMs: Long = 0

    /** The open reaction window + each AI seat's release time. */
    private var reactionWindow: ReactionWindow? = null

    /** @return true once the current [DecisionKey]'s dwell has elapsed — re-stamping on a new key. */
    private fun decisionElapsed(state: GameState): Boolean {
        // The wall size is part of the key. After a kong, the same player draws a replacement
        // tile, which shrinks the wall and starts a new dwell.
        val key = DecisionKey(state.currentPlayer, state.liveWallSize)
        if (key != decisionFor) {
            decisionFor = key
            decisionDueAtMs = nowMs() + timing.thinkMs()
        }
        return nowMs() >= decisionDueAtMs
    }

    /** A non-human apply landed: latch idle-relative, clear the consumed dwell. */
    private fun finishApplied() {
        clearDecision()
        idleGate.armAfterApply()
    }

    private fun clearDecision() {
        decisionFor = null
        decisionDueAtMs = 0
    }

    private fun clearReactionWindow() {
        reactionWindow = null
    }

    private fun clearTiming() {
        clearDecision()
        clearReactionWindow()
    }

    private data class DecisionKey(val player: Int, val wall: Int)

    /**
     * The reaction window's dwell schedule.
     * @param dueAtMs a seat's release time, or [UNTIMED] for the discarder and
     *     human seats.
     */
    private class ReactionWindow(val context: ReactionContext, val dueAtMs: LongArray)

    companion object {
        /** A [ReactionWindow.dueAtMs] sentinel: "no timer". */
        private const val UNTIMED = Long.MIN_VALUE
    }
}
