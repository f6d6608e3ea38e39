// STAND-IN: part of the stand-in game server in stubs/ (not the real server). Test sources only.
package valtaren.zungjunggame.stubs

import com.badlogic.gdx.utils.JsonValue
import io.javalin.websocket.WsContext
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.HandScoreRow
import valtaren.zungjunggame.engine.SessionScoreTable
import valtaren.zungjunggame.engines.DefaultEngine
import valtaren.zungjunggame.session.table.TableViewState

/** One seat of a stand-in table: a signed-in account ([userId] set) or a bot. */
internal class TableSeat(val seat: Int, val name: String, val userId: String?, val rating: Double) {
    val isBot: Boolean get() = userId == null
}

/**
 * A stand-in table: plays a real game with the project's engine ([GameState]) for the human seats
 * over the table WebSocket, with [DefaultEngine] bots on the other seats (and on any human seat
 * that is away or has left). All game state is touched only by the table's own thread; socket
 * callbacks are queued to it through [post].
 */
internal class StandInTable(
    val id: String,
    /** Wire rounds, "one" or "two". */
    val rounds: String,
    val allowChicken: Boolean,
    val seats: List<TableSeat>,
    /** The challenge's public id for a shadow ranked run; null for a live table. */
    val challengeId: String?,
    /** Milliseconds a bot waits before a visible move while a human watches. */
    private val botDelayMs: Long = 450,
    /** Settles the finished game: rating updates and, for a challenge, the score breakdown. */
    private val settle: (StandInTable) -> Settled,
) {
    class Settled(val ratingUpdates: List<Map<String, Any?>>, val breakdown: Map<String, Any?>?)

    sealed interface Inbound {
        val seat: Int
        class Join(override val seat: Int, val ctx: WsContext) : Inbound
        class Close(override val seat: Int, val ctx: WsContext) : Inbound
        class Text(override val seat: Int, val message: JsonValue) : Inbound
        class Leave(override val seat: Int) : Inbound
    }

    private class Prompt(val seat: Int, val decisionId: Long, val type: DecisionType, val choices: List<Choice>) {
        var answer: Choice? = null
    }

    val gameId = "game-$id"
    val maxHands = if (rounds == "two") 8 else 4
    val scores = SessionScoreTable()
    /** The finished hands and running totals as of the last settlement, for other threads to read. */
    @Volatile var published: Pair<List<HandScoreRow>, IntArray> = emptyList<HandScoreRow>() to IntArray(4)
        private set
    @Volatile var finished = false
        private set
    @Volatile var handNumber = 0
        private set
    val startedAt: String = isoNow()
    var finishedAt: String? = null
        private set
    private var settled: Settled? = null

    private val rng = Random(System.nanoTime())
    private val engine = DefaultEngine()
    private val inbox = LinkedBlockingQueue<Inbound>()
    private val sockets = arrayOfNulls<WsContext>(4)
    private val goneSince = LongArray(4)
    private val away = BooleanArray(4)
    private val left = BooleanArray(4)
    private val ready = BooleanArray(4)
    private var state: GameState? = null
    private var prompt: Prompt? = null
    private var decisionCounter = 0L
    private var nextHandPrompt: Map<String, Any?>? = null

    fun start() {
        thread(name = "stand-in-table-$id", isDaemon = true) { run() }
    }

    fun post(message: Inbound) = inbox.put(message)

    /** True while [seat] is a human playing for themselves. */
    private fun humanAt(seat: Int): Boolean =
        !seats[seat].isBot && !away[seat] && !left[seat] &&
            (sockets[seat] != null || System.currentTimeMillis() - goneSince[seat] < DISCONNECT_GRACE_MS)

    private fun anyoneWatching(): Boolean = (0..3).any { sockets[it] != null && !left[it] }

    private fun run() {
        // The game waits for the human seats to open their sockets, at most JOIN_WAIT_MS.
        val joinBy = System.currentTimeMillis() + JOIN_WAIT_MS
        for (s in 0..3) goneSince[s] = joinBy
        while (System.currentTimeMillis() < joinBy &&
            seats.any { !it.isBot && sockets[it.seat] == null && !left[it.seat] }
        ) {
            handle(inbox.poll(200, TimeUnit.MILLISECONDS))
        }
        var east = rng.nextInt(4)
        for (hand in 1..maxHands) {
            handNumber = hand
            val st = GameState.generateRandom(Random(rng.nextLong()), eastSeat = east, allowChickenHands = allowChicken)
            state = st
            east = (east + 1) % 4
            sendSnapshots()
            while (!st.isTerminal) {
                drain(0)
                val choices = st.enumerateChoices()
                if (choices.isEmpty()) break
                val seat = st.currentPlayer
                val choice = if (humanAt(seat) && !st.isTrivialPassOnlyReaction(choices)) {
                    askHuman(seat, st, choices)
                } else {
                    botChoice(st, choices)
                }
                st.applyChoice(choice)
                // Passes while others may still react change nothing a seat sees.
                if (choice.kind != ChoiceKind.Pass || st.decisionType != DecisionType.ReactToDiscard || st.isTerminal) {
                    sendSnapshots()
                }
            }
            val row = scores.recordTerminal(st) ?: scores.recordHand(hand, 0, -1, -1, IntArray(4))
            published = scores.rows().toList() to scores.runningTotals()
            broadcast(settlementMessage(row))
            if (hand < maxHands) awaitNextHand(hand + 1)
        }
        finishedAt = isoNow()
        val result = settle(this)
        settled = result
        finished = true
        for (s in 0..3) sendFinish(s)
        // The table stays open for rejoins until every human has gone.
        while (seats.any { !it.isBot && sockets[it.seat] != null }) handle(inbox.poll(1, TimeUnit.SECONDS))
    }

    private fun botChoice(st: GameState, choices: ChoiceList): Choice {
        val choice = choices[engine.select(st, choices, rng).choiceIndex]
        if (choice.kind != ChoiceKind.Pass && anyoneWatching()) drain(botDelayMs)
        return choice
    }

    private fun askHuman(seat: Int, st: GameState, choices: ChoiceList): Choice {
        val p = Prompt(seat, ++decisionCounter, st.decisionType, choices.asList())
        prompt = p
        send(seat, promptMessage(p))
        while (true) {
            p.answer?.let { prompt = null; return it }
            if (!humanAt(seat)) {
                prompt = null
                return botChoice(st, choices)
            }
            handle(inbox.poll(500, TimeUnit.MILLISECONDS))
        }
    }

    private fun awaitNextHand(next: Int) {
        ready.fill(false)
        val deadline = System.currentTimeMillis() + NEXT_HAND_MS
        val message = linkedMapOf<String, Any?>("type" to "next_hand_prompt", "hand_number" to next, "ready" to false, "deadline_ms" to NEXT_HAND_MS)
        nextHandPrompt = message
        broadcast(message)
        while (System.currentTimeMillis() < deadline + 2_000 && (0..3).any { humanAt(it) && sockets[it] != null && !ready[it] }) {
            handle(inbox.poll(250, TimeUnit.MILLISECONDS))
        }
        nextHandPrompt = null
    }

    /** Handles queued messages for [ms] milliseconds (at least once, without waiting, for 0). */
    private fun drain(ms: Long) {
        val until = System.currentTimeMillis() + ms
        do {
            val rest = until - System.currentTimeMillis()
            handle(if (rest > 0) inbox.poll(rest, TimeUnit.MILLISECONDS) else inbox.poll())
        } while (System.currentTimeMillis() < until || inbox.isNotEmpty())
    }

    private fun handle(message: Inbound?) {
        val m = message ?: return
        val seat = m.seat
        when (m) {
            is Inbound.Join -> {
                sockets[seat] = m.ctx
                left[seat] = false
                rejoin(seat)
            }
            is Inbound.Close -> if (sockets[seat] === m.ctx) {
                sockets[seat] = null
                goneSince[seat] = System.currentTimeMillis()
            }
            is Inbound.Leave -> left[seat] = true
            is Inbound.Text -> when (m.message.getString("type", "")) {
                "ping" -> send(seat, mapOf("type" to "pong"))
                "set_away" -> away[seat] = m.message.getBoolean("away", false)
                "leave_game" -> left[seat] = true
                "ready_for_next_hand" -> {
                    ready[seat] = true
                    nextHandPrompt?.let { send(seat, it + ("ready" to true)) }
                }
                "submit_choice" -> submit(seat, m.message)
            }
        }
    }

    private fun submit(seat: Int, msg: JsonValue) {
        val requestId = msg.getString("request_id", "")
        val p = prompt
        val wire = msg.get("choice")
        val kind = wire?.getString("kind", "") ?: ""
        val payload = wire?.getInt("payload", 0) ?: 0
        val reason = when {
            p == null || p.seat != seat || p.answer != null -> "no decision is open for this seat"
            msg.getLong("decision_id", -1) != p.decisionId -> "stale decision"
            else -> null
        }
        val chosen = if (reason == null) {
            p!!.choices.firstOrNull { it.kind.name == kind && (it.kind == ChoiceKind.Hu || it.payload == payload) }
        } else null
        if (chosen == null) {
            send(seat, mapOf("type" to "choice_rejected", "request_id" to requestId, "reason" to (reason ?: "not a legal choice")))
            return
        }
        p!!.answer = chosen
        send(seat, mapOf("type" to "choice_acknowledged", "request_id" to requestId))
    }

    /** A (re)joined seat gets the table, the current view and whatever it is asked for now. */
    private fun rejoin(seat: Int) {
        send(seat, linkedMapOf(
            "type" to "table_joined", "table_id" to id, "seat" to seat, "rounds" to rounds,
            "allow_chicken" to allowChicken,
            "players" to seats.map { mapOf("seat" to it.seat, "name" to it.name, "is_bot" to it.isBot) },
            "game_id" to gameId, "score_rows" to scores.rows().map(::scoreRow), "running" to (handNumber > 0),
        ))
        if (state != null) send(seat, snapshotMessage(seat))
        val p = prompt
        if (p != null && p.seat == seat && p.answer == null) send(seat, promptMessage(p))
        nextHandPrompt?.let {
            send(seat, settlementMessage(scores.rows().last()))
            send(seat, it + ("ready" to ready[seat]))
        }
        if (finished) sendFinish(seat)
    }

    private fun sendFinish(seat: Int) {
        val result = settled ?: return
        result.breakdown?.let { send(seat, it) }
        send(seat, linkedMapOf(
            "type" to "game_finished", "running_totals" to scores.runningTotals().toList(),
            "rating_updates" to result.ratingUpdates, "started_at" to startedAt, "finished_at" to finishedAt,
        ))
    }

    private fun sendSnapshots() {
        for (s in 0..3) if (sockets[s] != null) send(s, snapshotMessage(s))
    }

    private fun broadcast(message: Map<String, Any?>) {
        for (s in 0..3) send(s, message)
    }

    private fun send(seat: Int, message: Map<String, Any?>) {
        val ctx = sockets[seat] ?: return
        runCatching { ctx.send(StandInJson.write(message)) }
    }

    private fun snapshotMessage(seat: Int): Map<String, Any?> {
        val st = state!!
        val view = TableViewState.fromGameState(st, seat, choices = ChoiceList())
        return linkedMapOf(
            "type" to "seat_snapshot", "hand_number" to handNumber, "my_seat" to seat,
            "east_seat" to view.eastSeat, "live_wall_size" to view.liveWallSize,
            "current_player" to view.currentPlayer, "decision_type" to view.decisionType.name,
            "last_discarder" to view.lastDiscarder.takeIf { it >= 0 },
            "last_discarded" to view.lastDiscarded.takeIf { it >= 0 },
            "is_pending_discard" to view.isPendingDiscard, "is_kong_rob_window" to view.isKongRobWindow,
            "hand_score" to view.handScore, "winner_seat" to view.winnerSeat.takeIf { it >= 0 },
            "win_source" to view.winSource.takeIf { it >= 0 }, "is_terminal" to view.isTerminal,
            "score_deltas" to view.scoreDeltas?.toList(),
            "seats" to view.seats.map { v ->
                linkedMapOf(
                    "seat" to v.seat, "name" to seats[v.seat].name, "is_bot" to seats[v.seat].isBot,
                    "concealed_count" to v.concealedCount, "concealed_tiles" to v.concealedTiles,
                    "drawn_tile" to v.drawnTile, "has_drawn_tile" to v.hasDrawnTile,
                    "melds" to v.melds.map { g ->
                        mapOf("tiles" to g.tiles.map { mapOf("tile_type" to it.tileType, "open" to it.open, "rotated" to it.rotated) })
                    },
                    "river" to v.river, "seat_wind_tile" to v.seatWindTile,
                )
            },
            "events" to emptyList<Any>(),
        )
    }

    private fun promptMessage(p: Prompt): Map<String, Any?> = linkedMapOf(
        "type" to "decision_prompt", "decision_id" to p.decisionId, "decision_type" to p.type.name,
        "choices" to p.choices.map { mapOf("kind" to it.kind.name, "payload" to it.payload) },
        "deadline_ms" to null,
    )

    private fun settlementMessage(row: HandScoreRow): Map<String, Any?> = linkedMapOf(
        "type" to "hand_settlement", "hand_number" to row.handNumber, "hand_score" to row.handValue,
        "winner_seat" to row.winnerSeat.takeIf { it >= 0 }, "deltas" to row.deltas.toList(),
        "running_totals" to row.runningTotals.toList(), "patterns" to patterns(row),
    )

    companion object {
        const val JOIN_WAIT_MS = 15_000L
        const val NEXT_HAND_MS = 30_000L
        const val DISCONNECT_GRACE_MS = 60_000L

        fun isoNow(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

        fun patterns(row: HandScoreRow): List<Map<String, Any?>> = row.patterns.map { c ->
            mapOf("id" to c.id, "points" to c.points, "format_args" to c.formatArgs.map { (it as? Number)?.toInt() ?: 0 })
        }

        /**
         * A score row as the wire's score rows carry it (table_joined, challenge hands); with [from],
         * seats are turned so that seat [from] reads as seat 0 (a challenge attempt's own seat).
         */
        fun scoreRow(row: HandScoreRow, from: Int = 0): Map<String, Any?> {
            fun turn(seat: Int) = seat.takeIf { it >= 0 }?.let { (it - from + 4) % 4 }
            fun turn(values: IntArray) = List(4) { values[(it + from) % 4] }
            return linkedMapOf(
                "hand_number" to row.handNumber, "hand_value" to row.handValue,
                "winner_seat" to turn(row.winnerSeat), "discarder_seat" to turn(row.discarderSeat),
                "deltas" to turn(row.deltas), "running_totals" to turn(row.runningTotals), "patterns" to patterns(row),
            )
        }
    }
}
