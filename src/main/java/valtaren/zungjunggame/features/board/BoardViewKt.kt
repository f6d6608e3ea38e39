/*
 * Derives the board's inputs from the app model and assembles the table render inputs for a
 * session. boardTableInputs picks seat scores by session kind, resolves the interaction mode and
 * the chicken-hand rule, and overlays the table chrome onto the result. It then attaches discard
 * wait analysis from discardWaitsFor, which rebuilds the table view and returns an empty table at
 * the first missing precondition.
 */
@file:JvmName("BoardViewKt")

package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DiscardWaitTable
import valtaren.zungjunggame.engine.DiscardWaits
import valtaren.zungjunggame.render.table.TableInteract
import valtaren.zungjunggame.render.table.TableRenderInputs
import valtaren.zungjunggame.runtime.AppModel
import valtaren.zungjunggame.session.online.toSeatObservation
import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.session.table.DiscardOrigin
import valtaren.zungjunggame.session.table.toPlayerState
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Copies the model's current session, board render input and table inputs as they stand, without
 * recomputing anything.
 */
public fun boardView(model: AppModel): BoardView =
    BoardView(
        session = model.session,
        renderInput = model.boardRender,
        inputs = model.tableInputs,
    )

/**
 * Builds the table render inputs (scores, interact mode, chrome and discard waits)
 * for the current session.
 */
internal fun boardTableInputs(
    session: SessionSnapshot,
    origin: DiscardOrigin?,
    freePlay: FreePlayRenderFacts,
    online: OnlineRenderFacts?,
    chrome: TableChrome = TableChrome(),
): TableRenderInputs {
    val kind = session.kind
    // The seat comes from the table, then the hand, then 0, and a negative seat is clamped, so -1
    // becomes 0 and later seat indexing never sees a negative value.
    val humanSeat = (session.table?.humanSeat
        ?: session.hand?.humanSeat
        ?: 0).coerceAtLeast(0)

    // Seat scores are set only for a hosted FreePlay board with hand state or a hosted Online
    // board with online facts; every other case carries just the seat and the discard origin.
    val scoresAndOrigin: TableRenderInputs = when {
        // Board not hosted: no seat scores, only the discard origin.
        !session.boardHosted -> TableRenderInputs(
            humanSeat = humanSeat,
            discardOrigin = origin,
        )
        // Tutorial shows no seat scores.
        kind == SessionKind.Tutorial -> TableRenderInputs(
            humanSeat = humanSeat,
            discardOrigin = origin,
        )
        kind == SessionKind.FreePlay && session.hand?.state != null -> TableRenderInputs(
            humanSeat = humanSeat,
            seatScores = freePlay.seatScores,
            discardOrigin = origin,
        )
        kind == SessionKind.Online && online != null -> TableRenderInputs(
            humanSeat = humanSeat,
            seatScores = online.seatScores,
            discardOrigin = origin,
        )
        else -> TableRenderInputs(
            humanSeat = humanSeat,
            discardOrigin = origin,
        )
    }

    // Tutorial takes its mode from the chrome, and an Online session whose facts report it
    // disconnected is read-only; all other cases play, including Online with null facts.
    val interact = when (kind) {
        SessionKind.Tutorial -> chrome.interact
        SessionKind.Online ->
            if (online != null && !online.connected) TableInteract.ReadOnly else TableInteract.Play
        else -> TableInteract.Play
    }
    // Falls back from the table setting to the hand state's, and to false when neither is present.
    val allowChickenHands = session.table?.allowChickenHands
        ?: session.hand?.state?.allowChickenHands
        ?: false
    // copy keeps the seat, scores and origin chosen above and overlays the chrome fields; the
    // waits use the same seat and chicken-hand flag.
    return scoresAndOrigin.copy(
        interact = interact,
        highlightLiveWall = chrome.highlightLiveWall,
        overlayLeaderActive = chrome.overlayLeaderActive,
        revealedSeats = chrome.revealedSeats,
        boardHighlight = chrome.boardHighlight,
        apply = chrome.apply,
        allowChickenHands = allowChickenHands,
        discardWaits = discardWaitsFor(session, humanSeat, allowChickenHands),
    )
}

/**
 * Discard wait analysis for the human seat; empty unless it is the human's discard turn.
 */
private fun discardWaitsFor(
    session: SessionSnapshot,
    humanSeat: Int,
    allowChickenHands: Boolean,
): DiscardWaitTable {
    // Each guard returns the empty table, in order: unhosted board, no table view, not the human's
    // discard turn, no state for the human seat.
    if (!session.boardHosted) return DiscardWaitTable.empty
    // An empty revealed-seat set is passed here, while measurement passes the chrome's
    // revealedSeats.
    val tableView = boardTableView(session, emptySet()) ?: return DiscardWaitTable.empty
    if (!tableView.isHumanDiscardTurn) return DiscardWaitTable.empty
    val hand = tableView.seats.getOrNull(humanSeat)?.toPlayerState() ?: return DiscardWaitTable.empty

    // Keeps only Discard choices whose destructured second component lies in 0..33, the same range
    // the measure loop uses for tile anchors, and collects their payloads.
    val post = tableView.myChoices
        .filter { (kind, tile) -> kind == ChoiceKind.Discard && tile in 0..33 }
        .map { it.payload }
        .toIntArray()
    if (post.isEmpty()) return DiscardWaitTable.empty

    // Remaining unseen tile counts: local game state first, else the online projection.
    val unseen: IntArray = when (session.kind) {
        // Tutorial and FreePlay use the human seat's local unknown-tile counts; if those are
        // absent, or for any other kind, the online seat observation's remaining tiles are used,
        // and with neither the result is empty.
        SessionKind.Tutorial, SessionKind.FreePlay ->
            session.hand?.state
                ?.unknownTileCountsByPlayer?.getOrNull(humanSeat)
        else -> null
    } ?: tableView.toSeatObservation()?.remainingTiles ?: return DiscardWaitTable.empty

    return DiscardWaits.assess(
        player = hand,
        discardTypes = post,
        unseen = unseen,
        playerIndex = humanSeat,
        eastSeat = tableView.eastSeat,
        allowChickenHands = allowChickenHands,
    )
}
