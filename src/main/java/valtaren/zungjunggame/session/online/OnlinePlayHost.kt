/*
 * Keeps one seat of an online table in sync over a WebSocket and exposes it through the shared
 * host interface. A connect first requests a ticket with the access token and then opens the
 * socket; each attempt bumps a generation counter that ticket callbacks and socket listeners
 * check, so only the newest attempt's events reach the handlers. Parsed server messages update the
 * seat, snapshot, decision prompt and clocks, settlement and scores, match phase and shutdown
 * notice, and feed snapshots and prompts into the presentation sequencer, which paces what the
 * table and the decision show. The caller must call advance each frame to run the decision,
 * next-hand, shutdown and reconnect countdowns. Failures escalate from backoff retries to a state
 * where the user has to retry by hand.
 */
package valtaren.zungjunggame.session.online

import com.badlogic.gdx.Gdx
import java.util.concurrent.atomic.AtomicLong
import kotlin.Result
import valtaren.zungjunggame.audio.SoundCue
import valtaren.zungjunggame.audio.TimerStage
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.HandScoreComponent
import valtaren.zungjunggame.engine.HandScoreDetails
import valtaren.zungjunggame.engine.HandScoreRow
import valtaren.zungjunggame.engine.SessionScoreTable
import valtaren.zungjunggame.net.ApiConfig
import valtaren.zungjunggame.net.ClientMessageWire
import valtaren.zungjunggame.net.HandScoreRowWire
import valtaren.zungjunggame.net.PlayerRatingUpdateWire
import valtaren.zungjunggame.net.SeatSnapshotWire
import valtaren.zungjunggame.net.ServerMessageWire
import valtaren.zungjunggame.net.TableTicket
import valtaren.zungjunggame.net.TableTicketApi
import valtaren.zungjunggame.net.TableTicketException
import valtaren.zungjunggame.net.WireJson
import valtaren.zungjunggame.platform.WebSocketClient
import valtaren.zungjunggame.session.hosts.ActionableDecision
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.hosts.MatchPhase
import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.snapshots.SettlementSnapshot
import valtaren.zungjunggame.session.snapshots.TableSnapshot
import valtaren.zungjunggame.session.table.DiscardOrigin
import valtaren.zungjunggame.session.table.TableViewState

/**
 * Конвертация проводной скор-строки в `engine.HandScoreRow`.
 *
 * Массивы `deltas`/`runningTotals` приводятся ровно к 4 местам:
 * недостающие значения заполняются `0`, лишние отбрасываются. Отсутствующие
 * места победителя и сбросившего становятся `-1`. Компоненты счёта
 * переносятся в [HandScoreComponent] без изменений.
 */
private fun HandScoreRowWire.toSessionRow(): HandScoreRow = HandScoreRow(
    handNumber = handNumber,
    handValue = handValue,
    winnerSeat = winnerSeat ?: -1,
    discarderSeat = discarderSeat ?: -1,
    deltas = IntArray(4) { i -> deltas.getOrElse(i) { 0 } },
    runningTotals = IntArray(4) { i -> runningTotals.getOrElse(i) { 0 } },
    patterns = patterns.map {
        // One component is made per wire pattern, in wire order, and the pattern id becomes
        // its id.
        HandScoreComponent(
            id = it.id,
            points = it.points,
            formatArgs = it.formatArgs,
        )
    },
)

/**
 * `PlayHost` implementation that keeps LibGDX gameplay attached to the
 * online-table WebSocket.
 */
class OnlinePlayHost(
    val tableId: String,
    val token: String,
    private val wsClient: WebSocketClient = WebSocketClient.create(),
    private val onLeaveCallback: (() -> Unit)? = null,
    private val requestTicket: (String, String, (Result<TableTicket>) -> Unit) -> Unit =
        { id, tok, done -> TableTicketApi.requestTicket(id, tok, done) },
    private val resolveToken: () -> String? = { token },
    val initialAway: Boolean = false
) : PlayHost {

    companion object {
        /** After this many consecutive failures to reach the server, stop
         * retrying automatically and ask the user to confirm. */
        const val MAX_UNREACHABLE_FAILURES = 5

        /** Remaining-time thresholds for the timer sound cues. */
        private const val URGENT_MS = 3_000L
        private const val WARN_MS = 10_000L

        /**
         * Picks the discarder from the settlement's deltas when no snapshot names one. With a
         * winner, it is the only seat whose delta is negative: deltas [8,-8,0,0] give seat 1,
         * while [8,-4,-4,0] or no winner give -1. Missing delta entries count as 0.
         */
        private fun soleLoserSeat(msg: ServerMessageWire.HandSettlement, winner: Int): Int {
            if (winner < 0) return -1
            val losers = (0..3).filter { i ->
                (msg.deltas.getOrElse(i) { 0 } < 0)
            }
            return if (losers.size == 1) losers[0] else -1
        }

        /**
         * Map the server's rounds setting to a target hand count: hand keys map
         * directly, round counts become rounds * 4.
         */
        fun parseRoundsToMaxHands(rounds: String?): Int? {
            if (rounds == null) return null
            // Input is trimmed and lower-cased first, so " Four " matches "four". Hand keys return
            // their count directly; every other key resolves to a round count multiplied by 4, so
            // "rounds3" gives 12 and "2" gives 8, and unknown text gives null.
            val key = rounds.trim().lowercase()
            when (key) {
                "sixteen_hands" -> return 16
                "eight_hands" -> return 8
                "four_hands" -> return 4
            }
            val roundsCount = when (key) {
                "eastonly", "one" -> 1
                "two" -> 2
                "four", "fourrounds" -> 4
                else -> if (key.startsWith("rounds")) {
                    // A bare "rounds" has nothing left to parse, so the whole result becomes null.
                    key.removePrefix("rounds").toIntOrNull()
                } else {
                    key.toIntOrNull()
                }
            } ?: return null
            return roundsCount * 4
        }
    }

    // Survives across sockets: onAppPaused sets it, resumeFromAway and disconnect clear it, and
    // every TableJoined resends away=true while it is set.
    var wasAway: Boolean = initialAway

    override var connectionStatus: ConnectionStatus = ConnectionStatus.Disconnected
        private set

    override var humanSeat: Int = -1
        private set

    // Null until the first TableJoined, then the running flag from the latest join.
    var runningAtAttach: Boolean? = null
        private set

    /** Pending automatic reconnect and its countdown. */
    private var reconnectScheduled = false
    // Seconds left before advance fires reconnect; only read while reconnectScheduled is true.
    private var reconnectInSec = 0f
    // Selects the backoff delay. armReconnect increments it after each use, and a socket open or
    // retryConnection resets it to 0.
    private var reconnectAttempts = 0

    /** Bumped on every fresh connect. Callbacks carry the generation they
     *  were spawned under; anything left over from an older socket is
     *  ignored, so a late close of the old socket can't tear down the new one. */
    private var socketGen = 0

    /** Consecutive ticket/socket failures, for the unreachable backstop. */
    private var unreachableFailures = 0

    /**
     * True when automatic retries have stopped (consecutive failure cap hit,
     * see [MAX_UNREACHABLE_FAILURES], or a ticket request was rejected).
     */
    var reconnectRequired = false
        private set

    // Why retries stopped. It is set together with reconnectRequired, and cleared by a new ticket
    // connect, a join, a snapshot, an abort or retryConnection.
    var connectionFailure: ConnectionFailure? = null
        private set

    // True from a submitted choice until the next prompt, a rejection, a terminal snapshot, a
    // settlement or the end of the match.
    var isWaitingForOthers = false
        private set

    // The server's latest open prompt for this seat. It is cleared on submission, on terminal
    // snapshots, on settlement and at match end.
    var authoritativeDecision: ActionableDecision? = null
        private set
    // The decision last sent, kept so a ChoiceRejected can reinstate it as the open prompt. It is
    // cleared by an acknowledgement, a new prompt or disconnect.
    private var submittedDecision: ActionableDecision? = null
    val sequencer = PresentationSequencer()
    // Id of the latest DecisionPrompt. It is sent with each choice, and clock updates carrying
    // another id are ignored.
    var currentDecisionId = 0L
        private set
    override var decisionTimeLeftMs: Long? = null
        private set
    override var decisionSlackMs: Long? = null
        private set
    override var decisionBaseMs: Long? = null
        private set
    // Holds the prompt's id only when that prompt carried a deadline. advance and DecisionTimeLeft
    // move the clock only while this equals currentDecisionId.
    private var decisionClockId: Long? = null
    // The last authoritative seat snapshot; the table view falls back to it when the sequencer has
    // nothing displayed.
    var lastSnapshot: SeatSnapshotWire? = null
        private set
    // The latest settlement. While it is held, the snapshot includes a settlement view and
    // requestNextHand may proceed; it is dropped once a snapshot shows a later hand.
    var handSettlement: ServerMessageWire.HandSettlement? = null
        private set
    var lastRejectedReason: String? = null
        private set
    override var shutdownPhase: String? = null
        private set
    override var shutdownRemainingMs: Long? = null
        private set
    override var shutdownMessage: String? = null
        private set
    // Only endMatch changes this, and only while it is Live, so the first terminal phase reached
    // stays.
    override var matchPhase = MatchPhase.Live
        private set
    var lastRatingUpdates: List<PlayerRatingUpdateWire> = emptyList()
        private set
    var matchStartedAt: String? = null
        private set
    var matchFinishedAt: String? = null
        private set
    /** Ranked comparison telemetry only; the authoritative SettlementSnapshot is never replaced. */
    var shadowRankedBreakdown: ServerMessageWire.ChallengeScoreBreakdown? = null
        private set
    /** Set on reconnect; the next snapshot may follow a gap in its event trail. */
    private var presentationResync = false
    /** Invoked when the first snapshot arrives. */
    var onMatchLive: (() -> Unit)? = null

    val isGameFinished: Boolean get() = matchPhase == MatchPhase.Finished
    val isTableAborted: Boolean get() = matchPhase == MatchPhase.Aborted

    /** True when the socket dropped during a server shutdown window and no abort arrived. */
    var shutdownEndedMatch = false
        private set

    // Counter for per-submission request ids: req_1, req_2 and so on.
    private val reqCounter = AtomicLong(0)
    // Indexed by seat 0..3; entries for seats outside that range are ignored when names arrive.
    val playerNames = Array(4) { "" }
    val isBot = BooleanArray(4) { false }

    // Countdown to an automatic next-hand request. It is null when there is no deadline or this
    // seat is already ready.
    var nextHandTimeLeftMs: Long? = null
        private set
    // Replaced wholesale on TableJoined; HandSettlement appends at most one row per hand number.
    val scores = SessionScoreTable()
    var readyForNextHand = false
        private set
    override var allowChickenHands = false
        private set
    // Set once by disconnect. After that, lifecycle calls return early and late ticket callbacks
    // are dropped.
    private var left = false
    /** 서버 최대 국 수. `parseRoundsToMaxHands(...)`로 TableJoined에서 설정. */
    override var maxHands: Int? = null
        private set
    // Estimated on join from the restored score rows (rows + 1), then taken from each snapshot.
    override var currentHandNumber: Int = 1
        private set
    /** 타이머 임계 진입/만료 사운드 큐 (결정 시계와 연동). */
    private var lastTimerStage: TimerStage? = null
    // Filled by recordTimerStage and drained by consumePendingSoundCues.
    private val pendingTimerCues = ArrayDeque<SoundCue>()

    // The sequencer's paced view wins. The raw snapshot, combined with the open decision and the
    // waiting flag, is used only when nothing is displayed, and the result is null before any
    // snapshot.
    override val tableView: TableViewState?
        get() {
            val display = sequencer.displayedViewState
            if (display != null) return display
            val snapshot = lastSnapshot ?: return null
            return snapshot.toTableViewState(
                authoritativeDecision,
                isWaitingForOthers,
            )
        }

    // Extends the interface's default snapshot with names, bot flags and the connection failure
    // state. Only while a settlement is held does it add a settlement view built from the score
    // table, with an empty HandScoreDetails when no settlement details exist.
    override val snapshot: TableSnapshot
        get() {
            val base = TableSnapshot.from(this)
            val names = playerNames.toList()
            val bots = isBot.toList()
            val display = handSettlement
            val settlementSnapshot = if (display == null) {
                null
            } else {
                SettlementSnapshot(
                    display.winnerSeat,
                    settlementDetails() ?: HandScoreDetails(),
                    scores.rows(),
                    scores.runningTotals().toList(),
                    lastRatingUpdates,
                    matchStartedAt,
                    matchFinishedAt,
                    readyForNextHand,
                    nextHandTimeLeftMs,
                    sequencer.isCaughtUp,
                )
            }
            return base.copy(
                playerNames = names,
                isBot = bots,
                settlement = settlementSnapshot,
                shadowRankedBreakdown = shadowRankedBreakdown,
                connectionFailure = connectionFailure,
                reconnectRequired = reconnectRequired,
            )
        }

    fun consumePendingDiscardOrigin(): DiscardOrigin? =
        sequencer.consumePendingDiscardOrigin()

    fun consumePendingSoundCues(): List<SoundCue> {
        // Sequencer cues come before timer cues. Both queues are emptied by this call, so each cue
        // is returned only once.
        val timerCues = if (pendingTimerCues.isEmpty()) emptyList() else pendingTimerCues.toList().also { pendingTimerCues.clear() }
        return sequencer.consumePendingSoundCues() + timerCues
    }

    // Queues a cue only when the stage changes. A clock counting down from 12 s queues Warn once
    // at 10 s, Urgent at 3 s and Expired at 0. Returning to no stage, as when the clock clears,
    // queues nothing but lets the next stage sound again.
    private fun recordTimerStage(remainingMs: Long?) {
        val stage = when {
            remainingMs == null -> null
            remainingMs <= 0L -> TimerStage.Expired
            remainingMs <= URGENT_MS -> TimerStage.Urgent
            remainingMs <= WARN_MS -> TimerStage.Warn
            else -> null
        }
        if (stage == lastTimerStage) return
        lastTimerStage = stage
        if (stage != null) pendingTimerCues.add(SoundCue.Timer(stage))
    }

    // The sequencer's paced prompt comes first. The authoritative prompt shows only once every
    // queued event has been presented, so the player cannot act ahead of the replay.
    override val myDecision: ActionableDecision?
        get() = sequencer.displayedDecision ?: authoritativeDecision.takeIf { sequencer.isCaughtUp }

    override fun advance(deltaSec: Float) {
        // The decision clock only counts down once the client has finished
        // replaying the events that led here, and stays frozen while the
        // remaining time still covers the full base + slack budget.
        if (deltaSec > 0f && authoritativeDecision != null && decisionClockId == currentDecisionId && sequencer.isCaughtUp) {
            // Example: base 10 000 and slack 5 000 total 15 000, so a clock still at 15 000 or
            // more stays frozen and starts counting once it is at 14 999. With neither base nor
            // slack, the clock always counts.
            val totalMs = (decisionBaseMs ?: 0L) + (decisionSlackMs ?: 0L)
            val graceWindow = totalMs > 0 && (decisionTimeLeftMs ?: 0L) >= totalMs
            if (!graceWindow) {
                decisionTimeLeftMs = decisionTimeLeftMs?.let {
                    (it - (deltaSec * 1000f).toLong()).coerceAtLeast(0)
                }
            }
        }
        if (deltaSec > 0f) {
            // Runs on every positive frame, so stage cues also follow server-side clock updates
            // while the local clock is frozen.
            recordTimerStage(decisionTimeLeftMs)
        }
        if (deltaSec > 0f && reconnectScheduled) {
            reconnectInSec -= deltaSec
            if (reconnectInSec <= 0f) {
                reconnectScheduled = false
                // Fires at most once per arming because the flag is cleared first; reconnect
                // itself declines while a connect is in flight.
                reconnect()
            }
        }
        if (deltaSec > 0f && !readyForNextHand && nextHandTimeLeftMs != null) {
            nextHandTimeLeftMs = nextHandTimeLeftMs?.let {
                (it - (deltaSec * 1000f).toLong()).coerceAtLeast(0)
            }
            if (nextHandTimeLeftMs == 0L) {
                // When the deadline runs out locally, the host asks for the next hand itself.
                // requestNextHand sets readyForNextHand when it sends, which ends this branch.
                requestNextHand()
            }
        }
        if (deltaSec > 0f && shutdownRemainingMs != null) {
            // The shutdown countdown only feeds the display. Losing the socket while it is set
            // ends the match in handleSocketLost.
            shutdownRemainingMs = shutdownRemainingMs?.let {
                (it - (deltaSec * 1000f).toLong()).coerceAtLeast(0)
            }
        }
    }

    /** Reveal one pacing step; returns true when the table visibly advanced. */
    fun tryPresent(boardIdle: Boolean): Boolean = sequencer.tryStep(boardIdle)

    /** True while more server events are queued to be presented. */
    fun needsPresentFrame(): Boolean = !sequencer.isCaughtUp

    /** True while frames are needed purely for wall-clock countdowns. */
    fun needsClockFrame(): Boolean = nextHandTimeLeftMs != null || reconnectScheduled

    // Both the total and the uncapped total are the server's hand score; components are rebuilt
    // from the wire patterns in their order.
    fun settlementDetails(): HandScoreDetails? {
        val wire = handSettlement ?: return null
        return HandScoreDetails().apply {
            totalScore = wire.handScore
            uncappedTotal = wire.handScore
            wire.patterns.forEach { c ->
                components.add(HandScoreComponent(c.id, c.points, c.formatArgs))
            }
        }
    }

    fun connect() {
        // Same flow as reconnect, except that no old socket is closed and no presentation resync
        // is marked.
        beginTicketConnect(ConnectionStatus.Connecting)
    }

    fun connectWithTicket(ticket: TableTicket) {
        // A ticket request reaches this with the status already Connecting or Reconnecting and the
        // generation already bumped. A direct call with a ticket starts its own generation here.
        if (connectionStatus != ConnectionStatus.Connecting &&
            connectionStatus != ConnectionStatus.Reconnecting
        ) {
            // Direct ticket connects start their own generation; the
            // ticket-request paths already bumped it.
            socketGen++
            connectionStatus = ConnectionStatus.Connecting
        }
        humanSeat = ticket.seat
        // Getting a ticket counts as reaching the server, so the failure streak starts over.
        unreachableFailures = 0
        // A trailing slash is stripped so the path joins as base plus /ws. An https base gets the
        // secure socket scheme and any other base gets plain ws, and the ticket travels in the
        // query string.
        val base = ApiConfig.baseUrl.trimEnd('/')
        val wsScheme = if (base.startsWith("https://")) "wss://" else "ws://"
        val hostPort = base.substringAfter("://")
        val wsUrl = "$wsScheme$hostPort/ws?ticket=${ticket.ticket}"
        logOnline("ws connect table=$tableId seat=${ticket.seat} gen=$socketGen")
        // The listener is wrapped with this attempt's generation, so events from any older socket
        // are dropped.
        wsClient.connect(wsUrl, emptyMap(), generationGuard(socketGen))
    }

    /** Retry with a fresh ticket. A no-op while a connect is already in flight. */
    fun reconnect() {
        if (isDone) return
        if (connectionStatus == ConnectionStatus.Connecting ||
            connectionStatus == ConnectionStatus.Reconnecting
        ) return
        beginTicketConnect(ConnectionStatus.Reconnecting)
    }

    /** The user explicitly asked to keep trying after an automatic retry
     *  stopped (e.g. [MAX_UNREACHABLE_FAILURES] consecutive failures). Cancels any
     *  pending backoff and starts a fresh attempt cycle. */
    fun retryConnection() {
        // Setting Disconnected lets reconnect pass its in-flight check even if an attempt still
        // looked active; the generation bump inside then makes that attempt's results stale.
        if (isDone) return
        reconnectRequired = false
        connectionFailure = null
        unreachableFailures = 0
        // Counters restart, so the next failures get the short delays again and a full run of
        // tries before the cap.
        reconnectAttempts = 0
        reconnectScheduled = false
        reconnectInSec = 0f
        connectionStatus = ConnectionStatus.Disconnected
        reconnect()
    }

    fun onAppPaused() {
        if (isDone) return
        wasAway = true
        // Sent only on a live socket; otherwise the flag is resent after the next TableJoined.
        if (connectionStatus == ConnectionStatus.Connected && wsClient.isConnected) {
            sendClientMessage(ClientMessageWire.SetAway(true))
        }
    }

    fun resumeFromAway() {
        if (isDone) return
        wasAway = false
        if (connectionStatus == ConnectionStatus.Connected && wsClient.isConnected) {
            sendClientMessage(ClientMessageWire.SetAway(false))
        }
        // Skips any pending pacing, so the player returns to the current table rather than a
        // replay of what happened while away.
        sequencer.fastForward(lastSnapshot, isWaitingForOthers)
    }

    fun onAppResumed() {
        if (isDone) return
        sequencer.fastForward(lastSnapshot, isWaitingForOthers)
        // A live socket needs nothing more; otherwise any pending backoff is cancelled and a
        // reconnect starts at once.
        if (connectionStatus == ConnectionStatus.Connected && wsClient.isConnected) return
        reconnectScheduled = false
        reconnectInSec = 0f
        if (connectionStatus != ConnectionStatus.Connecting &&
            connectionStatus != ConnectionStatus.Reconnecting
        ) {
            reconnect()
        }
    }

    // ── Connection lifecycle ──────────────────────────────────────

    private fun beginTicketConnect(status: ConnectionStatus) {
        // The new generation makes every older ticket callback and socket listener stale before
        // anything else runs.
        socketGen++
        val gen = socketGen
        reconnectScheduled = false
        connectionStatus = status
        reconnectRequired = false
        connectionFailure = null
        if (status == ConnectionStatus.Reconnecting) {
            // The next snapshot arrives after a gap in its event trail.
            presentationResync = true
            // The old socket is closed after the bump, so its close event is filtered out instead
            // of arming another retry.
            wsClient.close()
        }
        // The resolver's token is preferred and the constructor token is the fallback. With
        // neither non-blank, the attempt fails as an authentication error and no request is made.
        val access = resolveToken()?.takeIf { it.isNotBlank() }
            ?: token.takeIf { it.isNotBlank() }
        if (access == null) {
            handleTicketFailure(TableTicketException(401, "Missing access token"))
            return
        }
        logOnline("ticket request table=$tableId gen=$gen status=$status")
        requestTicket(tableId, access) { result ->
            if (!left && gen == socketGen) {
                result.fold(
                    onSuccess = ::connectWithTicket,
                    onFailure = ::handleTicketFailure,
                )
            }
        }
    }

    /** Wrap the ws client's listener so only the current generation's
     *  callbacks are observed; stale sockets' messages and closes vanish. */
    private fun generationGuard(gen: Int): WebSocketClient.Listener =
        object : WebSocketClient.Listener {
            override fun onOpen() {
                if (gen != socketGen) return
                wsListener.onOpen()
            }
            override fun onMessage(text: String) {
                if (gen != socketGen) return
                wsListener.onMessage(text)
            }
            override fun onClose(code: Int, reason: String) {
                if (gen != socketGen) return
                wsListener.onClose(code, reason)
            }
            override fun onError(cause: Throwable) {
                if (gen != socketGen) return
                wsListener.onError(cause)
            }
        }

    // Three outcomes. Once the host is done, only the status changes. During an announced shutdown
    // the loss ends the match and the leave callback runs. Otherwise the loss counts as a failure
    // and either stops at the cap or arms a backoff retry.
    internal fun handleSocketLost() {
        if (isDone) {
            connectionStatus = ConnectionStatus.Disconnected
            return
        }
        // This is non-null only between a ServerShutdown and its withdrawal or the next join.
        if (shutdownRemainingMs != null) {
            shutdownEndedMatch = true
            connectionStatus = ConnectionStatus.Disconnected
            reconnectScheduled = false
            reconnectRequired = false
            logOnline("socket lost during shutdown table=$tableId")
            onLeaveCallback?.invoke()
            return
        }
        connectionStatus = ConnectionStatus.Disconnected
        if (giveUpIfUnreachable()) return
        armReconnect()
    }

    private fun handleTicketFailure(err: Throwable) {
        connectionStatus = ConnectionStatus.Disconnected
        logOnline("ticket failed table=$tableId: ${err.message}")
        logOnlineError("ticket failed table=$tableId", err)
        // The status is set and the failure logged even after leaving; only the retry handling is
        // skipped.
        if (isDone) return
        // A 401 means the access token is not valid; retrying with it cannot
        // succeed, so stop immediately and ask the user.
        if (err is TableTicketException && err.httpStatus == 401) {
            markReconnectRequired(ConnectionFailure.Authentication)
            return
        }
        // The table itself is gone; retrying cannot bring it back.
        if (err is TableTicketException && err.tableGone) {
            logOnline("table unavailable table=$tableId status=${err.httpStatus}")
            markReconnectRequired(ConnectionFailure.TableUnavailable)
            return
        }
        if (giveUpIfUnreachable()) return
        armReconnect()
    }

    /** Counts one failure; after [MAX_UNREACHABLE_FAILURES] in a row stops the
     *  backoff loop and asks the user to confirm before retrying. */
    private fun giveUpIfUnreachable(): Boolean {
        // With the cap of 5, the first four failures return false and arm retries, and the fifth
        // returns true. A snapshot or a ticket connect resets the count.
        unreachableFailures++
        logOnline("unreachable table=$tableId failures=$unreachableFailures/$MAX_UNREACHABLE_FAILURES")
        if (unreachableFailures < MAX_UNREACHABLE_FAILURES) return false
        logOnline("automatic recovery paused table=$tableId")
        markReconnectRequired(ConnectionFailure.Unreachable)
        return true
    }

    // Cancels any pending backoff, so nothing retries until retryConnection or reconnect is
    // called.
    private fun markReconnectRequired(failure: ConnectionFailure) {
        reconnectScheduled = false
        reconnectInSec = 0f
        reconnectRequired = true
        connectionFailure = failure
        connectionStatus = ConnectionStatus.ReconnectRequired
    }

    /** Backoff before the next retry, by attempt number. The counter resets
     *  when a socket opens. */
    private fun reconnectDelaySec(attempt: Int) = when (attempt) {
        // The first retry after a socket open runs on the next frame with a positive delta. A run
        // of failures then waits 1, 2 and 4 s, and 8 s for each later attempt.
        0 -> 0f
        1 -> 1f
        2 -> 2f
        3 -> 4f
        else -> 8f
    }

    private fun armReconnect() {
        // A retry that is already armed is kept as it is, so a second loss event does not restart
        // or shorten the wait.
        if (isDone || reconnectScheduled) return
        reconnectScheduled = true
        reconnectInSec = reconnectDelaySec(reconnectAttempts)
        reconnectAttempts++
        logOnline("reconnect armed table=$tableId delay=${reconnectInSec}s attempt=$reconnectAttempts")
    }

    // ── Inbound messages ─────────────────────────────────────────

    fun handleServerMessage(msg: ServerMessageWire) {
        // Called for each parsed message from the current socket. Each branch updates the host's
        // fields and, where the view changes, passes the work to the sequencer.
        when (msg) {
            is ServerMessageWire.TableJoined -> {
                humanSeat = msg.seat
                runningAtAttach = msg.running
                connectionStatus = ConnectionStatus.Connected
                maxHands = parseRoundsToMaxHands(msg.rounds)
                allowChickenHands = msg.allowChicken
                if (msg.scoreRows.isNotEmpty()) {
                    // The restored rows count finished hands, so 3 rows make hand 4. With no rows,
                    // the current number is kept.
                    currentHandNumber = (msg.scoreRows.size + 1).coerceAtLeast(1)
                }
                if (wasAway) {
                    // Restores the away flag on the new socket, because the server side starts
                    // without it after a reconnect.
                    sendClientMessage(ClientMessageWire.SetAway(true))
                }
                reconnectRequired = false
                connectionFailure = null
                lastRejectedReason = null
                shadowRankedBreakdown = null
                shutdownPhase = null
                shutdownRemainingMs = null
                shutdownMessage = null
                shutdownEndedMatch = false
                for (p in msg.players) {
                    if (p.seat in 0..3) {
                        playerNames[p.seat] = p.name
                        isBot[p.seat] = p.isBot
                    }
                }
                // The join's rows replace the whole score table, so a reconnect never duplicates
                // hands.
                scores.restore(msg.scoreRows.map { it.toSessionRow() })
                logOnline("table joined table=$tableId seat=${msg.seat} scoreRows=${msg.scoreRows.size}")
            }

            is ServerMessageWire.SeatSnapshotMsg -> {
                reconnectRequired = false
                connectionFailure = null
                unreachableFailures = 0
                lastRejectedReason = null
                val firstSnapshot = lastSnapshot == null
                // A held settlement is dropped once a snapshot is non-terminal or shows a
                // different hand number. A terminal snapshot of the same hand keeps the settlement
                // and its next-hand state.
                val nextHandStarted = handSettlement?.let { settlement ->
                    !msg.snapshot.isTerminal || msg.snapshot.handNumber != settlement.handNumber
                } == true
                if (nextHandStarted) {
                    handSettlement = null
                    readyForNextHand = false
                    nextHandTimeLeftMs = null
                }
                lastSnapshot = msg.snapshot
                currentHandNumber = msg.snapshot.handNumber
                // With maxHands 16, a terminal snapshot of hand 16 or later finishes the match
                // before GameFinished arrives. Without a limit this never triggers.
                if (isFinalHandOfMatch(msg.snapshot)) {
                    endMatch(MatchPhase.Finished)
                }
                for (seat in msg.snapshot.seats) {
                    if (seat.seat in 0..3) {
                        // An empty name in a snapshot keeps the name from the join; bot flags
                        // always follow the snapshot.
                        if (seat.name.isNotEmpty()) playerNames[seat.seat] = seat.name
                        isBot[seat.seat] = seat.isBot
                    }
                }
                if (firstSnapshot) {
                    // The table is live now.
                    logOnline(
                        "first snapshot table=$tableId hand=${msg.snapshot.handNumber} " +
                            "terminal=${msg.snapshot.isTerminal} wall=${msg.snapshot.liveWallSize}"
                    )
                    // Runs only for the first snapshot this host receives. lastSnapshot is never
                    // cleared here, so reconnects do not call it again.
                    onMatchLive?.invoke()
                }
                if (msg.snapshot.isTerminal) {
                    authoritativeDecision = null
                    decisionTimeLeftMs = null
                    decisionSlackMs = null
                    decisionBaseMs = null
                    decisionClockId = null
                    isWaitingForOthers = false
                    sequencer.clearPrompt()
                }
                // After a reconnect, a snapshot with no event trail is shown
                // directly instead of being queued.
                val snapshotShouldResync = presentationResync
                presentationResync = false
                // The first snapshot after a reconnect always consumes the resync flag. It is
                // shown at once only if it carries no events; otherwise its events are still
                // paced.
                if (snapshotShouldResync && msg.snapshot.events.isEmpty()) {
                    sequencer.fastForward(msg.snapshot, isWaitingForOthers)
                } else {
                    sequencer.enqueueSnapshot(msg.snapshot, isWaitingForOthers)
                }
            }

            is ServerMessageWire.DecisionPrompt -> {
                currentDecisionId = msg.decisionId
                val decision = msg.toActionableDecision()
                authoritativeDecision = decision
                submittedDecision = null
                lastRejectedReason = null
                // Every clock field depends on the deadline. Without one, slack, base and clock id
                // are null and the clock never ticks. Negative values clamp to 0.
                decisionTimeLeftMs = msg.deadlineMs?.coerceAtLeast(0L)
                decisionSlackMs = if (msg.deadlineMs != null) msg.slackMs?.coerceAtLeast(0L) else null
                decisionBaseMs = if (msg.deadlineMs != null) msg.baseMs?.coerceAtLeast(0L) else null
                decisionClockId = if (msg.deadlineMs != null) msg.decisionId else null
                isWaitingForOthers = false
                sequencer.enqueuePrompt(decision)
            }

            is ServerMessageWire.DecisionTimeLeft -> {
                // Only the clock of the current, timed prompt is updated, and only downward: a
                // local 8 000 stays 8 000 against a server 9 000, and a server 7 500 lowers it to
                // 7 500.
                if (msg.decisionId == currentDecisionId && decisionClockId == msg.decisionId &&
                    decisionTimeLeftMs != null
                ) {
                    decisionTimeLeftMs = minOf(decisionTimeLeftMs ?: Long.MAX_VALUE, msg.remainingMs.coerceAtLeast(0L))
                }
            }

            is ServerMessageWire.ChoiceAcknowledged -> {
                submittedDecision = null
                lastRejectedReason = null
            }

            is ServerMessageWire.ChoiceRejected -> {
                // The stored decision becomes the open prompt again, so the player can choose once
                // more. If none was stored, only the reason is recorded.
                lastRejectedReason = msg.reason
                isWaitingForOthers = false
                submittedDecision?.let {
                    authoritativeDecision = it
                    sequencer.enqueuePrompt(it)
                }
            }

            is ServerMessageWire.HandSettlement -> {
                // A repeated settlement for the same hand replaces the message but keeps the ready
                // state and the countdown.
                val isNewHand = handSettlement?.handNumber != msg.handNumber
                handSettlement = msg
                if (isNewHand) {
                    readyForNextHand = false
                    nextHandTimeLeftMs = null
                }
                authoritativeDecision = null
                decisionTimeLeftMs = null
                decisionSlackMs = null
                decisionBaseMs = null
                decisionClockId = null
                isWaitingForOthers = false
                sequencer.clearPrompt()
                val winner = msg.winnerSeat ?: -1
                val hand = lastSnapshot
                val winSource = hand?.winSource
                val lastDiscarder = hand?.lastDiscarder
                // The snapshot's win source is tried first, then the last discarder if a discard
                // was pending, then the sole loser. With neither of the first two, deltas
                // [-6,6,0,0] and winner 1 give seat 0.
                val discarder = when {
                    winSource != null && winSource >= 0 -> winSource
                    lastDiscarder != null && lastDiscarder >= 0 && hand?.isPendingDiscard == true -> lastDiscarder
                    else -> soleLoserSeat(msg, winner)
                }
                // Rows already restored by TableJoined, and repeated settlements, are not recorded
                // twice.
                val sessionRow = scores.rows().any { it.handNumber == msg.handNumber }
                if (!sessionRow) {
                    val deltas = IntArray(4) { msg.deltas.getOrElse(it) { 0 } }
                    val totals = IntArray(4) { msg.runningTotals.getOrElse(it) { 0 } }
                    scores.recordHand(
                        msg.handNumber,
                        msg.handScore,
                        winner,
                        discarder,
                        deltas,
                        totals,
                        msg.patterns.map {
                            HandScoreComponent(it.id, it.points, it.formatArgs)
                        },
                    )
                }
            }

            is ServerMessageWire.NextHandPrompt -> {
                readyForNextHand = msg.ready
                // Being ready clears the countdown. A not-ready prompt without a deadline also
                // leaves it null, so no automatic request follows.
                nextHandTimeLeftMs = if (msg.ready) null else msg.deadlineMs?.coerceAtLeast(0L)
            }

            is ServerMessageWire.NextHandTimeLeft -> {
                if (!readyForNextHand && nextHandTimeLeftMs != null) {
                    // The same downward-only merge as the decision clock, skipped once this seat
                    // is ready.
                    nextHandTimeLeftMs = minOf(nextHandTimeLeftMs ?: Long.MAX_VALUE, msg.remainingMs.coerceAtLeast(0L))
                }
            }

            is ServerMessageWire.GameFinished -> {
                // endMatch keeps an earlier terminal phase, so a finish after an abort stays
                // Aborted, but ratings and times are still stored.
                endMatch(MatchPhase.Finished)
                lastRatingUpdates = msg.ratingUpdates
                matchStartedAt = msg.startedAt
                matchFinishedAt = msg.finishedAt
                authoritativeDecision = null
                decisionTimeLeftMs = null
                decisionSlackMs = null
                decisionBaseMs = null
                decisionClockId = null
                isWaitingForOthers = false
                readyForNextHand = false
                nextHandTimeLeftMs = null
                sequencer.clearPrompt()
            }

            is ServerMessageWire.ChallengeScoreBreakdown -> {
                shadowRankedBreakdown = msg
                logOnline("shadow ranked breakdown table=$tableId comparisons=${msg.comparisons.size}")
            }

            is ServerMessageWire.TableAborted -> {
                endMatch(MatchPhase.Aborted)
                abortReason = msg.reason
                authoritativeDecision = null
                decisionTimeLeftMs = null
                decisionSlackMs = null
                decisionBaseMs = null
                decisionClockId = null
                isWaitingForOthers = false
                readyForNextHand = false
                nextHandTimeLeftMs = null
                sequencer.clear()
                reconnectRequired = false
                connectionFailure = null
                logOnline("table aborted table=$tableId reason=${msg.reason}")
            }

            is ServerMessageWire.ServerShutdown -> {
                shutdownPhase = msg.phase
                shutdownMessage = msg.message
                val newMs = msg.remainingMs.coerceAtLeast(0L)
                // Shutdown notices can only shorten the countdown: an update with more time than
                // is left is ignored.
                shutdownRemainingMs = shutdownRemainingMs?.let { minOf(it, newMs) } ?: newMs
                logOnline("server shutdown phase=${msg.phase} remaining=${shutdownRemainingMs}ms")
            }

            is ServerMessageWire.ServerShutdownWithdrawn -> {
                // Clears every shutdown field, so a later socket loss goes back to the normal
                // reconnect path.
                shutdownPhase = null
                shutdownRemainingMs = null
                shutdownMessage = null
                shutdownEndedMatch = false
                logOnline("server shutdown withdrawn table=$tableId")
            }

            ServerMessageWire.Pong -> Unit
        }
    }

    private fun endMatch(phase: MatchPhase) {
        if (matchPhase.isOver) return
        matchPhase = phase
        logOnline("match $phase table=$tableId")
    }

    var abortReason: String? = null
        private set

    // Gate for all reconnect and retry paths. Once the host has left, the match has ended or a
    // shutdown took the socket, no new connection is tried.
    private val isDone: Boolean
        get() = left || matchPhase.isOver || shutdownEndedMatch

    private fun isFinalHandOfMatch(snapshot: SeatSnapshotWire): Boolean {
        val max = maxHands ?: return false
        return snapshot.isTerminal && snapshot.handNumber >= max
    }

    private fun logOnline(message: String) {
        // Falls back to standard output when no LibGDX application exists, as in plain JVM runs,
        // or when logging throws.
        try {
            if (Gdx.app != null) {
                Gdx.app.log("Online", message)
            } else {
                println("[Online] $message")
            }
        } catch (e: Throwable) {
            println("[Online] $message")
        }
    }

    private fun logOnlineError(message: String, cause: Throwable) {
        try {
            if (Gdx.app != null) {
                Gdx.app.error("Online", message, cause)
            }
        } catch (e: Throwable) {
            System.err.println("[Online] $message")
            cause.printStackTrace()
        }
    }

    // Both submit paths and the next-hand request check this first, so nothing is sent while
    // disconnected, reconnecting or after the match.
    fun canSubmitActions(): Boolean = !isDone && connectionStatus == ConnectionStatus.Connected

    override fun submitChoice(choice: Choice): Boolean {
        return submitChoice(choice, null, false)
    }

    override fun submitDiscard(tileType: Int, slotIndex: Int?, isDrawn: Boolean): Boolean {
        // Turns a tile type into the matching discard choice of the open decision. A tile the
        // decision does not offer returns false and nothing is sent.
        val decision = myDecision ?: authoritativeDecision ?: return false
        if (!decision.isDiscard) return false
        val choice = decision.choices.asList().firstOrNull { it.kind == ChoiceKind.Discard && it.payload == tileType }
            ?: return false
        return submitChoice(choice, slotIndex, isDrawn)
    }

    fun submitChoice(choice: Choice, slotIndex: Int? = null, isDrawn: Boolean = false): Boolean {
        if (!canSubmitActions()) return false
        // The paced prompt is checked first, then the authoritative one. The chosen option is
        // resent in the decision's own form rather than the caller's.
        val decision = myDecision ?: authoritativeDecision ?: return false
        // Only submit a choice the current decision actually offers; Hu
        // matches on kind alone.
        val selected = decision.choices.asList().firstOrNull {
            it.kind == choice.kind &&
                (it.kind == ChoiceKind.Hu || it.payload == choice.payload)
        } ?: return false
        val requestId = "req_${reqCounter.incrementAndGet()}"
        // isDrawn goes out only when true; false is sent as null.
        val msg = ClientMessageWire.SubmitChoice(
            tableId,
            currentHandNumber,
            currentDecisionId,
            requestId,
            selected.toWire(),
            slotIndex,
            isDrawn.takeIf { it },
        )
        // The prompt is cleared locally before the send result is known. Until the server
        // acknowledges or rejects, the seat shows as waiting, and a rejection restores the
        // decision from submittedDecision.
        authoritativeDecision = null
        submittedDecision = decision
        decisionTimeLeftMs = null
        decisionSlackMs = null
        decisionBaseMs = null
        decisionClockId = null
        isWaitingForOthers = true
        sequencer.clearPrompt(true)
        // Returns the socket's send result, not the server's acceptance of the choice.
        return wsClient.send(WireJson.serializeClientMessage(msg))
    }

    override fun requestNextHand() {
        if (!canSubmitActions()) return
        if (readyForNextHand) return
        // Proceeds only after the hand has ended, seen as a terminal snapshot or a held
        // settlement, so earlier calls, including the automatic one, send nothing.
        val terminalOnSocket = lastSnapshot?.isTerminal == true || handSettlement != null
        if (!terminalOnSocket) return
        // Marked ready before sending, so repeated calls send one message per hand.
        readyForNextHand = true
        nextHandTimeLeftMs = null
        val msg = ClientMessageWire.ReadyForNextHand(tableId)
        wsClient.send(WireJson.serializeClientMessage(msg))
    }

    private fun sendClientMessage(msg: ClientMessageWire): Boolean =
        wsClient.send(WireJson.serializeClientMessage(msg))

    fun disconnect() {
        if (left) return
        left = true
        wasAway = false
        sequencer.clear()
        submittedDecision = null
        reconnectScheduled = false
        reconnectRequired = false
        // The generation bump before close makes the close event invisible, so it cannot arm a
        // reconnect.
        socketGen++
        wsClient.close()
        connectionStatus = ConnectionStatus.Disconnected
    }

    override fun leave() {
        if (left) return
        // LeaveGame goes out on the current socket before disconnect closes it; the callback runs
        // last.
        val msg = ClientMessageWire.LeaveGame(tableId)
        wsClient.send(WireJson.serializeClientMessage(msg))
        disconnect()
        onLeaveCallback?.invoke()
    }

    private val wsListener = object : WebSocketClient.Listener {
        override fun onOpen() {
            val gen = socketGen
            // An open socket marks the host Connected before TableJoined arrives and resets the
            // backoff counter.
            connectionStatus = ConnectionStatus.Connected
            reconnectAttempts = 0
            reconnectScheduled = false
            logOnline("ws open table=$tableId seat=$humanSeat gen=$gen")
        }

        override fun onMessage(text: String) {
            // Unparsable text is logged and dropped; the connection stays up.
            runCatching { WireJson.parseServerMessage(text) }.fold(
                onSuccess = { handleServerMessage(it) },
                onFailure = { logOnline("ws bad message: ${it.message}") },
            )
        }

        override fun onClose(code: Int, reason: String) {
            logOnline("ws close table=$tableId code=$code reason=$reason")
            // Close and error share the same recovery path through handleSocketLost.
            handleSocketLost()
        }

        override fun onError(cause: Throwable) {
            logOnline("ws error table=$tableId: ${cause.message}")
            logOnlineError("ws error table=$tableId", cause)
            handleSocketLost()
        }
    }
}
