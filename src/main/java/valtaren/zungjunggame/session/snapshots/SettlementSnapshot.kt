package valtaren.zungjunggame.session.snapshots

import valtaren.zungjunggame.engine.HandScoreDetails
import valtaren.zungjunggame.engine.HandScoreRow
import valtaren.zungjunggame.net.PlayerRatingUpdateWire

/** Терминальное состояние раздачи. */
data class SettlementSnapshot(
    val winnerSeat: Int?,
    val details: HandScoreDetails,
    val scoreRows: List<HandScoreRow>,
    val runningTotals: List<Int>,
    val ratingUpdates: List<PlayerRatingUpdateWire>,
    val startedAt: String? = null,
    val finishedAt: String? = null,
    val readyForNextHand: Boolean,
    val nextHandTimeLeftMs: Long?,
    val sequencerCaughtUp: Boolean,
)
