// STAND-IN: the stand-in game server of stubs/ (not the real server). Test sources only.
package valtaren.zungjunggame.stubs

import com.badlogic.gdx.utils.JsonValue
import io.javalin.Javalin
import io.javalin.http.Context
import java.time.Duration
import valtaren.zungjunggame.net.RatingHistoryTiles

/**
 * The stand-in game server on localhost: the HTTP paths the clients under net/ call, in the JSON
 * their parsers read, and the table WebSocket at `/ws?ticket=`. State lives in a [StandInStore].
 */
class StandInServer(botDelayMs: Long = 450) {
    internal val store = StandInStore(botDelayMs = botDelayMs)
    private var app: Javalin? = null

    /** Starts listening on 127.0.0.1:[port] (0: a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val javalin = Javalin.create { config ->
            config.showJavalinBanner = false
            config.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(1) }
        }
        routes(javalin)
        javalin.start("127.0.0.1", port)
        app = javalin
        return javalin.port()
    }

    fun stop() {
        app?.stop()
        app = null
    }

    private fun routes(app: Javalin) {
        app.post("/auth/google/challenge") { ctx ->
            val body = StandInJson.read(ctx.body())
            val issued = store.googleChallenge(body.str("client_id"), body.str("verifier_hash"))
                ?: return@post ctx.fail(400, "Invalid client id or verifier hash")
            ctx.reply(200, mapOf("nonce" to issued.first, "expires_in_seconds" to issued.second))
        }
        app.post("/auth/google/exchange") { ctx ->
            val body = StandInJson.read(ctx.body())
            val tokens = store.googleExchange(body.str("verifier"), body.str("id_token"))
                ?: return@post ctx.fail(401, "Google sign-in could not be verified")
            ctx.login(tokens)
        }
        app.post("/auth/refresh") { ctx ->
            val tokens = store.refresh(StandInJson.read(ctx.body()).str("refresh_token"))
                ?: return@post ctx.fail(401, "Invalid or expired refresh token")
            ctx.login(tokens)
        }
        app.post("/auth/logout") { ctx ->
            ctx.bearer()?.let(store::logout)
            ctx.status(204)
        }
        app.post("/me") { ctx ->
            val a = ctx.account() ?: return@post
            val reason = store.rename(a, StandInJson.read(ctx.body()).str("display_name"))
            if (reason != null) ctx.fail(400, reason) else ctx.reply(200, store.userJson(a))
        }
        app.post("/me/starting-level") { ctx ->
            val a = ctx.account() ?: return@post
            when (store.setStartingLevel(a, StandInJson.read(ctx.body()).str("starting_level"))) {
                null -> ctx.reply(200, store.userJson(a))
                "locked" -> ctx.fail(409, "Starting level cannot be changed after playing a match")
                else -> ctx.fail(400, "Unknown starting level")
            }
        }
        app.post("/presence/heartbeat") { ctx ->
            val a = ctx.account() ?: return@post
            val body = StandInJson.read(ctx.body())
            ctx.reply(200, store.heartbeat(
                a, body.str("activity").ifBlank { "idle" }, body?.getInt("min_other_humans", 1) ?: 1,
                body.str("rounds").ifBlank { "either" }, body.str("chicken").ifBlank { "either" },
            ))
        }
        app.post("/presence/leave") { ctx ->
            val a = ctx.account() ?: return@post
            store.leavePresence(a)
            ctx.status(204)
        }
        app.post("/tables/{id}/ticket") { ctx ->
            val a = ctx.account() ?: return@post
            val ticket = store.ticket(a, ctx.pathParam("id")) ?: return@post ctx.fail(404, "No seat at this table")
            ctx.reply(200, ticket)
        }
        app.get("/leaderboard") { ctx ->
            val a = ctx.bearer()?.let(store::accountFor)
            ctx.reply(200, store.leaderboard(
                a, ctx.queryParam("generation")?.toLongOrNull(),
                ctx.intParam("limit", 50), ctx.intParam("offset", 0),
            ))
        }
        app.get("/matches") { ctx ->
            val a = ctx.account() ?: return@get
            ctx.reply(200, store.matches(a, ctx.intParam("limit", 20), ctx.intParam("offset", 0)))
        }
        app.get("/notices") { ctx ->
            val a = ctx.account() ?: return@get
            ctx.reply(200, store.notices(a))
        }
        app.post("/notices/seen") { ctx ->
            val a = ctx.account() ?: return@post
            val ids = mutableListOf<Long>()
            var id = StandInJson.read(ctx.body())?.get("ids")?.child
            while (id != null) { ids += id.asLong(); id = id.next }
            store.markSeen(a, ids)
            ctx.status(204)
        }
        app.get("/notification-prefs") { ctx ->
            val a = ctx.account() ?: return@get
            ctx.reply(200, store.prefs(a))
        }
        app.put("/notification-prefs") { ctx ->
            val a = ctx.account() ?: return@put
            val body = StandInJson.read(ctx.body()) ?: return@put ctx.fail(400, "Missing body")
            ctx.reply(200, store.putPrefs(
                a, body.getBoolean("email_opt_in", false), body.getInt("digest_interval_hours", 24),
                body.get("language")?.takeUnless { it.isNull }?.asString(),
                body.get("timezone")?.takeUnless { it.isNull }?.asString(),
            ))
        }
        app.get("/me/rating-history") { ctx ->
            val a = ctx.account() ?: return@get
            ctx.ratingHistory(a)
        }
        app.get("/players/{id}/rating-history") { ctx ->
            val a = store.accountById(ctx.pathParam("id")) ?: return@get ctx.fail(404, "No such player")
            ctx.ratingHistory(a)
        }
        app.post("/challenges") { ctx ->
            val a = ctx.account() ?: return@post
            val body = StandInJson.read(ctx.body())
            val rounds = body.str("rounds")
            if (rounds != "one" && rounds != "two") return@post ctx.fail(400, "Unknown rounds")
            ctx.reply(201, store.startChallenge(a, rounds, body?.getBoolean("allow_chicken", false) ?: false))
        }
        app.get("/challenges") { ctx ->
            val a = ctx.account() ?: return@get
            ctx.reply(200, store.challenges(a, ctx.intParam("limit", 20), ctx.queryParam("cursor")))
        }
        app.get("/challenges/{id}/hands") { ctx ->
            val a = ctx.account() ?: return@get
            val hands = store.challengeHands(a, ctx.pathParam("id"))
                ?: return@get ctx.fail(404, "No such challenge", "challenge_not_found")
            ctx.reply(200, hands)
        }
        app.ws("/ws") { ws ->
            ws.onConnect { ctx ->
                val seat = store.redeem(ctx.queryParam("ticket"))
                if (seat == null) {
                    ctx.closeSession(4401, "invalid ticket")
                    return@onConnect
                }
                ctx.attribute("seat", seat)
                seat.first.post(StandInTable.Inbound.Join(seat.second, ctx))
            }
            ws.onMessage { ctx ->
                val seat = ctx.attribute<Pair<StandInTable, Int>>("seat") ?: return@onMessage
                val msg = StandInJson.read(ctx.message()) ?: return@onMessage
                seat.first.post(StandInTable.Inbound.Text(seat.second, msg))
            }
            ws.onClose { ctx ->
                val seat = ctx.attribute<Pair<StandInTable, Int>>("seat") ?: return@onClose
                seat.first.post(StandInTable.Inbound.Close(seat.second, ctx))
            }
        }
    }

    private fun Context.ratingHistory(a: StandInStore.Account) {
        val level = queryParam("level")?.toIntOrNull()
        val tiles = queryParam("tiles")?.split(',')?.mapNotNull { it.trim().toLongOrNull() }.orEmpty()
        if (level != null && (level !in 0..RatingHistoryTiles.MAX_TILE_LEVEL || tiles.isEmpty() ||
                tiles.size > RatingHistoryTiles.MAX_TILES_PER_REQUEST || tiles.zipWithNext().any { (x, y) -> y != x + 1 })
        ) return fail(400, "Invalid tiles")
        reply(200, store.ratingHistory(a, level, tiles))
    }

    private fun Context.login(tokens: Pair<String, String>) {
        val a = store.accountFor(tokens.first)!!
        reply(200, mapOf("token" to tokens.first, "refresh_token" to tokens.second, "user" to store.userJson(a)))
    }

    private fun Context.bearer(): String? =
        header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** The signed-in account, or null after answering 401. */
    private fun Context.account(): StandInStore.Account? =
        bearer()?.let(store::accountFor) ?: run { fail(401, "Unauthorized"); null }

    private fun Context.intParam(name: String, default: Int): Int =
        queryParam(name)?.toIntOrNull()?.coerceIn(0, 500) ?: default

    private fun Context.reply(status: Int, body: Any?) {
        status(status)
        contentType("application/json")
        result(StandInJson.write(body))
    }

    private fun Context.fail(status: Int, message: String, code: String? = null) =
        reply(status, linkedMapOf("error" to message, "code" to code))

    private fun JsonValue?.str(name: String): String = this?.getString(name, "") ?: ""
}
