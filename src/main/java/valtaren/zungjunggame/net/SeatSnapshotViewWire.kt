package valtaren.zungjunggame.net

/**
 * One seat in a round snapshot, as seen by the receiving client.
 * [concealedTiles] is null when this seat's hand is not sent.
 */
data class SeatSnapshotViewWire(
    val seat: Int,
    val name: String = "",
    val isBot: Boolean = false,
    val concealedCount: Int,
    val concealedTiles: List<Int>?,
    val drawnTile: Int,
    val hasDrawnTile: Boolean,
    val melds: List<MeldWire>,
    val river: List<Int>,
    val seatWindTile: Int,
)
