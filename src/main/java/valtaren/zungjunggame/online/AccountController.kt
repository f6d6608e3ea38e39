package valtaren.zungjunggame.online

import com.badlogic.gdx.utils.TimeUtils
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.i18n.LocaleBus
import valtaren.zungjunggame.net.AccessJwt
import valtaren.zungjunggame.net.AliasPolicy
import valtaren.zungjunggame.net.AuthApi
import valtaren.zungjunggame.net.AuthException
import valtaren.zungjunggame.net.AuthLogin
import valtaren.zungjunggame.net.AuthRefreshGate
import valtaren.zungjunggame.net.AuthSession
import valtaren.zungjunggame.net.AuthUser
import valtaren.zungjunggame.net.GoogleChallenge
import valtaren.zungjunggame.net.GoogleVerifier
import valtaren.zungjunggame.net.MatchHistoryClient
import valtaren.zungjunggame.net.NoticeListClient
import valtaren.zungjunggame.net.NotificationPrefsClient
import valtaren.zungjunggame.net.PresenceClient
import valtaren.zungjunggame.net.ShadowRankedAttemptsClient
import valtaren.zungjunggame.net.ShadowRankedHandsClient
import valtaren.zungjunggame.platform.GoogleAuthProvider
import valtaren.zungjunggame.platform.GoogleSignInCancelled
import valtaren.zungjunggame.platform.GoogleSignInException
import valtaren.zungjunggame.platform.PlatformTimeZone
import valtaren.zungjunggame.state.StateSlot

/**
 * Owns the signed-in account lifecycle *above* [PresenceClient]: Google sign-in, the
 * first-login alias and starting-level gates, token refresh, session-wide [AuthLifecycle],
 * and the “am I authenticated” queries the UI asks. [PresenceClient] only runs the
 * in-session poll once handed a live Bearer token.
 *
 * @param refreshRequester presents a refresh token and resolves a fresh [AuthLogin].
 * @property profileRequester resolves the authoritative [AuthUser] for a given token.
 * @property matchHistory Optional client whose rows are cleared on log-out.
 */
internal class AccountController(
  /** Current access-JWT session (primary token store), exposed read-only. */
  val authSession: AuthSession,
  private val presenceClient: PresenceClient,
  /** Entry chrome + overlays. */
  private val view: View,
  refreshRequester: (String, (Result<AuthLogin>) -> Unit) -> Unit =
    { refreshToken, done -> AuthApi.refresh(refreshToken, done) },
  private val logoutRequester: (String, (Result<Unit>) -> Unit) -> Unit = { accessToken, done ->
    AuthApi.logout(accessToken, done)
  },
  private val profileRequester: (String, (Result<AuthUser>) -> Unit) -> Unit = { _, _ -> },
  /** Match history: cleared on log-out and expiry. */
  private val matchHistory: MatchHistoryClient? = null,
  /** Shadow Ranked attempts: reloaded on re-auth, cleared on log-out/expiry. */
  private val shadowRankedAttempts: ShadowRankedAttemptsClient? = null,
  /** Shadow Ranked hands: reloaded on re-auth, cleared on log-out/expiry. */
  private val shadowRankedHands: ShadowRankedHandsClient? = null,
  /** Reset on log-out. */
  private val shadowRankedStarter: ShadowRankedStarter? = null,
  /** Notices: cleared on log-out and expiry. */
  private val noticeList: NoticeListClient? = null,
  /** Forwards the signed-in locale to notification prefs. */
  private val notificationPrefs: NotificationPrefsClient? = null,
  /** Lifecycle diagnostics only. */
  val logLifecycle: ((String) -> Unit)? = null,
  /** Injected for deterministic tests; production uses wall-clock ms. */
  private val clock: () -> Long = { TimeUtils.millis() },
  /** Fires after an explicit log-out. */
  private val onLogOut: () -> Unit = {},
  /** Fires after a session is installed (cold restore / login / refresh / retry). */
  private val onSessionEstablished: () -> Unit = {},
  /** Fires when the held session expires. */
  private val onSessionDropped: () -> Unit = {},
  /** Platform Google ID-token provider. */
  private val googleAuth: GoogleAuthProvider = GoogleAuthProvider.create(),
  /** Nonce fetch + id_token exchange ([AuthApi] by default). */
  private val googleChallengeRequester: (String, String, (Result<GoogleChallenge>) -> Unit) -> Unit =
    { clientId, hash, done -> AuthApi.googleChallenge(clientId, hash, done) },
  private val googleExchangeRequester: (String, String, (Result<AuthLogin>) -> Unit) -> Unit =
    { verifier, idToken, done -> AuthApi.googleExchange(verifier, idToken, done) },
  /** Alias rename — used by the first-login gate and the alias-edit card. */
  private val aliasUpdateRequester: (String, String, (Result<AuthUser>) -> Unit) -> Unit =
    { accessToken, displayName, done -> AuthApi.updateAlias(accessToken, displayName, done) },
  /** Voluntary starting-level set. */
  private val startingLevelRequester: (String, String, (Result<AuthUser>) -> Unit) -> Unit =
    { accessToken, level, done -> AuthApi.setStartingLevel(accessToken, level, done) },
  private val firstLoginPrompts: StateSlot<Set<String>>,
) {
  companion object {
    /** Refresh once the access token is this close to expiry. */
    internal const val REFRESH_SKEW_MS: Long = 90_000L

    /** Delay before retrying a refresh that failed transiently. */
    internal const val REFRESH_RETRY_MS: Long = 30_000L
  }

  // This is the authGeneration value current when the active refresh started. It is compared in
  // onRefreshResult.
  private var refreshGeneration: Int = 0

  // This counter increases on every sign-in start, cancel, failure, expiry, refresh start and
  // log-out. Callbacks compare the value they captured against it.
  private var authGeneration = 0

  private val refreshGate = AuthRefreshGate(refreshRequester)
  var lifecycle: AuthLifecycle = AuthLifecycle.SignedOut
    private set

  var googleSignInStep: GoogleSignInStep = GoogleSignInStep.Idle
    private set

  // Pushes locale changes to notification prefs while signed in.
  private val localeListener = LocaleBus.Listener { locale ->
    val token = authSession.token
    // Checked on each locale event, not once at registration. A signed-out change is dropped and
    // not queued.
    if (authSession.isSignedIn && token != null) {
      notificationPrefs?.setLanguage(token, locale.tag, PlatformTimeZone.id())
    }
  }

  init {
    // Every account-scoped client reports 401s through this one method, so rotation and expiry are
    // decided in a single place.
    presenceClient.onUnauthorized = ::onUnauthorized
    matchHistory?.onUnauthorized = ::onUnauthorized
    shadowRankedAttempts?.onUnauthorized = ::onUnauthorized
    shadowRankedHands?.onUnauthorized = ::onUnauthorized
    noticeList?.onUnauthorized = ::onUnauthorized
    notificationPrefs?.onUnauthorized = ::onUnauthorized
    LocaleBus.addListener(localeListener)
  }

  /** Alias prompt after the first sign-in is showing. */
  var awaitingFirstLoginAlias: Boolean = false
    private set

  /** Starting-level picker is showing. */
  var awaitingStartingLevel: Boolean = false
    private set

  /** Inline error on the sign-in card row; cleared when the next attempt starts. */
  var lastAuthError: AuthError? = null
    private set

  // Not before this time (ms) is a failed refresh retried.
  private var refreshRetryAtMs: Long? = null

  // Held token already retried once after a 401 on an older token.
  private var retriedUnderToken: String? = null

  /** Resume a stored session: enter it directly, or refresh it if only a refresh token is held. */
  fun restoreSession() {
    val restoredToken = authSession.token
    if (authSession.isSignedIn && restoredToken != null) {
      // When the entry surface is occupied, the gates are skipped entirely and the restored
      // session goes straight to presence. They can reappear on a later refresh via
      // applyRefreshedSession.
      if (view.isEntrySurfaceFree) {
        if (beginFirstLoginAliasIfNeeded()) return
        if (beginStartingLevelIfNeeded()) return
      }
      startPresence(restoredToken)
      return
    }
    if (!authSession.refreshToken.isNullOrBlank()) {
      beginRefresh()
    }
  }

  fun cancelSignIn() {
    // Bumping the generation drops any in-flight sign-in callback.
    if (lifecycle == AuthLifecycle.SigningIn) {
      bumpAuth()
      lifecycle = AuthLifecycle.SignedOut
      googleSignInStep = GoogleSignInStep.Idle
    }
    googleAuth.cancel()
  }

  fun beginGoogleSignIn() {
    if (lifecycle != AuthLifecycle.SignedOut) return
    lastAuthError = null
    if (!googleSignInAvailable) {
      lastAuthError = AuthError("Google Sign-In is not available on this platform", retryable = false)
      logLifecycle?.invoke("google sign-in unavailable")
      return
    }
    val verifier = GoogleVerifier.generate()
    val codeChallenge = GoogleVerifier.sha256Hex(verifier)
    val clientId = googleAuth.clientId
    lifecycle = AuthLifecycle.SigningIn
    googleSignInStep = GoogleSignInStep.Challenging
    val gen = bumpAuth()
    logLifecycle?.invoke("google sign-in start")
    googleChallengeRequester(clientId, codeChallenge) { result ->
      if (gen != authGeneration) return@googleChallengeRequester
      result
        .onSuccess { challenge -> requestGoogleIdToken(gen, verifier, challenge.nonce) }
        .onFailure { err -> failGoogleSignIn(err) }
    }
  }

  val googleSignInAvailable: Boolean
    get() = googleAuth.isAvailable && googleAuth.clientId.isNotBlank()

  private fun requestGoogleIdToken(gen: Int, verifier: String, nonce: String?) {
    // Checked again on entry as well as inside the callback, because the step can be reached from
    // a callback that ran just before a bump.
    if (gen != authGeneration) return
    googleSignInStep = GoogleSignInStep.AwaitingGoogle
    googleAuth.requestIdToken(expectedNonce = nonce) { idResult ->
      if (gen != authGeneration) return@requestIdToken
      idResult
        .onSuccess { idToken -> exchangeGoogle(gen, verifier, idToken) }
        .onFailure { err -> failGoogleSignIn(err) }
    }
  }

  private fun exchangeGoogle(gen: Int, verifier: String, idToken: String) {
    if (gen != authGeneration) return
    googleSignInStep = GoogleSignInStep.Exchanging
    googleExchangeRequester(verifier, idToken) { result ->
      if (gen != authGeneration) return@googleExchangeRequester
      result
        .onSuccess { signed -> completeSignIn(signed) }
        .onFailure { err -> failGoogleSignIn(err) }
    }
  }

  private fun completeSignIn(signed: AuthLogin) {
    googleSignInStep = GoogleSignInStep.Idle
    lastAuthError = null
    refreshRetryAtMs = null
    retriedUnderToken = null
    authSession.signIn(signed)
    // If signIn leaves no access token, the attempt ends as SignedOut without an error and without
    // starting presence.
    val accessToken = authSession.token ?: run {
      lifecycle = AuthLifecycle.SignedOut
      return
    }
    // Order matters: the alias gate comes first, then the starting level, then the lobby. Each
    // gate returns true when it took over the screen.
    if (beginFirstLoginAliasIfNeeded()) return
    if (beginStartingLevelIfNeeded()) return
    enterLobby(accessToken)
  }

  /**
   * Accept the current alias from the first-login card, then continue to the
   * starting-level prompt or the lobby.
   */
  fun confirmFirstLoginAlias() {
    // The busy flag blocks confirming while a rename is in flight, so the prompt cannot close
    // under a pending reply.
    if (!awaitingFirstLoginAlias || view.isFirstLoginAliasBusy) return
    val user = authSession.user ?: return
    val accessToken = authSession.token ?: return
    dismissFirstLoginPrompt(user.id)
    awaitingFirstLoginAlias = false
    view.hideFirstLoginAlias()
    if (beginStartingLevelIfNeeded()) return
    enterLobby(accessToken)
  }

  /** Identical to [confirmFirstLoginAlias]. */
  fun cancelFirstLoginAlias() {
    if (!awaitingFirstLoginAlias || view.isFirstLoginAliasBusy) return
    confirmFirstLoginAlias()
  }

  /**
   * Submit / skip from the first-login card.
   *
   * An unchanged name keeps the current alias and continues *without* an alias
   * request. Any changed draft goes to [patchFirstLoginAlias].
   */
  fun submitFirstLoginAlias() {
    if (!awaitingFirstLoginAlias || view.isFirstLoginAliasBusy) return
    val draft = view.firstLoginAliasText.trim()
    if (draft.isEmpty()) {
      view.setFirstLoginAliasError(L10n.get("alias.error_required"))
      return
    }
    val user = authSession.user
    val current = user?.displayName?.trim()
    // Comparison is after trim on both sides. A draft differing only in surrounding spaces counts
    // as unchanged and sends no request.
    if (draft == current) {
      // Unchanged: accept the current alias, no request.
      confirmFirstLoginAlias()
      return
    }
    // The order of the checks fixes which error shows: required first, then too short, then too
    // long.
    if (!AliasPolicy.meetsMinimum(draft)) {
      view.setFirstLoginAliasError(L10n.get("alias.error_too_short"))
      return
    }
    if (!AliasPolicy.withinLimits(draft)) {
      view.setFirstLoginAliasError(L10n.get("alias.error_too_long"))
      return
    }
    patchFirstLoginAlias(draft)
  }

  /**
   * Open the in-lobby “Edit alias” card, seeded from the current
   * [AuthUser.displayName].
   */
  fun beginAliasEdit() {
    if (!isSignedIn || awaitingFirstLoginAlias) return
    if (view.isAliasEditBusy) return
    view.showAliasEdit(authSession.user?.displayName.orEmpty())
  }

  /** Dismiss the in-lobby “Edit alias” card unless an alias update is in flight. */
  fun cancelAliasEdit() {
    if (view.isAliasEditBusy) return
    view.cancelAliasEdit()
  }

  /**
   * Submit the in-lobby “Edit alias” card. Unchanged closes without a request.
   * Success applies the returned [AuthUser] into [AuthSession].
   */
  fun submitAliasEdit() {
    if (!isSignedIn || awaitingFirstLoginAlias) return
    if (!view.isAliasEditVisible || view.isAliasEditBusy) return
    val draft = view.aliasEditText.trim()
    if (draft.isEmpty()) {
      view.setAliasEditError(L10n.get("alias.error_required"))
      return
    }
    val current = authSession.user?.displayName?.trim()
    if (draft == current) {
      view.cancelAliasEdit()
      return
    }
    if (!AliasPolicy.meetsMinimum(draft)) {
      view.setAliasEditError(L10n.get("alias.error_too_short"))
      return
    }
    if (!AliasPolicy.withinLimits(draft)) {
      view.setAliasEditError(L10n.get("alias.error_too_long"))
      return
    }
    val accessToken = authSession.token ?: return
    view.setAliasEditBusy(true)
    // The generation is captured at send time, so a sign-out or refresh-driven expiry before the
    // reply makes the reply a no-op.
    val gen = authGeneration
    aliasUpdateRequester(accessToken, draft) { result ->
      if (gen != authGeneration) return@aliasUpdateRequester
      result
        .onSuccess { updated ->
          authSession.updateUser(updated)
          view.cancelAliasEdit()
          logLifecycle?.invoke("alias updated user=${updated.id}")
        }
        .onFailure { err ->
          if ((err as? AuthException)?.unauthorized == true) {
            onUnauthorized(accessToken)
          } else {
            view.setAliasEditError(err.message ?: L10n.get("alias.error_generic"))
          }
        }
    }
  }

  /** Send a changed first-login alias; success dismisses the prompt for this user. */
  private fun patchFirstLoginAlias(displayName: String) {
    val accessToken = authSession.token ?: return
    view.setFirstLoginAliasBusy(true)
    val gen = authGeneration
    aliasUpdateRequester(accessToken, displayName) { result ->
      if (gen != authGeneration || !awaitingFirstLoginAlias) return@aliasUpdateRequester
      result
        .onSuccess { user ->
          dismissFirstLoginPrompt(user.id)
          authSession.updateUser(user)
          awaitingFirstLoginAlias = false
          view.hideFirstLoginAlias()
          if (beginStartingLevelIfNeeded()) return@onSuccess
          enterLobby(accessToken)
        }
        .onFailure { err ->
          if ((err as? AuthException)?.unauthorized == true) {
            onUnauthorized(accessToken)
          } else {
            view.setFirstLoginAliasError(err.message ?: L10n.get("alias.error_generic"))
          }
        }
    }
  }

  private fun beginFirstLoginAliasIfNeeded(): Boolean {
    val user = authSession.user ?: return false
    if (!user.needsFirstLoginAlias()) return false
    // The prompt is shown at most once per user id. The set persists through firstLoginPrompts,
    // and ids are added when the prompt is confirmed or a rename succeeds.
    if (user.id in firstLoginPrompts.requireValue()) return false
    if (!view.isEntrySurfaceFree) return false
    awaitingFirstLoginAlias = true
    lifecycle = AuthLifecycle.SignedIn
    googleSignInStep = GoogleSignInStep.Idle
    view.hidePresence()
    view.hideMenu()
    view.showFirstLoginAlias(user.displayName)
    logLifecycle?.invoke("first-login alias prompt user=${user.id}")
    return true
  }

  private fun beginStartingLevelIfNeeded(): Boolean {
    val user = authSession.user ?: return false
    if (!user.needsStartingLevel()) return false
    if (!view.isEntrySurfaceFree) return false
    awaitingStartingLevel = true
    lifecycle = AuthLifecycle.SignedIn
    googleSignInStep = GoogleSignInStep.Idle
    view.hidePresence()
    view.hideMenu()
    view.showStartingLevel()
    logLifecycle?.invoke("starting level prompt user=${user.id}")
    return true
  }

  /**
   * Open the voluntary starting-level prompt for the signed-in account, if the
   * account still needs a starting level.
   */
  fun showStartingLevelPrompt() {
    // Unlike the login gate, this path does not check isEntrySurfaceFree or change lifecycle. It
    // only opens the picker for an account already signed in.
    if (!isSignedIn) return
    val user = authSession.user ?: return
    if (!user.needsStartingLevel()) return
    awaitingStartingLevel = true
    view.hideMenu()
    view.showStartingLevel()
    logLifecycle?.invoke("starting level prompt user=${user.id}")
  }

  /** Submit the starting-level picker choice. */
  fun setStartingLevel(level: String) {
    if (!awaitingStartingLevel || view.isStartingLevelBusy) return
    val accessToken = authSession.token ?: return
    view.setStartingLevelBusy(true)
    val gen = authGeneration
    startingLevelRequester(accessToken, level) { result ->
      if (gen != authGeneration || !awaitingStartingLevel) return@startingLevelRequester
      result
        .onSuccess { user ->
          view.hideStartingLevel()
          awaitingStartingLevel = false
          authSession.updateUser(user)
          enterLobby(accessToken)
          logLifecycle?.invoke("starting level set user=${user.id} level=$level rating=${user.eloRating}")
        }
        .onFailure { err ->
          if ((err as? AuthException)?.unauthorized == true) {
            onUnauthorized(accessToken)
          } else {
            view.setStartingLevelError(err.message ?: L10n.get("starting_level.error_generic"))
          }
        }
    }
  }

  private fun dismissFirstLoginPrompt(userId: String) {
    // A blank id is never stored, so such a user is prompted again. An id already present causes
    // no write.
    if (userId.isBlank()) return
    val store = firstLoginPrompts.requireValue()
    if (userId in store) return
    firstLoginPrompts.set(store + userId)
  }

  private fun enterLobby(accessToken: String) {
    awaitingFirstLoginAlias = false
    view.hideFirstLoginAlias()
    startPresence(accessToken)
    view.hideMenu()
    view.showPresence()
  }

  /**
   * Hand a live token to presence, then warm identity + history surfaces.
   * The first-login alias gate must pass before calling this.
   */
  private fun startPresence(accessToken: String) {
    // The lifecycle becomes SignedIn and presence starts before onSessionEstablished, so listeners
    // observe a running presence client.
    enterSignedIn(accessToken)
    logLifecycle?.invoke("presence start user=${authSession.user?.id}")
    onSessionEstablished()
    refreshAccountSurfaces()
  }

  private fun failGoogleSignIn(err: Throwable) {
    // The bump stops any remaining step of this attempt from running after the failure is
    // reported.
    bumpAuth()
    lifecycle = AuthLifecycle.SignedOut
    googleSignInStep = GoogleSignInStep.Idle
    // A user cancel is not reported as an error.
    if (err is GoogleSignInCancelled) {
      lastAuthError = null
      logLifecycle?.invoke("google sign-in cancelled")
      return
    }
    lastAuthError = toAuthError(err)
    logLifecycle?.invoke("google sign-in failed retryable=${lastAuthError?.retryable}")
  }

  private fun toAuthError(err: Throwable): AuthError {
    // Mapping: GoogleSignInException decides for itself. AuthException is retryable only when
    // rate-limited or wrapping a cause. IllegalStateException is never retryable. Anything else is
    // treated as retryable.
    val retryable = when (err) {
      is GoogleSignInException -> err.retryable
      is AuthException -> err.rateLimited || err.cause != null
      is IllegalStateException -> false
      else -> true
    }
    return AuthError(message = err.message ?: "Google sign-in failed", retryable = retryable)
  }

  private fun enterSignedIn(accessToken: String) {
    lifecycle = AuthLifecycle.SignedIn
    googleSignInStep = GoogleSignInStep.Idle
    presenceClient.start(accessToken)
  }
  // =====================================================================
  // Invalidation
  // =====================================================================

  /** The single recovery path for a 401 from any account-scoped client. */
  fun onUnauthorized(usedToken: String? = null) {
    val held = authSession.token
    // A 401 on a token other than the held one comes from an earlier pair and
    // must not expire the session that has since rotated in:
    //
    //   * a refresh is in flight → join it via [beginRefresh]
    //   * no refresh in flight → retry the held token exactly ONCE
    //     ([retriedUnderToken]).
    if (usedToken != null && held != null && usedToken != held) {
      logLifecycle?.invoke("401 on token=${AuthSession.tokenId(usedToken)} (held ${AuthSession.tokenId(held)}) → retry, no rotation")
      // Joining an in-flight refresh is preferred over a retry, because that refresh will install
      // a newer pair anyway.
      if (refreshGate.inFlight) {
        beginRefresh()
      } else if (retriedUnderToken != held) {
        retriedUnderToken = held
        retryUnderHeldToken(held)
      }
      return
    }
    // While a refresh token is held, a 401 triggers a refresh instead of ending
    // the session. Only a session lacking a refresh token is expired.
    if (authSession.refreshToken.isNullOrBlank()) {
      logLifecycle?.invoke("401 → signOut")
      expireSession()
    } else {
      logLifecycle?.invoke("401 → refresh")
      beginRefresh()
    }
  }

  /** Retry the held pair exactly once (see [onUnauthorized]) — no rotation. */
  private fun retryUnderHeldToken(held: String) {
    // Clearing the retry window lets a refresh start immediately if the retried token also fails
    // with an unrelated 401.
    refreshRetryAtMs = null
    shadowRankedAttempts?.load(held)
    shadowRankedHands?.reload(held)
    onSessionEstablished()
    if (presenceClient.signedIn) presenceClient.replaceToken(held) else presenceClient.start(held)
    presenceClient.requestNow()
    refreshAccountSurfaces()
  }

  fun expireSession(hidePresence: Boolean = true) {
    // bumpAuth runs first so every pending sign-in, alias, level or refresh callback becomes stale
    // before state is torn down.
    bumpAuth()
    googleAuth.cancel()
    refreshRetryAtMs = null
    // Reset the one-shot retry so a later session can use it again.
    retriedUnderToken = null
    lifecycle = AuthLifecycle.SignedOut
    googleSignInStep = GoogleSignInStep.Idle
    // A 401 during the first-login prompt abandons it.
    awaitingFirstLoginAlias = false
    awaitingStartingLevel = false
    presenceClient.stop()
    matchHistory?.clear()
    shadowRankedAttempts?.clear()
    shadowRankedHands?.clear()
    noticeList?.clear()
    notificationPrefs?.clear()
    authSession.signOut()
    view.hideFirstLoginAlias()
    view.hideStartingLevel()
    view.cancelAliasEdit()
    onSessionDropped()
    if (hidePresence) view.hidePresence()
  }

  /** Periodic check: refresh when a retry is due or the access token is near expiry. */
  fun tick(nowMs: Long = clock()) {
    // Serialises concurrent tick calls against each other only. The other members of this class do
    // not take this lock.
    synchronized(this) {
      val retrying = refreshRetryAtMs != null
      if (retrying || lifecycle == AuthLifecycle.SignedIn) {
        if (!authSession.refreshToken.isNullOrBlank()) {
          // A due retry takes priority over the expiry check. beginRefresh still returns early
          // while clock() is before refreshRetryAtMs, so this fires at most once per tick after
          // the 30 s window.
          if (retrying) {
            beginRefresh()
            return
          }
          val access = authSession.token
          if (access != null) {
            val exp = AccessJwt.expiresAtEpochSeconds(access)
            // exp is in epoch seconds and nowMs in milliseconds, hence the 1000L factor. For
            // example, exp = 1_000 gives 1_000_000 ms; at nowMs = 910_000 the gap is 90_000, which
            // is not above REFRESH_SKEW_MS, so a refresh starts. A token already past expiry gives
            // a negative gap and also refreshes. A token with no readable exp never triggers here.
            if (exp != null && 1000L * exp - nowMs <= REFRESH_SKEW_MS) {
              beginRefresh()
              return
            }
          }
        }
      }
    }
  }

  // =====================================================================
  // Refresh
  // =====================================================================

  /** Begin / join a refresh. A token-less session simply signs out. */
  private fun beginRefresh() {
    val held = authSession.refreshToken?.takeIf(String::isNotBlank) ?: run {
      logLifecycle?.invoke("refresh: no stored token, signing out")
      expireSession()
      return
    }
    // A pending retry window is honoured.
    val retryAt = refreshRetryAtMs
    // Inside the retry window every caller is silently ignored, including 401 recovery. The
    // session stays as it is until the window passes.
    if (retryAt != null && clock() < retryAt) return
    if (refreshGate.inFlight) {
      // Join the in-flight refresh; lifecycle and generation are already set.
      refreshGate.request(held, ::onRefreshResult)
      return
    }
    logLifecycle?.invoke("refresh: presenting token=${AuthSession.tokenId(held)}")
    lifecycle = AuthLifecycle.Refreshing
    // The generation is bumped before the request is sent, so a result from any earlier refresh or
    // sign-in attempt fails the check in onRefreshResult.
    refreshGeneration = bumpAuth()
    refreshGate.request(held, ::onRefreshResult)
  }

  /**
   * The [AuthRefreshGate] deliverer. Results from a stale generation or
   * outside [AuthLifecycle.Refreshing] are dropped.
   */
  private fun onRefreshResult(result: Result<AuthLogin>) {
    // Both checks must pass. refreshGeneration is only set when a fresh refresh starts, so any
    // later bumpAuth (sign-out, cancel, a new sign-in) makes this result stale. Leaving Refreshing
    // by any other path also drops it.
    if (refreshGeneration != authGeneration || lifecycle != AuthLifecycle.Refreshing) return
    result
      .onSuccess { signed ->
        applyRefreshedSession(signed)
        // While the alias prompt is open, presence was not started, so polling and surface warm-up
        // wait for enterLobby.
        if (!awaitingFirstLoginAlias) {
          presenceClient.requestNow()
          refreshAccountSurfaces()
        }
        logLifecycle?.invoke("refresh ok user=${signed.user.id}")
      }
      .onFailure { throwable ->
        val cause = throwable.message ?: throwable.javaClass.simpleName
        if ((throwable as? AuthException)?.unauthorized == true) {
          // A rejected refresh token can never be presented again: sign out.
          logLifecycle?.invoke("refresh rejected ($cause) → signOut")
          expireSession()
        } else {
          // Transient failure: keep the session, bounded retry instead.
          lifecycle = if (authSession.isSignedIn) AuthLifecycle.SignedIn else AuthLifecycle.SignedOut
          // Example: a failure at clock() = 100_000 sets the next allowed attempt at 130_000. tick
          // then retries on the first call at or after that time.
          refreshRetryAtMs = clock() + REFRESH_RETRY_MS
          logLifecycle?.invoke("refresh failed ($cause) → session kept, retry in ${REFRESH_RETRY_MS / 1000}s")
        }
      }
  }

  private fun bumpAuth(): Int = ++authGeneration

  private fun applyRefreshedSession(signed: AuthLogin) {
    refreshRetryAtMs = null
    retriedUnderToken = null
    authSession.applyRefreshed(signed)
    val accessToken = signed.token
    shadowRankedAttempts?.load(accessToken)
    shadowRankedHands?.reload(accessToken)
    onSessionEstablished()
    lifecycle = AuthLifecycle.SignedIn
    // A prompt that is already open is left as it is. Only the tokens and shadow-ranked data are
    // rotated underneath it, and presence is not started behind it.
    if (awaitingFirstLoginAlias || awaitingStartingLevel) return
    if (beginFirstLoginAliasIfNeeded()) return
    if (beginStartingLevelIfNeeded()) return
    // replaceToken keeps a running presence session on the new token. start is used only when
    // presence was never started, for example after a cold restore that went straight to refresh.
    if (presenceClient.signedIn) presenceClient.replaceToken(accessToken) else presenceClient.start(accessToken)
  }

  fun refreshAccountSurfaces() {
    val accessToken = authSession.token ?: return
    // A 401 means the access token is dead. A stale success that raced in under
    // a since-rotated token is dropped without clobbering the fresh summary.
    profileRequester(accessToken) { result ->
      result
        .onSuccess { user ->
          if (authSession.token == accessToken) authSession.updateUser(user)
        }
        .onFailure { if ((it as? AuthException)?.unauthorized == true) onUnauthorized(accessToken) }
    }
    matchHistory?.refreshRecent(accessToken)
    notificationPrefs?.refresh(accessToken, L10n.currentLocale.tag, PlatformTimeZone.id())
  }

  /**
   * Overwrite the signed-in [AuthUser.eloRating] with a fresh server rating.
   * A signed-out call is a no-op.
   */
  fun applyElo(newRating: Double) {
    val user = authSession.user ?: return
    authSession.updateUser(user.copy(eloRating = newRating))
  }

  fun logOut() {
    // The token is read before signOut clears it, because stopAndLeave and the server log-out call
    // below both need it.
    val accessToken = authSession.token
    bumpAuth()
    googleAuth.cancel()
    logLifecycle?.invoke("presence stop logout")
    // stopAndLeave runs before the credential state is cleared. The later clearCredentialState
    // comment depends on this order.
    presenceClient.stopAndLeave(accessToken)
    // Without it a later sign-in on a shared device inherits the find selection.
    presenceClient.resetFindSelection()
    matchHistory?.clear()
    shadowRankedAttempts?.clear()
    shadowRankedHands?.clear()
    shadowRankedStarter?.reset()
    noticeList?.clear()
    notificationPrefs?.clear()
    authSession.signOut()
    lifecycle = AuthLifecycle.SignedOut
    refreshRetryAtMs = null
    retriedUnderToken = null
    googleSignInStep = GoogleSignInStep.Idle
    awaitingFirstLoginAlias = false
    awaitingStartingLevel = false
    lastAuthError = null
    view.hideFirstLoginAlias()
    view.hideStartingLevel()
    // The alias-edit card must not survive a session switch.
    view.cancelAliasEdit()
    view.hidePresence()
    onLogOut()
    // Discard the platform credential selection after the stopAndLeave snapshot.
    googleAuth.clearCredentialState()
    if (!accessToken.isNullOrBlank()) {
      // Fire-and-forget: local state is already signed out, and the server's reply is ignored
      // whether it succeeds or fails.
      logoutRequester(accessToken) { }
    }
  }

  fun getUser(): AuthUser? = authSession.user
  val token: String? get() = authSession.token

  val eloRating: Double? get() = authSession.user?.eloRating
  val signedInLabel: String? get() = authSession.user?.identityLabel()
  val isSignedIn: Boolean
    get() = authSession.isSignedIn

  /** The UI seams this controller calls back into. */
  interface View {
    /** Hide the menu/entry chrome on first-login + starting-level prompts. */
    fun hideMenu() {}

    /** Whether the entry surface is free to show an auth prompt. */
    val isEntrySurfaceFree: Boolean get() = true

    /** First-login alias prompt. */
    val isFirstLoginAliasVisible: Boolean get() = false
    val isFirstLoginAliasBusy: Boolean get() = false
    val firstLoginAliasText: String get() = ""
    fun showFirstLoginAlias(displayName: String) {}
    fun hideFirstLoginAlias() {}
    fun setFirstLoginAliasBusy(busy: Boolean) {}
    fun setFirstLoginAliasError(message: String) {}

    /** Signed-in alias-edit card. */
    val isAliasEditVisible: Boolean get() = false
    val isAliasEditBusy: Boolean get() = false
    val aliasEditText: String get() = ""
    fun showAliasEdit(displayName: String) {}
    fun cancelAliasEdit() {}
    fun setAliasEditBusy(busy: Boolean) {}
    fun setAliasEditError(message: String) {}

    /** Starting-level prompt overlay. */
    val isStartingLevelVisible: Boolean get() = false
    val isStartingLevelBusy: Boolean get() = false
    fun showStartingLevel() {}
    fun hideStartingLevel() {}
    fun setStartingLevelBusy(busy: Boolean) {}
    fun setStartingLevelError(message: String) {}

    /** Hides the lobby panel while the auth chrome owns the screen. */
    fun hidePresence()

    /** Shows the lobby panel. */
    fun showPresence()
  }
}
