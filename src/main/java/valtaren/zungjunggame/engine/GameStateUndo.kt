/*
 * Holds the GameState fields a change may alter, so that they can be put back, along with sixteen
 * cell-change slots whose used count is kept in cellChangeCount.
 */
package valtaren.zungjunggame.engine

/** Saved values needed to undo a change to a [GameState]. */
class GameStateUndo {
    /**
     * All sixteen entries exist from construction; only the first cellChangeCount of them are
     * counted as in use.
     */
    val cellChanges = Array(16) { GameStateCellChange() }
    var cellChangeCount = 0
    val handRevisions = IntArray(4)
    var handEnded = false
    var handScore = 0
    var currentPlayer = 0
    var decisionType: DecisionType = DecisionType.ActOnHand
    var lastDiscarder = -1
    var lastDiscarded = -1
    var lastDrawnTile = -1
    var lastDrawnPlayer = -1
    var liveWallSize = 0
    var riverAppendedPlayer = -1
    var riverAppendedTile = -1
    var lastDrawWasKongSupplement = false
    var kongRobWindow = false
    var seabedPlayer = -1
    var winnerSeat = -1
    var winSource = -1
    val pendingReactions = Array(4) { Choice.pass() }
    val hasPendingReaction = BooleanArray(4)
    var pendingReactionCount = 0
    val declinedConcealedKong = BooleanArray(34)
}
