package valtaren.zungjunggame.net

import valtaren.zungjunggame.persist.AuthPersistedSession
import valtaren.zungjunggame.state.StateSlot

/**
 * The held auth session: the access token in memory only, the refresh token and user also in
 * [slot], so a cold start resumes through a refresh.
 */
class AuthSession(private val slot: StateSlot<AuthPersistedSession>) {

    /** Lifecycle diagnostics; tokens appear only as [tokenId]. */
    var lifecycleLog: ((String) -> Unit)? = null

    var token: String? = null
        private set
    var refreshToken: String? = null
        private set
    var user: AuthUser? = null
        private set

    /** Signed in while an access token is held. */
    val isSignedIn: Boolean
        get() = token != null

    /** Restores a stored session; it holds no access token until a refresh. */
    fun load(persisted: AuthPersistedSession?) {
        // The access token is never restored from storage, so isSignedIn stays false until a
        // refresh.
        token = null
        refreshToken = persisted?.refreshToken
        user = persisted?.user
        lifecycleLog?.invoke("load stored=${persisted != null}")
    }

    fun signIn(login: AuthLogin) = install(login, "sign in")

    fun applyRefreshed(login: AuthLogin) = install(login, "refresh")

    fun updateUser(user: AuthUser) {
        this.user = user
        persist()
    }

    fun signOut() {
        token = null
        refreshToken = null
        user = null
        // The stored record is cleared directly, not through persist.
        slot.clear()
        lifecycleLog?.invoke("sign out")
    }

    private fun install(login: AuthLogin, label: String) {
        // A blank access token counts as none, so the caller sees no session.
        token = login.token.takeIf { it.isNotBlank() }
        refreshToken = login.refreshToken
        user = login.user
        persist()
        lifecycleLog?.invoke("$label user=${login.user.id} token=${tokenId(login.token)}")
    }

    private fun persist() {
        val refresh = refreshToken
        val current = user
        // The stored record needs a refresh token and a user; without them nothing is kept.
        if (refresh.isNullOrBlank() || current == null) slot.clear()
        else slot.set(AuthPersistedSession(refresh, current))
    }

    companion object {
        /** A short fingerprint of [token] for logs: the first 8 hex digits of its SHA-256. */
        fun tokenId(token: String): String = sha256(token.encodeToByteArray()).toHex().take(8)
    }
}
