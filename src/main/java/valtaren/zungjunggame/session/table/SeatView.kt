/*
 * Describes one seat for display; drawnTile counts only when hasDrawnTile is set, and a null
 * concealedTiles makes toPlayerState return null.
 */
package valtaren.zungjunggame.session.table

data class SeatView(
    val seat: Int,
    val name: String = "",
    val isBot: Boolean = false,
    val concealedCount: Int,
    val concealedTiles: List<Int>?,
    val drawnTile: Int = -1,
    val hasDrawnTile: Boolean = false,
    val melds: List<MeldGroup> = emptyList(),
    val river: List<Int> = emptyList(),
    val seatWindTile: Int = -1,
)
