/*
 * Tests how AccountController handles an expired access token. The clock is pinned past the
 * token's exp, and the refresh request is captured instead of sent, so the test completes it by
 * hand. The captured token list shows how many refresh calls went out, and the StateSlot over an
 * in-memory store shows what a cold start would resume from. Completing the refresh with success
 * or with an unauthorized failure drives the lifecycle to SignedIn or SignedOut.
 */
package valtaren.zungjunggame.online

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.net.AuthException
import valtaren.zungjunggame.net.AuthLogin
import valtaren.zungjunggame.net.AuthSession
import valtaren.zungjunggame.net.AuthUser
import valtaren.zungjunggame.net.PresenceActivity
import valtaren.zungjunggame.net.PresenceClient
import valtaren.zungjunggame.net.PresenceSender
import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.net.QueueChicken
import valtaren.zungjunggame.net.QueueRounds
import valtaren.zungjunggame.persist.authPersistedSessionKey
import valtaren.zungjunggame.persist.dismissedFirstLoginPromptsKey
import valtaren.zungjunggame.persist.findGamePreferencesKey
import valtaren.zungjunggame.state.DefaultStateStore
import valtaren.zungjunggame.state.InMemoryStateBackend
import valtaren.zungjunggame.state.StateSlot
import java.util.Base64

class AccountControllerTest {

    /**
     * One in-memory store backs the persisted session, the find-game preferences and the dismissed
     * prompts, so the test can read back whatever the controller saved.
     */
    private val store = DefaultStateStore(InMemoryStateBackend())
    private val stored = StateSlot(store, authPersistedSessionKey)
    /**
     * Alias and starting level are already set, so neither first-login gate opens unless a test
     * clears them with copy.
     */
    private val user = AuthUser("u1", "Mei", emptyList(), 1500.0, "2026-01-01T00:00:00Z", "beginner", "2026-01-01T00:00:00Z")
    /**
     * Each refresh token the controller sends is appended to presented, and its completion
     * callback is kept in finish; the refresh stays in flight until the test invokes it.
     */
    private val presented = mutableListOf<String>()
    private var finish: ((Result<AuthLogin>) -> Unit)? = null

    /**
     * Ignores heartbeats and leaves without calling onDone, so presence never reports back during
     * these tests.
     */
    private val quietPresence = object : PresenceSender {
        override fun heartbeat(
            token: String, activity: PresenceActivity, minOtherHumans: Int?, rounds: QueueRounds?,
            chicken: QueueChicken?, onDone: (Result<PresenceSnapshot>) -> Unit,
        ) = Unit
        override fun leave(token: String, onDone: (Result<Unit>) -> Unit) = Unit
    }

    /**
     * Only the payload segment carries data. exp is in seconds while the clocks below read
     * milliseconds, so 2_000_000 ms is 2_000 s, which is past jwt(1_000).
     */
    private fun jwt(exp: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return "h." + enc.encodeToString("""{"exp":$exp}""".toByteArray()) + ".s"
    }

    /** Signed in on an access token that expired at 1_000 s; the clock reads 2_000 s. */
    private fun signedInOnExpiredToken(account: AuthUser = user): Pair<AccountController, AuthSession> {
        val auth = AuthSession(stored)
        auth.signIn(AuthLogin(jwt(1_000), "r1", account))
        val controller = AccountController(
            auth,
            PresenceClient(api = quietPresence, clock = { 2_000_000L }, findPreferences = StateSlot(store, findGamePreferencesKey)),
            object : AccountController.View {
                override fun hidePresence() = Unit
                override fun showPresence() = Unit
            },
            refreshRequester = { token, done -> presented += token; finish = done },
            logoutRequester = { _, _ -> },
            clock = { 2_000_000L },
            firstLoginPrompts = StateSlot(store, dismissedFirstLoginPromptsKey),
        )
        // Runs before any tick, so each test starts from the session as restored from the slot.
        controller.restoreSession()
        return controller to auth
    }

    @Test
    fun expiredTokenRefreshesOnceAndA401JoinsIt() {
        val (controller, auth) = signedInOnExpiredToken()
        // The tick sees 2_000 s against exp 1_000 s and starts a refresh. The 401 reported while
        // that refresh is in flight adds no second request, so presented holds r1 once.
        controller.tick(2_000_000L)
        controller.onUnauthorized(auth.token)
        assertEquals(listOf("r1"), presented)
        assertEquals(AuthLifecycle.Refreshing, controller.lifecycle)

        // Success installs the new access token and the rotated refresh token r2.
        finish!!(Result.success(AuthLogin(jwt(9_000), "r2", user)))
        assertEquals(AuthLifecycle.SignedIn, controller.lifecycle)
        assertEquals(jwt(9_000), controller.token)
        // The rotated refresh token is what a cold start resumes from.
        assertEquals("r2", stored.get()!!.refreshToken)
    }

    @Test
    fun rejectedRefreshSignsOutAndClosesTheStartingLevelPicker() {
        // No starting level yet, so the restored session opens the picker.
        val (controller, _) = signedInOnExpiredToken(user.copy(startingLevel = null, startingLevelSetAt = null))
        assertTrue(controller.awaitingStartingLevel)
        controller.tick(2_000_000L)
        // An unauthorized refresh failure clears the token, the persisted session and the
        // starting-level flag together.
        finish!!(Result.failure(AuthException("Invalid or expired refresh token", unauthorized = true)))
        assertEquals(AuthLifecycle.SignedOut, controller.lifecycle)
        assertNull(controller.token)
        assertNull(stored.get())
        assertFalse(controller.awaitingStartingLevel)
    }
}
