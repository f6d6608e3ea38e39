package valtaren.zungjunggame.session.online

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engines.SeatObservation
import valtaren.zungjunggame.net.ChoiceWire
import valtaren.zungjunggame.net.ClaimBidderWire
import valtaren.zungjunggame.net.PresentationEventWire
import valtaren.zungjunggame.net.SeatSnapshotWire
import valtaren.zungjunggame.net.ServerMessageWire
import valtaren.zungjunggame.session.hosts.ActionableDecision
import valtaren.zungjunggame.session.table.MeldGroup
import valtaren.zungjunggame.session.table.MeldTile
import valtaren.zungjunggame.session.table.SeatView
import valtaren.zungjunggame.session.table.TableViewState
import valtaren.zungjunggame.session.table.toPlayerState

/**
 * Maps standalone network wire types → engine / session shared types.
 *
 * All functions are pure.
 */

// ─── ChoiceWire ↔ Choice ─────────────────────────────────────────────────────

/**
 * Convert wire [ChoiceWire] to engine [Choice].
 *
 * Unknown [ChoiceWire.kind] values fall back to [ChoiceKind.Pass] (safe no-op).
 */
fun ChoiceWire.toEngineChoice(): Choice {
    // Unmatched kinds, including other casings, map to Pass.
    val kind = when (this.kind) {
        "Hu" -> ChoiceKind.Hu
        "Chow" -> ChoiceKind.Chow
        "Pung" -> ChoiceKind.Pung
        "Kong" -> ChoiceKind.Kong
        "ConcealedKong" -> ChoiceKind.ConcealedKong
        "PromoteKong" -> ChoiceKind.PromoteKong
        "Keep" -> ChoiceKind.Keep
        "Pass" -> ChoiceKind.Pass
        "Discard" -> ChoiceKind.Discard
        else -> ChoiceKind.Pass
    }
    // The payload passes through unchanged whatever kind was resolved.
    return Choice(kind, this.payload)
}

/**
 * Convert engine [Choice] to wire [ChoiceWire].
 */
fun Choice.toWire(): ChoiceWire = ChoiceWire(kind = kind.name, payload = payload)

// ─── ServerMessageWire.DecisionPrompt → ActionableDecision ───────────────────

/**
 * Convert [ServerMessageWire.DecisionPrompt] to [ActionableDecision].
 *
 * isDiscard is set when [decisionType] is "ActOnHand" and the wire choices
 * contain a Discard kind. isClaim is set when [decisionType] is "ReactToDiscard".
 * isActOnHandPanel is set when [decisionType] is "ActOnHand" and the choices
 * contain any of: Hu / ConcealedKong / PromoteKong / Keep (the action-panel set).
 * The snake_case spellings of both decision types are accepted too.
 *
 * The [ChoiceWire] list is converted back to an engine [ChoiceList].
 */
fun ServerMessageWire.DecisionPrompt.toActionableDecision(): ActionableDecision {
    val engineChoices = ChoiceList()
    // Order of the wire choices is kept in the engine list.
    choices.forEach { engineChoices.pushBack(it.toEngineChoice()) }
    val isActOnHand = decisionType == "ActOnHand" || decisionType == "act_on_hand"
    val isClaim = decisionType == "ReactToDiscard" || decisionType == "react_to_discard"
    // Kinds are matched on the raw wire strings, before the fallback to Pass is applied.
    val hasAocwChoice = isActOnHand && choices.any { it.kind == "Discard" }
    val isActOnHandPanel = if (isActOnHand) {
        // Any one action-panel kind is enough. A prompt can set both isDiscard and
        // isActOnHandPanel.
        choices.any { it.kind in listOf("Hu", "ConcealedKong", "PromoteKong", "Keep") }
    } else false
    return ActionableDecision(
        decisionId = decisionId.toString(),
        isDiscard = isActOnHand && hasAocwChoice,
        isClaim = isClaim,
        isActOnHandPanel = isActOnHandPanel,
        choices = engineChoices,
        deadlineMs = deadlineMs
    )
}

// ─── SeatSnapshotWire → TableViewState ────────────────────────────────────────

/**
 * Convert [SeatSnapshotWire] to [TableViewState].
 *
 * [ActionableDecision] is provided externally; the snapshot does not embed
 * decision internals.
 */
fun SeatSnapshotWire.toTableViewState(
    decision: ActionableDecision? = null,
    isWaitingForOthers: Boolean = false
): TableViewState {
    // An unknown or missing decision type is treated as ActOnHand.
    val decType = when (decisionType) {
        "ActOnHand", "act_on_hand" -> DecisionType.ActOnHand
        "ReactToDiscard", "react_to_discard" -> DecisionType.ReactToDiscard
        else -> DecisionType.ActOnHand
    }
    // While a discard is pending, the discarded tile may not have been appended to the
    // discarder's river yet; ensure it is at the end of that river for display.
    val discarderSeatId = lastDiscarder
    // Captured before the seat loop so that every seat compares against the same discarder and
    // tile.
    val lastTile = lastDiscarded
    val adjustedSeats = seats.map { seatWire ->
        val baseMelds = seatWire.melds.map { meldWire ->
            MeldGroup(
                tiles = meldWire.tiles.map { tw ->
                    MeldTile(tileType = tw.tileType, open = tw.open, rotated = tw.rotated)
                }
            )
        }
        // Only inject lastDiscarded when isPendingDiscard=true (mid-discard state).
        // Outside that state the river is taken as sent — re-injecting would make
        // stale "拍張" tiles reappear.
        val adjustedRiver = if (
            isPendingDiscard &&
            discarderSeatId != null && lastTile != null &&
            seatWire.seat == discarderSeatId
        ) {
            // The tile is appended only when it is not already the river's last entry, so a
            // snapshot that already holds the discard does not show it twice.
            if (seatWire.river.lastOrNull() != lastTile) seatWire.river + lastTile
            else seatWire.river
        } else {
            seatWire.river
        }
        SeatView(
            seat = seatWire.seat,
            name = seatWire.name,
            isBot = seatWire.isBot,
            concealedCount = seatWire.concealedCount,
            concealedTiles = seatWire.concealedTiles,
            drawnTile = seatWire.drawnTile,
            hasDrawnTile = seatWire.hasDrawnTile,
            melds = baseMelds,
            river = adjustedRiver,
            seatWindTile = seatWire.seatWindTile
        )
    }
    // With no decision the state carries an empty choice list rather than null.
    val choices = decision?.choices ?: ChoiceList()
    return TableViewState(
        mySeat = mySeat,
        eastSeat = eastSeat,
        liveWallSize = liveWallSize,
        currentPlayer = currentPlayer,
        decisionType = decType,
        lastDiscarder = lastDiscarder ?: -1,
        lastDiscarded = lastDiscarded ?: -1,
        isPendingDiscard = isPendingDiscard,
        isKongRobWindow = isKongRobWindow,
        handScore = handScore,
        winnerSeat = winnerSeat ?: -1,
        winSource = winSource ?: -1,
        isTerminal = isTerminal,
        scoreDeltas = scoreDeltas?.toIntArray(),
        seats = adjustedSeats,
        myChoices = choices,
        isHumanDiscardTurn = !isTerminal && decision?.isDiscard == true,
        isHumanClaimTurn = !isTerminal && decision?.isClaim == true,
        isHumanActOnHandPanel = !isTerminal && decision?.isActOnHandPanel == true,
        isWaitingForOthers = isWaitingForOthers
    )
}

/**
 * Map a [SeatSnapshotWire] (and optional prior snapshot) into a [PresentationFrame].
 *
 * When [SeatSnapshotWire.events] is non-empty, its events are mapped
 * 1-1 to [PresentationTransition]s in order.
 *
 * When `events` is empty, the [inferTransition] diff path against [prev] is used.
 *
 * When [events] is empty AND [prev] is null (initial sync):
 *   → `listOf(PresentationTransition.SnapshotSync(state))` — no animation replay.
 */
fun SeatSnapshotWire.toPresentationFrame(
    prev: SeatSnapshotWire?,
    decision: ActionableDecision? = null,
    isWaitingForOthers: Boolean = false
): PresentationFrame {
    // The state is built in every branch, so the frame always carries the full snapshot even when
    // transitions replay events.
    val state = toTableViewState(decision, isWaitingForOthers)
    val transitions: List<PresentationTransition> = when {
        // Server-sent events take priority over any diff; they are mapped one-to-one, in order,
        // and prev is then ignored.
        events.isNotEmpty() -> events.map { it.toTransition() }
        prev == null -> listOf(PresentationTransition.SnapshotSync(state))
        else -> listOf(inferTransition(prev, this))
    }
    return PresentationFrame(
        viewState = state,
        handNumber = handNumber,
        transitions = transitions
    )
}

// ─── PresentationEventWire ↔ PresentationTransition ──────────────────────────

private fun PresentationEventWire.toTransition(): PresentationTransition = when (this) {
    is PresentationEventWire.Draw -> PresentationTransition.Draw(seat)
    is PresentationEventWire.Discard -> PresentationTransition.Discard(seat, slotIndex, isDrawn)
    is PresentationEventWire.Claim -> PresentationTransition.Claim(
        seat = seat,
        sourceSeat = sourceSeat,
        kind = kind,
        bidders = bidders.map { it.toClaimBidder() }
    )
    is PresentationEventWire.ReactionHu -> PresentationTransition.ReactionHu(
        winnerSeat = seat,
        sourceSeat = sourceSeat,
        bidders = bidders.map { it.toClaimBidder() }
    )
    is PresentationEventWire.Kong -> PresentationTransition.DeclareKong(seat)
    is PresentationEventWire.HandEnd -> PresentationTransition.HandEnd(
        winnerSeat = winnerSeat,
        winSource = winSource
    )
}

private fun ClaimBidderWire.toClaimBidder(): ClaimBidder = ClaimBidder(
    seat = seat,
    kind = kind
)

// ─── Transition inference ──────────────────────────────────────────────────────

/**
 * Infer the presentation transition from the delta between [prev] and [curr].
 *
 * Priority order (first match wins):
 * 1. A tile was discarded this snapshot:
 *    - curr.isPendingDiscard is set AND curr.lastDiscarder / curr.lastDiscarded are set
 *    - Also accepted when any seat's river grew
 *    → Discard transition
 * 2. liveWallSize decreased (draw happened)
 *    → Draw transition for curr.currentPlayer
 * 3. SnapshotSync fallback (reconnect / world jump)
 *    = PresentationTransition.SnapshotSync(state)
 *
 * Only Discard / Draw / SnapshotSync are inferred.
 */
private fun inferTransition(
    prev: SeatSnapshotWire,
    curr: SeatSnapshotWire
): PresentationTransition {
    // 1. Discard check: a discard is pending with a known discarder and tile
    if (curr.isPendingDiscard && curr.lastDiscarder != null && curr.lastDiscarded != null) {
        // A pending discard with a known discarder and tile wins over river growth, so the
        // discarder comes from the server rather than from a river diff.
        val discarder = curr.lastDiscarder
        // isDrawn reflects whether the discarder held a drawn tile in the previous snapshot; a
        // discarder index with no seat in prev yields false.
        val discardedFromHand = prev.seats.getOrNull(discarder)?.hasDrawnTile == true
        return PresentationTransition.Discard(
            seat = discarder,
            slotIndex = null, // slot index not tracked in the snapshot
            isDrawn = discardedFromHand
        )
    }

    // Also accept: a river grew
    for (s in curr.seats.indices) {
        // A seat missing from either snapshot counts as an empty river, so a seat that newly
        // appears with tiles reads as river growth. The first seat whose river grew wins.
        val prevRiver = prev.seats.getOrNull(s)?.river ?: emptyList()
        val currRiver = curr.seats.getOrNull(s)?.river ?: emptyList()
        if (currRiver.size > prevRiver.size) {
            val discardedFromHand = prev.seats.getOrNull(s)?.hasDrawnTile == true
            return PresentationTransition.Discard(
                seat = s,
                slotIndex = null,
                isDrawn = discardedFromHand
            )
        }
    }

    // 2. Draw check: wallSize decreased
    if (curr.liveWallSize < prev.liveWallSize) {
        // The draw is credited to curr.currentPlayer, not to a seat whose hand changed. Any drop
        // in liveWallSize counts, even one larger than a single tile.
        return PresentationTransition.Draw(seat = curr.currentPlayer)
    }

    // 3. Fallback: SnapshotSync
    return PresentationTransition.SnapshotSync(snapshot = curr.toTableViewState())
}

/**
 * Reconstructs a [SeatObservation] for the own seat from a [TableViewState].
 *
 * Returns null when the own seat is missing or its [PlayerState] cannot be built.
 * The remaining-tile pool starts at 4 per tile type (0..33) and has every visible
 * tile subtracted.
 */
internal fun TableViewState.toSeatObservation(): valtaren.zungjunggame.engines.SeatObservation? {
    // Null when mySeat matches no seat or the player state cannot be built; no partial observation
    // is returned.
    val ownSeat = seats.firstOrNull { it.seat == mySeat } ?: return null
    val myPlayerState = ownSeat.toPlayerState() ?: return null

    // Remaining pool: start at 4, subtract concealed / melds / river / lastDiscarded
    val remaining = IntArray(34) { 4 }

    // Subtract my own concealed tiles
    for (t in 0..33) {
        // Each count is clamped at 0, so overlapping or inconsistent inputs can never drive a pool
        // entry negative.
        remaining[t] = maxOf(0, remaining[t] - myPlayerState.concealed[t])
    }

    // Subtract all meld tiles
    for (s in seats) {
        for (meld in s.melds) {
            for (mt in meld.tiles) {
                val t = mt.tileType
                // Tile types outside 0..33 are ignored rather than indexing past the 34-entry
                // array.
                if (t in 0..33) remaining[t] = maxOf(0, remaining[t] - 1)
            }
        }
    }

    // Subtract all river tiles
    for (s in seats) {
        for (t in s.river) {
            // Rivers of every seat count as visible, including the discard this view may have
            // appended for display.
            if (t in 0..33) remaining[t] = maxOf(0, remaining[t] - 1)
        }
    }

    // Subtract lastDiscarded once if it is neither at the end of the discarder's river
    // nor in the discarder's melds (river already subtracted above)
    if (lastDiscarded in 0..33 && lastDiscarder in 0..3) {
        // Seats are matched by their seat field, not by list position.
        val discarderSeat = seats.firstOrNull { it.seat == lastDiscarder }
        if (discarderSeat != null) {
            val riverLast = discarderSeat.river.lastOrNull()
            if (riverLast != lastDiscarded) {
                val inMeld = discarderSeat.melds.any { m -> m.tiles.any { it.tileType == lastDiscarded } }
                if (!inMeld) {
                    remaining[lastDiscarded] = maxOf(0, remaining[lastDiscarded] - 1)
                }
            }
        }
    }

    // Use the seat wind tile when valid; otherwise derive it from the seat's offset to East.
    val seatWind = if (ownSeat.seatWindTile in 0..33) ownSeat.seatWindTile else (27 + ((mySeat - eastSeat + 4) % 4))

    // The seatWind field is filled with the seat wind computed above.
    return valtaren.zungjunggame.engines.SeatObservation(
        seat = mySeat,
        seatWind = seatWind,
        liveWallSize = liveWallSize,
        player = myPlayerState,
        remainingTiles = remaining,
        lastDiscarded = lastDiscarded,
        lastDiscarder = lastDiscarder,
    )
}

/**
 * Convenience: maps a [SeatSnapshotWire] straight to a [SeatObservation]
 * (via a transient [TableViewState]).
 */
internal fun SeatSnapshotWire.toSeatObservation(): valtaren.zungjunggame.engines.SeatObservation? =
    this.toTableViewState().toSeatObservation()
