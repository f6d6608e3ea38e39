/*
 * Captures one table's state from a PlayHost as a single value. The companion's from copies the
 * host's table view, pending decision, decision timer, connection status, seat, hand counters,
 * match phase, chicken-hand flag and shutdown fields in one pass. Names, bot flags, settlement,
 * score breakdown, connection failure and the reconnect flag keep their defaults there, so a
 * caller that needs them must supply them, for example through copy.
 */
package valtaren.zungjunggame.session.snapshots

import valtaren.zungjunggame.net.ServerMessageWire
import valtaren.zungjunggame.session.hosts.ActionableDecision
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.hosts.MatchPhase
import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.online.ConnectionFailure
import valtaren.zungjunggame.session.table.TableViewState

/**
 * As a data class, equality compares every property, and copy(settlement = s) builds a new
 * snapshot that differs only in the named fields.
 */
data class TableSnapshot(
    val tableView: TableViewState?,
    val decision: ActionableDecision?,
    val decisionTimeLeftMs: Long?,
    val connectionStatus: ConnectionStatus,
    val humanSeat: Int,
    val currentHandNumber: Int,
    val maxHands: Int?,
    val matchPhase: MatchPhase,
    val allowChickenHands: Boolean = false,
    val shutdownPhase: String? = null,
    val shutdownRemainingMs: Long? = null,
    val shutdownMessage: String? = null,
    // 플레이어 이름. 미설정 시 빈 리스트.
    val playerNames: List<String> = emptyList(),
    // 좌석별 봇 여부. 미설정 시 빈 리스트.
    val isBot: List<Boolean> = emptyList(),
    // 판/매치 종료 결과. 없으면 null.
    val settlement: SettlementSnapshot? = null,
    val shadowRankedBreakdown: ServerMessageWire.ChallengeScoreBreakdown? = null,
    val connectionFailure: ConnectionFailure? = null,
    val reconnectRequired: Boolean = false,
) {
    /**
     * from reads each host property once, when it is called, so later host changes show up only in
     * a snapshot built by a new call.
     */
    companion object {
        /**
         * 호스트의 현재 상태로 스냅샷을 만든다.
         *
         * playerNames/isBot/settlement/shadowRankedBreakdown/connectionFailure/reconnectRequired는
         * 기본값으로 둔다.
         */
        fun from(host: PlayHost): TableSnapshot =
            TableSnapshot(
                tableView = host.tableView,
                decision = host.myDecision,
                decisionTimeLeftMs = host.decisionTimeLeftMs,
                connectionStatus = host.connectionStatus,
                humanSeat = host.humanSeat,
                currentHandNumber = host.currentHandNumber,
                maxHands = host.maxHands,
                matchPhase = host.matchPhase,
                allowChickenHands = host.allowChickenHands,
                shutdownPhase = host.shutdownPhase,
                shutdownRemainingMs = host.shutdownRemainingMs,
                shutdownMessage = host.shutdownMessage,
            )
    }
}
