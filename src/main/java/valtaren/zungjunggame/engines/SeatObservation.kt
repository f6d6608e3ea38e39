package valtaren.zungjunggame.engines

import valtaren.zungjunggame.engine.PlayerState

/**
 * Per-seat observation struct.
 */
data class SeatObservation(
    val seat: Int,
    val seatWind: Int,
    val liveWallSize: Int,
    val player: PlayerState,
    val remainingTiles: IntArray,
    val lastDiscarded: Int,
    val lastDiscarder: Int,
)
