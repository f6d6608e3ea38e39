/*
 * Defines a closed set of message variants as a sealed class, so a `when` over ServerMessageWire
 * can be exhaustive without an else branch. Most variants are immutable data classes carrying ids,
 * millisecond timings and per-seat lists.
 */
package valtaren.zungjunggame.net

sealed class ServerMessageWire {
    data class SeatSnapshotMsg(val snapshot: SeatSnapshotWire) : ServerMessageWire()
    /**
     * deadlineMs is nullable but has no default, so callers must pass it, even as null, while
     * slackMs and baseMs may be omitted.
     */
    data class DecisionPrompt(
        val decisionId: Long,
        val decisionType: String,
        val choices: List<ChoiceWire>,
        val deadlineMs: Long?,
        val slackMs: Long? = null,
        val baseMs: Long? = null,
    ) : ServerMessageWire()
    data class ChoiceAcknowledged(val requestId: String) : ServerMessageWire()
    data class ChoiceRejected(val requestId: String, val reason: String) : ServerMessageWire()
    /**
     * winnerSeat may be null, and nothing here checks that deltas and runningTotals have matching
     * lengths.
     */
    data class HandSettlement(
        val handNumber: Int,
        val handScore: Int,
        val winnerSeat: Int?,
        val deltas: List<Int>,
        val runningTotals: List<Int>,
        val patterns: List<ScoreComponentWire> = emptyList(),
    ) : ServerMessageWire()
    data class NextHandPrompt(
        val handNumber: Int,
        val deadlineMs: Long?,
        val ready: Boolean = false,
    ) : ServerMessageWire()
    data class DecisionTimeLeft(val decisionId: Long, val decisionType: String, val remainingMs: Long) : ServerMessageWire()
    data class NextHandTimeLeft(val remainingMs: Long) : ServerMessageWire()
    data class ChallengeScoreBreakdown(
        val publicId: String,
        val totalScore: Int,
        val ratingBefore: Double,
        val ratingAfter: Double,
        val ratingDelta: Double,
        val comparisons: List<ChallengeComparisonWire>,
    ) : ServerMessageWire()
    data class GameFinished(
        val runningTotals: List<Int>,
        val ratingUpdates: List<PlayerRatingUpdateWire> = emptyList(),
        val startedAt: String? = null,
        val finishedAt: String? = null,
    ) : ServerMessageWire()
    /**
     * The defaults let a TableJoined be built from tableId, seat, rounds and allowChicken alone.
     */
    data class TableJoined(
        val tableId: String,
        val seat: Int,
        val rounds: String,
        val allowChicken: Boolean,
        val players: List<TablePlayerWire> = emptyList(),
        val gameId: String = "",
        val scoreRows: List<HandScoreRowWire> = emptyList(),
        val running: Boolean = false,
    ) : ServerMessageWire()
    /**
     * Pong is a singleton object, so it carries no payload and has no copy or component functions.
     */
    object Pong : ServerMessageWire()
    data class ServerShutdown(val phase: String, val remainingMs: Long, val message: String? = null) : ServerMessageWire()
    object ServerShutdownWithdrawn : ServerMessageWire()
    data class TableAborted(val reason: String) : ServerMessageWire()
}
