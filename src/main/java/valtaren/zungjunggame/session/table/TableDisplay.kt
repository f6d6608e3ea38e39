/*
 * Derives per-seat display values from GameState: the drawn tile to show apart from the hand, and
 * the river with any pending discard added.
 */
package valtaren.zungjunggame.session.table

import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState

fun drawnTileForDisplay(state: GameState, seat: Int): Int {
    if (state.decisionType != DecisionType.ActOnHand) return -1
    if (state.currentPlayer != seat) return -1
    if (state.lastDrawnPlayer != seat) return -1
    val tile = state.lastDrawnTile
    if (tile < 0) return -1
    // Returns -1 when the seat no longer holds a copy of the drawn tile.
    if (state.players[seat].concealed[tile] <= 0) return -1
    return tile
}

fun buildRiverForDisplay(state: GameState, seat: Int): List<Int> {
    val actual = state.discards[seat]
    val reacting = state.decisionType == DecisionType.ReactToDiscard &&
        state.lastDiscarder == seat &&
        state.lastDiscarded >= 0
    // Outside a reaction to this seat's discard, the engine's list is returned as it is; otherwise
    // a copy gets the pending discard appended.
    if (!reacting) return actual
    val display = ArrayList<Int>(actual.size + 1)
    display.addAll(actual)
    display.add(state.lastDiscarded)
    return display
}
