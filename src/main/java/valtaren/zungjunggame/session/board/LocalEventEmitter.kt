package valtaren.zungjunggame.session.board

import valtaren.zungjunggame.audio.SoundCue
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.ReactionResolution
import valtaren.zungjunggame.engine.reactionBidRank
import valtaren.zungjunggame.engine.resolveReactions
import valtaren.zungjunggame.session.online.ClaimBidder
import valtaren.zungjunggame.session.online.PresentationFrame
import valtaren.zungjunggame.session.online.PresentationSequencer
import valtaren.zungjunggame.session.online.PresentationTransition
import valtaren.zungjunggame.session.table.TableViewState

/**
 * Emits structured presentation events for LOCAL play — the same
 * [PresentationTransition]s a remote watcher gets, but built directly from
 * the engine's [Choice] and a pre-apply snapshot of seats and kinds.
 *
 * Engine reaction order decides who wins, so one reaction window that
 * resolves to one winner produces one Claim/Hu outcome frame.
 */
class LocalEventEmitter(
    private val sequencer: PresentationSequencer,
    private val mySeat: () -> Int,
    private val handNumber: () -> Int,
) {

    companion object {
        /** An emitter with its own default sequencer, for headless contexts. */
        fun headless(): LocalEventEmitter =
            LocalEventEmitter(PresentationSequencer(), mySeat = { 0 }, handNumber = { 1 })
    }

    /** Snapshot-by-value of the pre-apply state the outcome classifier needs. */
    class PreApply(
        val actorSeat: Int,
        val sourceSeat: Int,
        val isWindowOpen: Boolean,
        val actorHadDrawnTile: Boolean,
        val submitted: Map<Int, Choice>,
    )

    /** Capture the pre-apply facts [emit] will need. */
    fun capture(state: GameState): PreApply {
        val windowOpen = state.decisionType == DecisionType.ReactToDiscard
        val submitted = HashMap<Int, Choice>(4)
        if (windowOpen) {
            // Only seats that have already submitted a reaction are recorded. The seat being
            // applied now is added later by windowOutcome, so it must not be counted twice.
            for (seat in 0..3) if (state.hasPendingReaction[seat]) submitted[seat] = state.pendingReactions[seat]
        }
        return PreApply(
            actorSeat = state.currentPlayer,
            sourceSeat = state.lastDiscarder,
            isWindowOpen = windowOpen,
            actorHadDrawnTile = (state.lastDrawnPlayer == state.currentPlayer && state.lastDrawnTile >= 0),
            submitted = submitted,
        )
    }

    /** Build and submit the structured frame for the applied [choice]. */
    fun emit(before: PreApply, choice: Choice, state: GameState) {
        // Structured events (from the applied Choice + pre-apply snapshot).
        val events = if (before.isWindowOpen) windowOutcome(before, choice, state)
                     else handOutcome(before, choice)
        if (events.isNotEmpty()) {
            // Build the table-state snapshot only when an event will show it.
            // A frame with no events is never enqueued.
            sequencer.submit(
                PresentationFrame(TableViewState.fromGameState(state, mySeat()), handNumber(), events),
            )
        }
        // Cue the claim prompt if this apply opened a reaction for our seat.
        cueClaimPromptIfOpened(before, state)
    }

    /** Present the eldest pending frame if the table is idle. @return progress. */
    fun tryPresent(boardIdle: Boolean): Boolean = sequencer.tryStep(boardIdle)

    /** True while the sequencer has not caught up with the submitted frames. */
    fun needsPresentFrame(): Boolean = !sequencer.isCaughtUp

    /**
     * Sound cues pending in the sequencer
     * ([PresentationSequencer.consumePendingSoundCues]).
     */
    fun consumePendingSoundCues(): List<SoundCue> =
        sequencer.consumePendingSoundCues()

    // ── Outcome classification (decision logic, from engine types) ──────────

    /**
     * When the reaction window resolves on THIS apply to a Claim/Hu, join the
     * other bidders' submitted choices into the frame.
     */
    private fun windowOutcome(before: PreApply, choice: Choice, after: GameState): List<PresentationTransition> {
        // Three of four seats react, because the discarder never bids. For example, with two bids
        // already recorded, this apply makes three, and the window resolves.
        val alreadyBid = before.submitted.size + 1 // +1 for the actor just applied
        // Fewer than three bids means the window is still open and nothing has resolved yet, so no
        // frame is produced.
        if (alreadyBid < 3) return emptyList() // window still open — nothing resolves
        // The map is copied so that the snapshot's map is not changed when the actor's choice is
        // added.
        val all = HashMap<Int, Choice>(before.submitted)
        all[before.actorSeat] = choice
        return when (val r = resolveReactions(before.sourceSeat, all)) {
            // If everyone passes, the hand either ends because the state is terminal or moves on
            // with a draw by the next player.
            ReactionResolution.AllPass ->
                if (after.isTerminal) listOf(PresentationTransition.HandEnd())
                else listOf(PresentationTransition.Draw(after.currentPlayer))
            is ReactionResolution.Winning -> {
                // Bidders include only seats with a real bid rank (> 0), and that includes the
                // winner, so a plain pass never appears in the list.
                val bidders = bidders(all)
                // A winning Hu ends the hand, so two transitions are emitted: the reaction itself
                // and the HandEnd, which names both the winner and the discarder.
                if (r.choice.kind == ChoiceKind.Hu)
                    listOf(
                        PresentationTransition.ReactionHu(r.seat, before.sourceSeat, bidders),
                        PresentationTransition.HandEnd(r.seat, before.sourceSeat),
                    )
                else listOf(PresentationTransition.Claim(r.seat, before.sourceSeat, r.choice.kind.name, bidders))
            }
        }
    }

    /** The open hand-phase actions the log prose names. */
    private fun handOutcome(before: PreApply, choice: Choice): List<PresentationTransition> = when (choice.kind) {
        ChoiceKind.Discard ->
            listOf(PresentationTransition.Discard(before.actorSeat, isDrawn = before.actorHadDrawnTile))
        ChoiceKind.ConcealedKong, ChoiceKind.PromoteKong ->
            listOf(PresentationTransition.DeclareKong(before.actorSeat))
        // Hu outside a reaction window is a self-drawn win, so only the actor's seat is named.
        ChoiceKind.Hu -> listOf(PresentationTransition.HandEnd(before.actorSeat)) // 自摸
        else -> emptyList()
    }

    /** Seats that bid a real reaction, in seat order. */
    private fun bidders(submitted: Map<Int, Choice>): List<ClaimBidder> =
        submitted.entries.filter { reactionBidRank(it.value.kind) > 0 }
            .sortedBy { it.key }
            .map { (s, c) -> ClaimBidder(s, c.kind.name) }

    /**
     * Cue the claim prompt the instant a reaction decision falls to the
     * human's seat — unless this apply was that seat's own bid in an
     * already-open window.
     */
    private fun cueClaimPromptIfOpened(before: PreApply, after: GameState) {
        val seat = mySeat()
        if (after.decisionType != DecisionType.ReactToDiscard) return
        if (after.currentPlayer != seat) return
        // If this apply was our own bid in a window that was already open, the prompt was already
        // shown when the window opened. Cueing it again would repeat it.
        if (before.isWindowOpen && before.actorSeat == seat) return
        val choices = after.enumerateChoices()
        // A pass-only reaction still cues the prompt, but the flag tells the sequencer there is
        // nothing to claim.
        val hasPassableReaction = !after.isTrivialPassOnlyReaction(choices)
        val canClaimHu = choices.asList().any { it.kind == ChoiceKind.Hu }
        sequencer.cueClaimPrompt(hasPassableReaction, canClaimHu)
    }
}
