package valtaren.zungjunggame.net

/**
 * Per-seat wire form of the shared public snapshot.
 */
data class SeatSnapshotWire(
    val handNumber: Int,
    val mySeat: Int,
    val eastSeat: Int,
    val liveWallSize: Int,
    val currentPlayer: Int,
    val decisionType: String,
    val lastDiscarder: Int?,
    val lastDiscarded: Int?,
    val isPendingDiscard: Boolean,
    val isKongRobWindow: Boolean,
    val handScore: Int,
    val winnerSeat: Int?,
    val winSource: Int?,
    val isTerminal: Boolean,
    val scoreDeltas: List<Int>?,
    val seats: List<SeatSnapshotViewWire>,
    val events: List<PresentationEventWire> = emptyList(),
)
