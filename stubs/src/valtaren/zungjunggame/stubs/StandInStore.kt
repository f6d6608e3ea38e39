// STAND-IN: part of the stand-in game server in stubs/ (not the real server). Test sources only.
package valtaren.zungjunggame.stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.pow
import kotlin.math.roundToInt
import valtaren.zungjunggame.net.GoogleVerifier
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.NotificationPrefsScale
import valtaren.zungjunggame.net.RatingHistoryTiles
import valtaren.zungjunggame.net.toHex

/**
 * The stand-in server's memory: accounts, tokens, presence and matchmaking, tables, matches,
 * ratings, notices, notification settings and challenges. Every answer is computed from what was
 * sent and what is held here. One lock (this object) guards it all.
 */
internal class StandInStore(
    private val nowMs: () -> Long = System::currentTimeMillis,
    /** Bot pacing for the tables this store opens. */
    private val botDelayMs: Long = 450,
) {
    class Queue(val minOtherHumans: Int, val rounds: String, val chicken: String, val sinceMs: Long)

    class Match(
        val id: String, val endedAt: String, val rounds: String, val allowChicken: Boolean, val status: String,
        val placement: Int, val finalScore: Int, val oldRating: Double, val newRating: Double,
    )

    class Notice(val id: Long, val kind: String, val templateKey: String, val args: List<Any?>, val createdAt: String) {
        var seen = false
    }

    class Challenge(val publicId: String, val createdAt: String, val rounds: String, val allowChicken: Boolean, val table: StandInTable) {
        var status = "started"
        var ratingDelta: Double? = null
        var ratingBefore = 0.0
    }

    class Account(val id: String, val subject: String, var displayName: String) {
        var aliasCustomizedAt: String? = null
        var startingLevel: String? = null
        var startingLevelSetAt: String? = null
        var rating = DEFAULT_RATING
        var liveGames = 0
        var challengeGames = 0
        /** (time ms, rating after) for every rating change, oldest first. */
        val ratingEvents = mutableListOf<Pair<Long, Double>>()
        val matches = mutableListOf<Match>()
        val notices = mutableListOf<Notice>()
        val challenges = mutableListOf<Challenge>()
        var emailOptIn = false
        var digestHours = 24
        var language: String? = null
        var timeZone: String? = null
        var lastSeenMs = 0L
        var queue: Queue? = null
        var table: StandInTable? = null
        var lastMatch: Match? = null
        val gamesPlayed: Int get() = liveGames + challengeGames
    }

    private class PendingNonce(val clientId: String, val verifierHash: String, val expiresAtMs: Long)
    private class Ticket(val table: StandInTable, val seat: Int, val accountId: String)

    private val accounts = LinkedHashMap<String, Account>()
    private val bySubject = HashMap<String, Account>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, String>()
    private val nonces = HashMap<String, PendingNonce>()
    private val tables = HashMap<String, StandInTable>()
    private val tickets = HashMap<String, Ticket>()
    private val challengesById = HashMap<String, Pair<Account, Challenge>>()
    private val ids = AtomicLong(0)
    private val secureRandom = SecureRandom()
    /** Bumped whenever a rating changes, so the leaderboard reports a replaced board. */
    var leaderboardGeneration = 1L
        private set

    private fun nextId(prefix: String) = prefix + ids.incrementAndGet()
    private fun randomToken(): String = ByteArray(24).also { secureRandom.nextBytes(it) }.toHex()
    private fun iso(): String = StandInTable.isoNow()

    // ── Accounts and tokens ─────────────────────────────────────────────

    @Synchronized
    fun googleChallenge(clientId: String, verifierHash: String): Pair<String, Long>? {
        if (clientId.isBlank() || !GoogleVerifier.isValidHash(verifierHash)) return null
        nonces.values.removeIf { it.expiresAtMs < nowMs() }
        val nonce = randomToken()
        nonces[nonce] = PendingNonce(clientId, verifierHash, nowMs() + NONCE_TTL_S * 1000)
        return nonce to NONCE_TTL_S
    }

    /** The login for a verified stand-in ID token whose nonce was issued for this verifier; null otherwise. */
    @Synchronized
    fun googleExchange(verifier: String, idToken: String): Pair<String, String>? {
        val claims = StandInIdToken.verify(idToken) ?: return null
        val pending = nonces[claims["nonce"]] ?: return null
        if (pending.expiresAtMs < nowMs() || pending.clientId != claims["aud"] ||
            GoogleVerifier.sha256Hex(verifier) != pending.verifierHash
        ) return null
        nonces.remove(claims["nonce"])
        val subject = claims["sub"].orEmpty()
        val account = bySubject.getOrPut(subject) {
            val name = claims["name"].orEmpty().ifBlank { "Player" }.take(12) + "-" + (accounts.size + 1)
            Account(nextId("u"), subject, name).also { accounts[it.id] = it }
        }
        return issue(account)
    }

    /** New access and refresh tokens for [account]. */
    private fun issue(account: Account): Pair<String, String> {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = enc.encodeToString(StandInJson.write(mapOf("sub" to account.id, "exp" to nowMs() / 1000 + ACCESS_TTL_S)).encodeToByteArray())
        val access = "stand-in.$payload.${randomToken()}"
        val refresh = randomToken()
        accessTokens[access] = account.id
        refreshTokens[refresh] = account.id
        return access to refresh
    }

    @Synchronized
    fun refresh(refreshToken: String): Pair<String, String>? {
        val accountId = refreshTokens.remove(refreshToken) ?: return null
        return issue(accounts.getValue(accountId))
    }

    @Synchronized
    fun logout(access: String) {
        val accountId = accessTokens.remove(access) ?: return
        refreshTokens.values.removeIf { it == accountId }
        accounts[accountId]?.let { it.lastSeenMs = 0; it.queue = null }
    }

    /** The account of a live access token. */
    @Synchronized
    fun accountFor(access: String?): Account? {
        if (access == null) return null
        val id = accessTokens[access] ?: return null
        val payload = access.split('.').getOrNull(1) ?: return null
        val exp = StandInJson.read(Base64.getUrlDecoder().decode(payload).decodeToString())?.getLong("exp", 0) ?: 0
        if (exp * 1000 < nowMs()) {
            accessTokens.remove(access)
            return null
        }
        return accounts[id]
    }

    @Synchronized
    fun userJson(a: Account): Map<String, Any?> = linkedMapOf(
        "id" to a.id, "display_name" to a.displayName, "statuses" to emptyList<String>(),
        "elo_rating" to a.rating, "alias_customized_at" to a.aliasCustomizedAt,
        "starting_level" to a.startingLevel, "starting_level_set_at" to a.startingLevelSetAt,
    )

    /** Null when accepted, else the reason. */
    @Synchronized
    fun rename(a: Account, name: String): String? {
        val trimmed = name.trim()
        if (!valtaren.zungjunggame.net.AliasPolicy.meetsMinimum(trimmed)) return "Name is too short"
        if (!valtaren.zungjunggame.net.AliasPolicy.withinLimits(trimmed)) return "Name is too long"
        if (accounts.values.any { it !== a && it.displayName.equals(trimmed, ignoreCase = true) }) return "That name is taken"
        a.displayName = trimmed
        a.aliasCustomizedAt = iso()
        return null
    }

    /** Null when set; "locked" after a match, "unknown" for a level that does not exist. */
    @Synchronized
    fun setStartingLevel(a: Account, level: String): String? {
        val rating = LEVEL_RATINGS[level] ?: return "unknown"
        if (a.gamesPlayed > 0) return "locked"
        a.startingLevel = level
        a.startingLevelSetAt = iso()
        a.ratingEvents.clear()
        setRating(a, rating)
        return null
    }

    private fun setRating(a: Account, rating: Double) {
        a.rating = rating
        a.ratingEvents += nowMs() to rating
        leaderboardGeneration++
    }

    // ── Presence and matchmaking ────────────────────────────────────────

    @Synchronized
    fun heartbeat(a: Account, activity: String, minOtherHumans: Int, rounds: String, chicken: String): Map<String, Any?> {
        a.lastSeenMs = nowMs()
        if (a.table?.finished == true) a.table = null
        if (activity == "waiting" && a.table == null) {
            val q = a.queue
            if (q == null || q.minOtherHumans != minOtherHumans || q.rounds != rounds || q.chicken != chicken) {
                a.queue = Queue(minOtherHumans.coerceIn(0, 3), rounds, chicken, q?.sinceMs ?: nowMs())
            }
        } else {
            a.queue = null
        }
        matchmake()
        return presence(a)
    }

    @Synchronized
    fun leavePresence(a: Account) {
        a.queue = null
        a.lastSeenMs = 0
        leaveTable(a)
    }

    private fun leaveTable(a: Account) {
        val t = a.table ?: return
        a.table = null
        t.seats.firstOrNull { it.userId == a.id }?.let { t.post(StandInTable.Inbound.Leave(it.seat)) }
    }

    private fun online(a: Account) = nowMs() - a.lastSeenMs < ONLINE_MS

    private fun compatible(x: Queue, y: Queue) =
        (x.rounds == "either" || y.rounds == "either" || x.rounds == y.rounds) &&
            (x.chicken == "either" || y.chicken == "either" || x.chicken == y.chicken)

    /** Seats each waiting player, oldest first, with compatible others once everyone's minimum of other humans is met. */
    private fun matchmake() {
        val waiting = accounts.values
            .filter { it.queue != null && it.table == null && online(it) && it.startingLevelSetAt != null }
            .sortedBy { it.queue!!.sinceMs }
            .toMutableList()
        while (waiting.isNotEmpty()) {
            val first = waiting.removeAt(0)
            val group = mutableListOf(first)
            for (other in waiting) {
                if (group.size == 4) break
                if (group.all { compatible(it.queue!!, other.queue!!) }) group += other
            }
            // Members who want more other humans than the group holds drop out, until it is stable.
            while (group.any { it.queue!!.minOtherHumans > group.size - 1 }) {
                val drop = group.last { it.queue!!.minOtherHumans > group.size - 1 }
                if (drop === first) { group.clear(); break }
                group.remove(drop)
            }
            if (group.isEmpty()) continue
            waiting.removeAll(group)
            val queues = group.map { it.queue!! }
            val rounds = queues.firstOrNull { it.rounds != "either" }?.rounds ?: "one"
            val chicken = queues.any { it.chicken == "allowed" }
            openTable(group, rounds, chicken, null)
        }
    }

    private fun openTable(humans: List<Account>, rounds: String, allowChicken: Boolean, challenge: String?): StandInTable {
        // A challenge is played from seat 0, as the client's hands viewer reads every attempt.
        val order = if (challenge != null) (0..3).toList() else (0..3).shuffled()
        var bots = 0
        // Bots are named by their ordinal among the bot seats, as the client's seat labels number them.
        val seats = (0..3).map { seat ->
            val human = humans.getOrNull(order.indexOf(seat))
            if (human != null) TableSeat(seat, human.displayName, human.id, human.rating)
            else TableSeat(seat, "Bot ${++bots}", null, BOT_RATING)
        }
        val table = StandInTable(nextId("t"), rounds, allowChicken, seats, challenge, botDelayMs, ::settle)
        tables[table.id] = table
        for (h in humans) {
            h.queue = null
            if (challenge == null) h.table = table
        }
        table.start()
        return table
    }

    @Synchronized
    fun presence(a: Account): Map<String, Any?> {
        val on = accounts.values.filter(::online)
        val table = a.table?.takeUnless { it.finished }
        val seat = table?.seats?.firstOrNull { it.userId == a.id }
        val queue = a.queue
        return linkedMapOf(
            "online" to on.size,
            "playing" to on.count { it.table?.finished == false },
            "waiting" to on.count { it.queue != null },
            "self" to linkedMapOf(
                "user_id" to a.id, "display_name" to a.displayName,
                "activity" to when { seat != null -> "playing"; queue != null -> "waiting"; else -> "idle" },
                "queue" to queue?.let { mapOf("min_other_humans" to it.minOtherHumans, "rounds" to it.rounds, "chicken" to it.chicken) },
                "table" to table?.let { t ->
                    mapOf(
                        "id" to t.id, "rounds" to t.rounds, "allow_chicken" to t.allowChicken,
                        "humans" to t.seats.count { !it.isBot }, "bots" to t.seats.count { it.isBot },
                    )
                },
                "last_match" to a.lastMatch?.let(::matchJson),
                "matchmaking_cooldown" to null,
            ),
            "needs_starting_level" to (a.startingLevelSetAt == null),
            "server_shutdown" to null,
        )
    }

    // ── Tables ──────────────────────────────────────────────────────────

    /** A one-use ticket for [a]'s seat at table [tableId]; null when [a] has no seat there. */
    @Synchronized
    fun ticket(a: Account, tableId: String): Map<String, Any?>? {
        val table = tables[tableId] ?: return null
        val seat = table.seats.firstOrNull { it.userId == a.id } ?: return null
        val ticket = randomToken()
        tickets[ticket] = Ticket(table, seat.seat, a.id)
        return mapOf("ticket" to ticket, "table_id" to table.id, "seat" to seat.seat)
    }

    /** The table and seat a socket's ticket opens; the ticket is spent. */
    @Synchronized
    fun redeem(ticket: String?): Pair<StandInTable, Int>? {
        val t = tickets.remove(ticket ?: return null) ?: return null
        return t.table to t.seat
    }

    /**
     * Settles a finished table (called on its thread): Elo against every other seat by final
     * totals, then the match, rating event, notice and challenge results of each human seat.
     */
    @Synchronized
    fun settle(table: StandInTable): StandInTable.Settled {
        val totals = table.published.second
        val updates = mutableListOf<Map<String, Any?>>()
        var breakdown: Map<String, Any?>? = null
        for (seat in table.seats.filter { !it.isBot }) {
            val a = accounts[seat.userId] ?: continue
            val before = a.rating
            val comparisons = table.seats.filter { it.seat != seat.seat }.map { other ->
                val s = when {
                    totals[seat.seat] > totals[other.seat] -> 1.0
                    totals[seat.seat] < totals[other.seat] -> 0.0
                    else -> 0.5
                }
                val expected = 1.0 / (1.0 + 10.0.pow((other.rating - before) / 400.0))
                Triple(other, s, round1(K_FACTOR * (s - expected)))
            }
            val after = round1(before + comparisons.sumOf { it.third })
            val delta = round1(after - before)
            setRating(a, after)
            val left = a.table !== table && table.challengeId == null
            val match = Match(
                table.gameId + "-" + a.id, table.finishedAt ?: iso(), table.rounds, table.allowChicken,
                if (left) "left" else "finished", MatchHistoryFormat.placement(totals, seat.seat), totals[seat.seat],
                before, after,
            )
            a.matches += match
            if (table.challengeId == null) {
                a.liveGames++
                a.lastMatch = match
                if (a.table === table) a.table = null
            } else {
                a.challengeGames++
                a.challenges.firstOrNull { it.publicId == table.challengeId }?.let {
                    it.status = "finished"
                    it.ratingDelta = delta
                    it.ratingBefore = before
                }
                breakdown = linkedMapOf(
                    "type" to "challenge_score_breakdown", "public_id" to table.challengeId,
                    "total_score" to totals[seat.seat], "rating_before" to before, "rating_after" to after,
                    "rating_delta" to delta,
                    "comparisons" to comparisons.map { (other, s, d) ->
                        linkedMapOf(
                            "opponent_name" to other.name, "player_score" to totals[seat.seat],
                            "opponent_score" to totals[other.seat], "opponent_rating" to other.rating, "s" to s, "delta" to d,
                        )
                    },
                )
            }
            a.notices += Notice(
                ids.incrementAndGet(), "later_play", "hand.rating_self",
                listOf(fmt(before), fmt(after), (if (delta >= 0) "+" else "") + fmt(delta)), iso(),
            )
            updates += linkedMapOf("seat" to seat.seat, "user_id" to a.id, "old_rating" to before, "new_rating" to after, "delta" to delta)
        }
        return StandInTable.Settled(updates, breakdown)
    }

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0
    private fun fmt(v: Double) = v.roundToInt().toString()

    // ── Matches, leaderboard, notices, settings ────────────────────────

    private fun matchJson(m: Match): Map<String, Any?> = linkedMapOf(
        "id" to m.id, "ended_at" to m.endedAt, "rounds" to m.rounds, "allow_chicken" to m.allowChicken,
        "status" to m.status, "placement" to m.placement, "final_score" to m.finalScore,
        "old_rating" to m.oldRating, "new_rating" to m.newRating, "delta" to round1(m.newRating - m.oldRating),
    )

    @Synchronized
    fun matches(a: Account, limit: Int, offset: Int): Map<String, Any?> {
        val newest = a.matches.asReversed()
        return linkedMapOf(
            "matches" to newest.drop(offset).take(limit).map(::matchJson),
            "total" to newest.size, "limit" to limit, "offset" to offset,
        )
    }

    @Synchronized
    fun leaderboard(a: Account?, generation: Long?, limit: Int, offset: Int): Map<String, Any?> {
        val ranked = accounts.values.filter { it.startingLevelSetAt != null || it.gamesPlayed > 0 }
            .sortedWith(compareByDescending<Account> { it.rating }.thenBy { it.id })
        val places = ranked.map { r -> 1 + ranked.count { it.rating.roundToInt() > r.rating.roundToInt() } }
        val selfIndex = a?.let { ranked.indexOf(it) } ?: -1
        return linkedMapOf(
            "generation" to leaderboardGeneration,
            "replaced" to (generation != null && generation != leaderboardGeneration),
            "total" to ranked.size, "offset" to offset, "limit" to limit,
            "rows" to ranked.withIndex().drop(offset).take(limit).map { (i, r) ->
                linkedMapOf(
                    "place" to places[i], "display_name" to r.displayName, "history_id" to r.id,
                    "rating" to r.rating.roundToInt(), "live_games" to r.liveGames, "shadow_ranked_games" to r.challengeGames,
                )
            },
            "self" to if (selfIndex >= 0) mapOf("offset" to selfIndex, "place" to places[selfIndex]) else null,
        )
    }

    @Synchronized
    fun notices(a: Account): Map<String, Any?> = mapOf(
        "notices" to a.notices.asReversed().map {
            linkedMapOf(
                "id" to it.id, "kind" to it.kind, "template_key" to it.templateKey, "args" to it.args,
                "created_at" to it.createdAt, "seen" to it.seen, "emailed" to false,
            )
        },
    )

    @Synchronized
    fun markSeen(a: Account, ids: List<Long>) {
        a.notices.filter { it.id in ids }.forEach { it.seen = true }
    }

    @Synchronized
    fun prefs(a: Account): Map<String, Any?> = linkedMapOf(
        "email_opt_in" to a.emailOptIn, "digest_interval_hours" to a.digestHours,
        "language" to a.language, "timezone" to a.timeZone,
    )

    @Synchronized
    fun putPrefs(a: Account, optIn: Boolean, hours: Int, language: String?, timeZone: String?): Map<String, Any?> {
        a.emailOptIn = optIn
        a.digestHours = NotificationPrefsScale.coerce(hours)
        a.language = language
        a.timeZone = timeZone
        return prefs(a)
    }

    // ── Rating history ──────────────────────────────────────────────────

    @Synchronized
    fun accountById(id: String): Account? = accounts[id]

    /** A rating history page: all time when [level] is null, else the [tiles] at [level]. */
    @Synchronized
    fun ratingHistory(a: Account, level: Int?, tiles: List<Long>): Map<String, Any?> {
        val events = a.ratingEvents.toList()
        val page = linkedMapOf<String, Any?>(
            "state" to if (events.isEmpty()) "empty" else "ready",
            "display_name" to a.displayName, "epoch" to "1", "published_sequence" to events.size.toString(),
            "event_count" to events.size.toLong(),
            "initial_rating" to events.firstOrNull()?.second, "last_rating" to events.lastOrNull()?.second,
            "first_event_at" to events.firstOrNull()?.first, "last_event_at" to events.lastOrNull()?.first,
        )
        if (events.isEmpty()) {
            return page.apply { put("resolution", null); put("tiles", emptyList<Any>()); put("carry_rating", null); put("candles", emptyList<Any>()) }
        }
        val first = events.first().first
        val last = events.last().first
        // All time: the finest level at which one tile (128 buckets) holds the whole history.
        val lvl = level ?: (0..RatingHistoryTiles.MAX_TILE_LEVEL).first {
            val run = RatingHistoryTiles.tilesCovering(it, first, last + 1)
            run.first == run.last
        }
        val run = if (level == null) RatingHistoryTiles.tilesCovering(lvl, first, last + 1).toList() else tiles
        val from = RatingHistoryTiles.tileStartMs(run.first(), lvl)
        val to = RatingHistoryTiles.tileEndMs(run.last(), lvl)
        val bucket = RatingHistoryTiles.bucketMs(lvl)
        val carry = events.lastOrNull { it.first < from }?.second
        val candles = mutableListOf<List<Any>>()
        var previous = carry
        for ((start, group) in events.filter { it.first in from until to }.groupBy { RatingHistoryTiles.bucketStartMs(it.first, lvl) }) {
            val ratings = group.map { it.second }
            val open = previous ?: ratings.first()
            candles += listOf(start, open, maxOf(open, ratings.max()), minOf(open, ratings.min()), ratings.last(), group.size.toLong())
            previous = ratings.last()
        }
        page["resolution"] = mapOf("level" to lvl, "bucket_ms" to bucket)
        page["tiles"] = run.map { index ->
            val start = RatingHistoryTiles.tileStartMs(index, lvl)
            val end = RatingHistoryTiles.tileEndMs(index, lvl)
            mapOf(
                "index" to index, "start_ms" to start, "end_ms" to end,
                "status" to when { end <= first -> "before_history"; start > last -> "after_history"; else -> "covered" },
            )
        }
        page["carry_rating"] = carry
        page["candles"] = candles
        return page
    }

    // ── Challenges (shadow ranked) ──────────────────────────────────────

    /** Starts a challenge for [a] against three bots; its ticket opens the table. */
    @Synchronized
    fun startChallenge(a: Account, rounds: String, allowChicken: Boolean): Map<String, Any?> {
        val publicId = nextId("c")
        val table = openTable(listOf(a), rounds, allowChicken, publicId)
        val challenge = Challenge(publicId, iso(), rounds, allowChicken, table)
        a.challenges += challenge
        challengesById[publicId] = a to challenge
        val ticket = ticket(a, table.id)!!
        return linkedMapOf("public_id" to publicId, "table_id" to table.id, "seat" to ticket["seat"], "ticket" to ticket["ticket"])
    }

    @Synchronized
    fun challenges(a: Account, limit: Int, cursor: String?): Map<String, Any?> {
        val newest = a.challenges.asReversed()
        val from = cursor?.toIntOrNull() ?: 0
        val page = newest.drop(from).take(limit)
        val more = from + page.size < newest.size
        return linkedMapOf(
            "challenges" to page.map { c ->
                val totals = c.table.published.second
                linkedMapOf(
                    "public_id" to c.publicId, "status" to c.status, "created_at" to c.createdAt,
                    "players" to c.table.seats.size, "rating_delta" to c.ratingDelta, "rounds" to c.rounds,
                    "allow_chicken" to c.allowChicken,
                    "scores" to c.table.seats.map {
                        mapOf("name" to it.name, "score" to totals[it.seat], "is_bot" to it.isBot, "is_you" to (it.userId == a.id))
                    },
                )
            },
            "next_cursor" to if (more) (from + page.size).toString() else null,
            "has_more" to more,
        )
    }

    /** The hands of [a]'s challenge [publicId]; null when there is no such challenge of [a]. */
    @Synchronized
    fun challengeHands(a: Account, publicId: String): Map<String, Any?>? {
        val (owner, c) = challengesById[publicId] ?: return null
        if (owner !== a) return null
        val (hands, totals) = c.table.published
        return mapOf("attempts" to c.table.seats.map {
            linkedMapOf(
                "seq" to it.seat + 1, "is_bot" to it.isBot, "is_you" to (it.userId == a.id), "name" to it.name,
                "rating" to if (it.userId == a.id) c.ratingBefore.takeIf { c.status == "finished" } ?: a.rating else it.rating,
                "score" to totals[it.seat], "hands" to hands.map { row -> StandInTable.scoreRow(row, from = it.seat) },
            )
        })
    }

    companion object {
        const val NONCE_TTL_S = 300L
        const val ACCESS_TTL_S = 900L
        const val ONLINE_MS = 30_000L
        const val DEFAULT_RATING = 1500.0
        const val BOT_RATING = 1500.0
        const val K_FACTOR = 16.0
        val LEVEL_RATINGS = mapOf("novice" to 1300.0, "amateur" to 1500.0, "strong" to 1700.0)
    }
}
