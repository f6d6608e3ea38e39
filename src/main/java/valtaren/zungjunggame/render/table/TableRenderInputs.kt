package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.engine.DiscardWaitTable
import valtaren.zungjunggame.session.table.DiscardOrigin

/**
 * Inputs the table is rendered from.
 */
data class TableRenderInputs(
    val humanSeat: Int = 0,
    val seatScores: IntArray = IntArray(4),
    val hintsEnabled: Boolean = true,
    val discardOrigin: DiscardOrigin? = null,
    val interact: TableInteract = TableInteract.Play,
    val highlightLiveWall: Boolean = false,
    val overlayLeaderActive: Boolean = false,
    val revealedSeats: Set<Int> = emptySet(),
    val boardHighlight: BoardHighlight = BoardHighlight.none,
    val apply: TableApply = TableApply.None,
    val allowChickenHands: Boolean = false,
    val discardWaits: DiscardWaitTable = DiscardWaitTable.empty,
)
