/*
 * Runs the project's network clients end to end against a StandInServer on a free localhost port,
 * with ApiConfig.baseUrl pointed at it for the whole class and restored afterwards. The await
 * helper turns each callback-style API into a blocking call. The tests go from Google sign-in
 * through alias, starting level and token refresh, then matchmaking by presence heartbeat, a table
 * ticket and WebSocket play, ending at the rated result on the leaderboard and the challenge list.
 * A headless libGDX application runs for the whole class.
 */
package valtaren.zungjunggame.stubs

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.backends.headless.HeadlessApplication
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import valtaren.zungjunggame.android.AndroidWebSocketClient
import valtaren.zungjunggame.net.ApiConfig
import valtaren.zungjunggame.net.AuthApi
import valtaren.zungjunggame.net.AuthException
import valtaren.zungjunggame.net.AuthLogin
import valtaren.zungjunggame.net.ChallengeRounds
import valtaren.zungjunggame.net.ClientMessageWire
import valtaren.zungjunggame.net.GoogleVerifier
import valtaren.zungjunggame.net.LeaderboardClient
import valtaren.zungjunggame.net.PresenceActivity
import valtaren.zungjunggame.net.PresenceApi
import valtaren.zungjunggame.net.QueueChicken
import valtaren.zungjunggame.net.QueueRounds
import valtaren.zungjunggame.net.ServerMessageWire
import valtaren.zungjunggame.net.ShadowRankedStartClient
import valtaren.zungjunggame.net.ShadowRankedStartOutcome
import valtaren.zungjunggame.net.ShadowRankedWire
import valtaren.zungjunggame.net.TableTicketApi
import valtaren.zungjunggame.net.WireJson
import valtaren.zungjunggame.platform.WebSocketClient

/** The project's own clients against the stand-in server on a free localhost port. */
class StandInServerTest {

    /**
     * Completes a future from the callback and blocks on it. If the callback never fires, get
     * throws a TimeoutException after 20 s, which fails the test instead of hanging it.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val f = CompletableFuture<T>()
        call { f.complete(it) }
        return f.get(20, TimeUnit.SECONDS)
    }

    /** Google sign-in through the stand-in provider, then the first-login gates. */
    private fun signIn(subject: String): AuthLogin {
        val provider = StandInGoogleAuthProvider(subject, subject)
        // The verifier stays with the client and only its SHA-256 hex goes into the challenge
        // request. The exchange later sends the verifier itself, which the server compares against
        // that hash.
        val verifier = GoogleVerifier.generate()
        val challenge = await { done -> AuthApi.googleChallenge(provider.clientId, GoogleVerifier.sha256Hex(verifier), done) }.getOrThrow()
        // The ID token is requested for the nonce the server issued in the challenge.
        val idToken = await { done -> provider.requestIdToken(challenge.nonce, done) }.getOrThrow()
        return await { done -> AuthApi.googleExchange(verifier, idToken, done) }.getOrThrow()
    }

    @Test
    fun signInAcceptsOnlyTheNonceItIssuedAndRotatesRefreshTokens() {
        val login = signIn("alice")
        // A fresh subject comes back with both first-login gates open.
        assertTrue(login.user.needsFirstLoginAlias() && login.user.needsStartingLevel())
        // A token for a nonce the server never issued, or a verifier that does not match, is refused.
        val forged = StandInIdToken.mint("not-issued", "alice", "alice")
        // A freshly generated verifier with a token for an unissued nonce must fail with an
        // AuthException flagged unauthorized. The cast fails the test for any other error type.
        val refused = await { done -> AuthApi.googleExchange(GoogleVerifier.generate(), forged, done) }
        assertTrue((refused.exceptionOrNull() as AuthException).unauthorized)

        val named = await { done -> AuthApi.updateAlias(login.token, "Alice", done) }.getOrThrow()
        assertEquals("Alice", named.displayName)
        // The strong level yields an eloRating of exactly 1700.0 in the server's reply.
        val level = await { done -> AuthApi.setStartingLevel(login.token, "strong", done) }.getOrThrow()
        assertEquals(1700.0, level.eloRating!!, 0.0)

        // The refresh keeps the alias set above. Reusing the same refresh token afterwards is
        // refused, so each refresh token works once.
        val refreshed = await { done -> AuthApi.refresh(login.refreshToken, done) }.getOrThrow()
        assertEquals("Alice", refreshed.user.displayName)
        val reused = await { done -> AuthApi.refresh(login.refreshToken, done) }
        assertTrue((reused.exceptionOrNull() as AuthException).unauthorized)
    }

    @Test
    fun searchingSeatsThePlayerAndTheTablePlaysToARatedFinish() {
        val login = signIn("bob")
        await { done -> AuthApi.setStartingLevel(login.token, "novice", done) }.getOrThrow()
        // A waiting heartbeat that asks for zero other humans seats the player at once; the
        // snapshot's table reports one human.
        val snap = await { done ->
            PresenceApi.heartbeat(login.token, PresenceActivity.Waiting, 0, QueueRounds.One, QueueChicken.Either, done)
        }.getOrThrow()
        val table = snap.self!!.table!!
        assertEquals(1, table.humans)
        // The ticket names the seat this connection plays, and its value goes into the WebSocket
        // URL.
        val ticket = await { done -> TableTicketApi.requestTicket(table.id, login.token, done) }.getOrThrow()

        // The listener parses each message on the socket's side, and the queue hands it to the
        // test thread; each poll returns null after its timeout.
        val inbox = LinkedBlockingQueue<ServerMessageWire>()
        val ws = AndroidWebSocketClient()
        ws.connect("ws://127.0.0.1:$port/ws?ticket=${ticket.ticket}", emptyMap(), object : WebSocketClient.Listener {
            override fun onOpen() = Unit
            override fun onMessage(text: String) { inbox.put(WireJson.parseServerMessage(text)) }
            override fun onClose(code: Int, reason: String) = Unit
            override fun onError(cause: Throwable) = Unit
        })
        // The first two messages must be TableJoined and then a seat snapshot; the cast throws if
        // the order differs.
        assertTrue(inbox.poll(10, TimeUnit.SECONDS) is ServerMessageWire.TableJoined)
        val first = inbox.poll(10, TimeUnit.SECONDS) as ServerMessageWire.SeatSnapshotMsg
        // The seat sees its own tiles only.
        assertTrue(first.snapshot.seats.all { (it.concealedTiles != null) == (it.seat == ticket.seat) })
        // The first prompt is answered with a choice it offered; the server acknowledges it.
        var prompt: ServerMessageWire.DecisionPrompt? = null
        // Skips other messages until a decision prompt arrives. A 10 s silence ends the loop, and
        // the !! below then fails the test.
        while (prompt == null) {
            when (val m = inbox.poll(10, TimeUnit.SECONDS)) {
                null -> break
                is ServerMessageWire.DecisionPrompt -> prompt = m
                else -> Unit
            }
        }
        val choice = prompt!!.choices.first()
        // The request id r1 is echoed back in ChoiceAcknowledged, which is how the wait below
        // recognises the reply to this submission.
        ws.send(WireJson.serializeClientMessage(ClientMessageWire.SubmitChoice(table.id, 1, prompt.decisionId, "r1", choice)))
        var acked: ServerMessageWire? = null
        // Skips messages until the acknowledgement arrives or 10 s pass in silence; after a break,
        // the cast below fails the test.
        while (acked !is ServerMessageWire.ChoiceAcknowledged) acked = inbox.poll(10, TimeUnit.SECONDS) ?: break
        assertEquals("r1", (acked as ServerMessageWire.ChoiceAcknowledged).requestId)
        // Away: bots play the seat, so the match runs to its end.
        ws.send(WireJson.serializeClientMessage(ClientMessageWire.SetAway(true)))
        var finished: ServerMessageWire.GameFinished? = null
        var settlements = 0
        // Counts settlements until GameFinished arrives; each poll allows 60 s, because the bots
        // now play every remaining turn.
        while (finished == null) {
            when (val m = inbox.poll(60, TimeUnit.SECONDS) ?: break) {
                is ServerMessageWire.HandSettlement -> settlements++
                is ServerMessageWire.GameFinished -> finished = m
                else -> Unit
            }
        }
        ws.close(1000, "done")
        // The match must send exactly four hand settlements before it finishes.
        assertEquals(4, settlements)
        // single() throws unless exactly one rating update arrives, and its new rating must equal
        // old plus delta within 0.05.
        val update = finished!!.ratingUpdates.single()
        assertEquals(update.oldRating + update.delta, update.newRating, 0.05)

        // loadFirstPage completes asynchronously, so pollUntil waits for the caller's own row
        // before board.self.offset indexes into rows.
        val board = LeaderboardClient()
        board.loadFirstPage(login.token)
        pollUntil { board.self != null }
        val mine = board.rows[board.self!!.offset]
        assertEquals(1, mine.liveGames)
        // The leaderboard shows the new rating rounded to a whole number.
        assertEquals(Math.round(update.newRating).toInt(), mine.rating)
    }

    @Test
    fun challengeStartReturnsASeatAndIsListed() {
        val login = signIn("carol")
        val outcome = await { done -> ShadowRankedStartClient().start(login.token, ChallengeRounds.Two, false, done) }
        val start = (outcome as ShadowRankedStartOutcome.Started).start
        // Every attempt is played from seat 0, as the hands viewer reads it.
        assertEquals(0, start.seat)
        val list = await { done -> ShadowRankedWire.list(login.token, 10, null, done) }.getOrThrow()
        assertEquals(start.publicId, list.challenges.single().publicId)
        assertEquals("two", list.challenges.single().rounds)
        // Without a session token, the start client reports Failed rather than throwing.
        val noSession = await { done -> ShadowRankedStartClient().start(null, ChallengeRounds.One, false, done) }
        assertTrue(noSession is ShadowRankedStartOutcome.Failed)
    }

    /**
     * Checks every 20 ms and gives up silently after 10 s; the assertions that follow catch a
     * condition that never became true.
     */
    private fun pollUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    companion object {
        private lateinit var app: HeadlessApplication
        private lateinit var server: StandInServer
        private var port = 0
        private var previousBaseUrl = ""

        @BeforeClass
        @JvmStatic
        fun start() {
            app = HeadlessApplication(object : ApplicationAdapter() {})
            // botDelayMs 0 lets bot seats answer at once, keeping the played-out match fast, and
            // start(0) binds any free port and returns it.
            server = StandInServer(botDelayMs = 0)
            port = server.start(0)
            // The previous base URL is kept so that stop can restore it for other test classes.
            previousBaseUrl = ApiConfig.baseUrl
            ApiConfig.baseUrl = "http://127.0.0.1:$port"
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            server.stop()
            ApiConfig.baseUrl = previousBaseUrl
            app.exit()
        }
    }
}
