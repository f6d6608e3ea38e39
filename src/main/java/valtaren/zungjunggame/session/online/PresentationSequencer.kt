package valtaren.zungjunggame.session.online

import valtaren.zungjunggame.audio.ClaimSoundKind
import valtaren.zungjunggame.audio.ClaimStake
import valtaren.zungjunggame.audio.SoundCue
import valtaren.zungjunggame.audio.SoundCues
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.net.SeatSnapshotWire
import valtaren.zungjunggame.session.board.AnimationIdleGate
import valtaren.zungjunggame.session.hosts.ActionableDecision
import valtaren.zungjunggame.session.table.DiscardOrigin
import valtaren.zungjunggame.session.table.TableViewState

import kotlin.collections.ArrayDeque

/**
 * Presentation pacer for online: stages opponent actions one at a time so the UI can animate them (tile
 * slides, claim sounds) instead of teleporting to the latest authoritative snapshot.
 *
 * The sequencer holds a **displayed [TableViewState]** that lags the live authoritative state. Each received
 * snapshot is diffed against the previous one into presentation steps. [tryStep] releases one step only when
 * the board reports idle, so a step's animation can finish before the next fires. When the queue drains, the
 * latest latched prompt surfaces so opponent tiles settle before the Discard/Claim panel opens.
 *
 * A backlog ([MAX_QUEUED_STEPS]) fast-forwards to the latest authoritative view, and a new hand jumps
 * straight to its snapshot.
 *
 * Pure (no Compose, no I/O) — all animation timing stays in the board; this class just decides which view
 * to present next. Not thread-safe: call from a single (main) dispatcher.
 */
class PresentationSequencer(private val maxQueuedSteps: Int = MAX_QUEUED_STEPS) {

    /** The view to present. Null until the first snapshot arrives. */
    var displayedViewState: TableViewState? = null
        private set

    /**
     * The catch-up decision currently being presented (after [displayedViewState]), or null. Published only
     * once every pending opponent step has landed, so the Discard/Claim panel and its button sounds cannot
     * race ahead of discard/claim animations.
     */
    var displayedDecision: ActionableDecision? = null
        private set

    /** Latest decision from the server, withheld until [displayedViewState] catches up (no early buttons). */
    private var pendingDecisionPrompt: ActionableDecision? = null

    /** Claim-panel sound waiting for [latchPendingClaimPrompt]; played once the view has caught up. */
    private var pendingClaimPrompt: SoundCue? = null

    /** Provenance of the latest discard applied by [tryStep]. */
    var pendingDiscardOrigin: DiscardOrigin? = null
        private set

    /** Hand number of the last submitted frame or initial snapshot. */
    private var previousHandNumber: Int? = null

    /** Raw wire snapshot used as the diff base for the next received snapshot. */
    private var previousReceivedSnapshot: SeatSnapshotWire? = null

    private val queue = ArrayDeque<PresentationStep>()
    private val idleGate = AnimationIdleGate()

    /** Sound cues for every step [tryStep] applied, left for the board to drain and enqueue. Latched
     *  catch-up prompt cues ([latchPendingPrompt]) also append here. */
    private val pendingSoundCues = ArrayDeque<SoundCue>()

    /** Drains and returns the cues for steps applied since the last call (empty when none). */
    fun consumePendingSoundCues(): List<SoundCue> {
        // Returning emptyList avoids copying when nothing is pending. Otherwise a snapshot is
        // taken before clearing, so the caller gets cues that later appends cannot change.
        if (pendingSoundCues.isEmpty()) return emptyList()
        val drained = pendingSoundCues.toList()
        pendingSoundCues.clear()
        return drained
    }

    /** Drains the provenance of the latest discard applied by [tryStep]. */
    fun consumePendingDiscardOrigin(): DiscardOrigin? =
        pendingDiscardOrigin.also { pendingDiscardOrigin = null }

    val queueSize: Int get() = queue.size

    /**
     * True when nothing is queued and the idle gate is not holding a post-step pause
     * ([AnimationIdleGate.pauseUntilNextIdle]).
     */
    val isCaughtUp: Boolean get() = queue.isEmpty() && !idleGate.pauseUntilNextIdle

    /**
     * This resets everything, including the diff base and hand number, so the next snapshot is
     * treated as the first one.
     */
    fun clear() {
        queue.clear()
        displayedViewState = null
        displayedDecision = null
        pendingDecisionPrompt = null
        pendingClaimPrompt = null
        pendingDiscardOrigin = null
        pendingSoundCues.clear()
        idleGate.reset()
        previousReceivedSnapshot = null
        previousHandNumber = null
    }

    /** Feeds a fresh authoritative snapshot in; computes/queues presentation steps, or initializes the view. */
    fun enqueueSnapshot(snapshot: SeatSnapshotWire, isWaitingForOthers: Boolean = false) {
        val prev = previousReceivedSnapshot
        val newHand = prev != null && prev.handNumber != snapshot.handNumber
        val diffBase = prev
        // The view is reset when nothing is displayed yet, there is no diff base, or the hand
        // number changed. In all three cases the queue and idle gate are reset, so no stale steps
        // from the prior hand can play.
        if (displayedViewState == null || diffBase == null || newHand) {
            // First snapshot or a new hand: jump straight to it — no animation backlog to replay.
            queue.clear(); idleGate.reset()
            displayedViewState = snapshot.toTableViewState(
                decision = null,
                isWaitingForOthers = isWaitingForOthers,
            )
            previousReceivedSnapshot = snapshot
            previousHandNumber = snapshot.handNumber
            // Suppress claim cues from the prior view.
            pendingClaimPrompt = null
            // The shuffle cue plays only on a hand change, never on the very first snapshot.
            if (newHand) pendingSoundCues.add(SoundCue.QuickShuffle)
            return
        }

        // Once the backlog reaches the ceiling (default 30 steps), the snapshot is not diffed. The
        // view snaps to it, and pending claim cues and discard origin are dropped.
        if (queue.size >= maxQueuedSteps) {
            fastForward(authoritativeSnapshot = snapshot, isWaitingForOthers = isWaitingForOthers)
            return
        }

        // The diff base advances only after the frame is submitted. The next snapshot is diffed
        // against this one, not against the displayed view.
        submit(snapshot.toPresentationFrame(diffBase))
        previousReceivedSnapshot = snapshot
    }

    /**
     * Queue a [frame]. Tile steps become [PresentationStep]; toggle-only frames still advance
     * [previousHandNumber]. A frame from a different hand drops the queue and shows its view directly.
     */
    fun submit(frame: PresentationFrame) {
        val handNumberBefore = previousHandNumber
        previousHandNumber = frame.handNumber
        // The first frame (null hand number) never counts as a hand change. A later mismatch
        // discards the backlog from the old hand before any new steps are queued.
        if (handNumberBefore != null && handNumberBefore != frame.handNumber) {
            queue.clear()
            idleGate.reset()
            displayedViewState = frame.viewState
            pendingClaimPrompt = null
        }
        // Frames with no transitions return after the hand-number update and queue no steps. If
        // the hand changed, the view was already swapped above.
        if (frame.transitions.isEmpty()) return

        // Every step from one frame shares the frame's final view, so the board shows the end
        // state as each transition lands. The waiting flag is cleared because it is set only when
        // a prompt is latched or cleared.
        val targetState = frame.viewState.copy(isWaitingForOthers = false)
        for (transition in frame.transitions) {
            queue.add(PresentationStep(transition = transition, targetState = targetState))
        }
    }

    /** Stashes a Claim-panel sound; it plays once the view has caught up ([latchPendingClaimPrompt]). */
    fun cueClaimPrompt(isClaimPanel: Boolean, offersHu: Boolean) {
        pendingClaimPrompt = SoundCues.claimPrompt(isClaimPanel, offersHu)
        // If the view is already caught up, the cue moves straight into the pending sound cues.
        // Otherwise it waits for tryStep to drain the queue.
        if (isCaughtUp) latchPendingClaimPrompt()
    }

    /** Holds a fresh decision prompt; it surfaces only once the visual queue is empty ([tryStep]). An opponent's
     *  ron offer therefore never races animations. */
    fun enqueuePrompt(decision: ActionableDecision) {
        pendingDecisionPrompt = decision
        // If nothing is queued and no pause is held, the prompt surfaces at once. Otherwise it
        // waits for tryStep to drain the queue.
        if (isCaughtUp) latchPendingPrompt()
    }

    /** Drops the current prompt and its panel flags; [isWaitingForOthers] is set on the displayed view. */
    fun clearPrompt(isWaitingForOthers: Boolean = false) {
        pendingDecisionPrompt = null
        pendingClaimPrompt = null
        displayedDecision = null
        displayedViewState = displayedViewState?.copy(
            isHumanDiscardTurn = false,
            isHumanClaimTurn = false,
            isHumanActOnHandPanel = false,
            isWaitingForOthers = isWaitingForOthers,
        )
    }

    /**
     * Applies the next presentation step when the idle gate allows it for [boardIdle]. Returns true only when a
     * step was consumed. Once the queue is drained, the withheld decision prompt and claim cue are latched.
     */
    fun tryStep(boardIdle: Boolean): Boolean {
        // When the gate refuses, prompts may still latch if the board is idle and nothing is
        // queued. This keeps a post-step pause from holding back a prompt that has no animation
        // left to wait for.
        if (!idleGate.allow(boardIdle)) {
            // Latch only when the board is truly idle and the visual queue is empty.
            if (boardIdle && queue.isEmpty()) {
                latchPendingPrompt()
                latchPendingClaimPrompt()
            }
            return false
        }
        // The gate allowed a step but none is queued. This is the normal drained state, where
        // withheld prompts surface.
        if (queue.isEmpty()) {
            // Nothing left to show: surface any withheld prompt.
            latchPendingPrompt()
            latchPendingClaimPrompt()
            return false
        }
        val step = queue.removeFirst()
        applyStep(step)
        // Arming after every applied step makes the next tryStep wait for the board to report idle
        // again. Without it, consecutive steps would fire before their animations finish.
        idleGate.armAfterApply()
        return true
    }

    /**
     * Drops all queued steps, snaps the view to [authoritativeSnapshot] when given, and presents the pending
     * decision.
     */
    fun fastForward(
        authoritativeSnapshot: SeatSnapshotWire? = null,
        isWaitingForOthers: Boolean = false,
    ) {
        queue.clear()
        pendingClaimPrompt = null
        pendingDiscardOrigin = null
        idleGate.reset()
        if (authoritativeSnapshot != null) {
            // A fast-forwarded view carries the pending decision directly instead of latching it
            // through the queue.
            displayedViewState = authoritativeSnapshot.toTableViewState(
                decision = pendingDecisionPrompt,
                isWaitingForOthers = isWaitingForOthers,
            )
            previousReceivedSnapshot = authoritativeSnapshot
        }
        val latched = pendingDecisionPrompt
        val previous = displayedDecision
        displayedDecision = latched
        if (authoritativeSnapshot == null && latched != null) showDecisionPanel(latched)
        // The prompt sound is cued only when the decision differs from the one already shown, so
        // repeated fast-forwards stay silent.
        if (latched != null && latched != previous) cueDecisionPrompt(latched)
    }

    /**
     * Surfaces the withheld decision prompt (callers gate on the queue being drained): attaches its choices and
     * panel flags to the displayed view and cues the matching prompt sound.
     */
    private fun latchPendingPrompt() {
        val pending = pendingDecisionPrompt ?: return
        // Re-latching the same decision would replay its prompt sound on every idle tick, so an
        // unchanged decision returns early.
        if (displayedDecision == pending) return
        displayedDecision = pending
        showDecisionPanel(pending)
        cueDecisionPrompt(pending)
    }

    /** Attaches [decision]'s choices and panel flags to the displayed view. */
    private fun showDecisionPanel(decision: ActionableDecision) {
        displayedViewState = displayedViewState?.copy(
            myChoices = decision.choices,
            isHumanDiscardTurn = decision.isDiscard,
            isHumanClaimTurn = decision.isClaim,
            isHumanActOnHandPanel = decision.isActOnHandPanel,
            isWaitingForOthers = false,
        )
    }

    /** Moves a withheld Claim-panel cue into the pending sound cues. */
    private fun latchPendingClaimPrompt() {
        val cue = pendingClaimPrompt ?: return
        // The cue is cleared before it is appended, so each stashed claim cue plays at most once.
        pendingClaimPrompt = null
        pendingSoundCues.add(cue)
    }

    // The prompt sound depends on whether the decision offers a Hu.
    private fun cueDecisionPrompt(decision: ActionableDecision) {
        cueClaimPrompt(
            isClaimPanel = decision.isClaim,
            offersHu = decision.choices.any { it.kind == ChoiceKind.Hu },
        )
    }

    private fun applyStep(step: PresentationStep) {
        displayedViewState = step.targetState
        val transition = step.transition
        if (transition is PresentationTransition.Discard) {
            // A drawn-tile discard needs no slot. A hand discard without a slot index leaves the
            // origin null.
            pendingDiscardOrigin = if (transition.isDrawn) {
                DiscardOrigin.drawn(transition.seat)
            } else {
                // When slotIndex is null, pendingDiscardOrigin becomes null, overwriting any
                // earlier origin.
                transition.slotIndex?.let { DiscardOrigin.hand(transition.seat, it) }
            }
        }
        soundCueFor(transition, step.targetState)?.let(pendingSoundCues::add)
    }

    private fun soundCueFor(transition: PresentationTransition, state: TableViewState): SoundCue? {
        val mySeat = state.mySeat
        return when (transition) {
            is PresentationTransition.Draw -> SoundCues.draw(transition.seat, mySeat)
            is PresentationTransition.Discard -> SoundCues.discard(transition.seat, mySeat)
            is PresentationTransition.Claim -> SoundCues.claim(
                kind = transition.kind.toClaimSoundKind(),
                claimantSeat = transition.seat,
                sourceSeat = transition.sourceSeat,
                mySeat = mySeat,
                stake = SoundCues.stakeOf(transition.seat, transition.bidders, mySeat),
            )
            is PresentationTransition.DeclareKong -> SoundCues.claim(
                kind = ClaimSoundKind.Kong,
                claimantSeat = transition.seat,
                sourceSeat = -1,
                mySeat = mySeat,
                stake = ClaimStake.None,
            )
            is PresentationTransition.ReactionHu -> SoundCue.Sting(
                SoundCues.stakeOf(transition.winnerSeat, transition.bidders, mySeat),
            )
            is PresentationTransition.HandEnd ->
                transition.winnerSeat?.takeIf { state.handScore > 0 }?.let {
                    SoundCues.win(
                        handScore = state.handScore,
                        winnerSeat = it,
                        winSource = transition.winSource ?: -1,
                        mySeat = mySeat,
                    )
                } ?: SoundCue.ExhaustiveDraw
            is PresentationTransition.SnapshotSync -> null
        }
    }

    /**
     * Matching is case-insensitive. Any unrecognized claim kind, including an empty string, sounds
     * as Pung.
     */
    private fun String.toClaimSoundKind() = when (lowercase()) {
        "chow" -> ClaimSoundKind.Chow
        "kong" -> ClaimSoundKind.Kong
        else -> ClaimSoundKind.Pung
    }

    companion object {
        /** Backlog ceiling. Past this the queue is dropped and the view snaps forward. */
        const val MAX_QUEUED_STEPS = 30
    }
}
