package valtaren.zungjunggame.online

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.net.AuthSession
import valtaren.zungjunggame.net.MatchHistoryClient
import valtaren.zungjunggame.net.MatchSummary
import valtaren.zungjunggame.net.MatchmakingCooldown
import valtaren.zungjunggame.net.NoticeListClient
import valtaren.zungjunggame.net.NotificationPrefsClient
import valtaren.zungjunggame.net.PresenceActivity
import valtaren.zungjunggame.net.PresenceClient
import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.net.TableTicket
import valtaren.zungjunggame.platform.PresenceScheduler
import valtaren.zungjunggame.session.hosts.MatchPhase
import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.online.ConnectionFailure
import valtaren.zungjunggame.session.online.OnlinePlayHost
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.stack.OnlineTab
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Online-play lifecycle: composes a single [PresenceClient] for the account
 * and at most one active [OnlinePlayHost] (table game). Presence snapshots
 * drive table entry and exit, and the reason a table ended is kept as a
 * [HomeNotice] for Home to show.
 */
class OnlineCoordinator(
    val authSession: AuthSession,
    val presenceClient: PresenceClient,
    val matchHistory: MatchHistoryClient = MatchHistoryClient(),
    /** Inbox fetcher, owned alongside [matchHistory]. */
    val noticeList: NoticeListClient = NoticeListClient(),
    /** Fires when [noticeList] reports changed notices. */
    private val onNoticesChanged: () -> Unit = {},
    /** Server-synced notification preferences. */
    val notificationPrefs: NotificationPrefsClient,
    private val onlineTableId: StateSlot<String>,
    /** Platform timer driving the waiting cadence + foreground state. */
    val presenceScheduler: PresenceScheduler = PresenceScheduler.create(),
    /** Fresh client per table entry; `startsAway` marks a table entered
     *  while the app is not visible (see [OnlinePlayHost.startsAway]). */
    private val hostFactory: (String, String, Boolean, () -> Unit) -> OnlinePlayHost =
        { tableId, accessToken, startsAway, onAwayExpired ->
            OnlinePlayHost(
                tableId = tableId,
                token = accessToken,
                onLeaveCallback = onAwayExpired,
                resolveToken = { authSession.token },
                initialAway = startsAway,
            )
        },
    /** Platform presentation of the away state. */
    private val away: OnlineAwayPort,
    /** Current host-session kind. Used to decide whether a presence seat
     *  may enter a table at all, and to bound the seated-but-unadopted
     *  state below. */
    private val sessionKind: () -> SessionKind,
    /** Notified when a table is joined or exited. */
    private val tablePort: OnlineTablePort,
    /** Restores the local world when online play is detached. */
    private val onRestoreLocalHost: () -> PlayHost,
    /** Asks for the starting-level prompt. */
    private val onStartingLevelPromptRequested: () -> Unit = {},
    /** Settled online matches reported by `/presence`. */
    private val onSettledMatch: (MatchSummary) -> Unit = {},
) : Disposable {

    /** The active table's host, or null when no table is seated. */
    var onlineHost: OnlinePlayHost? = null
        private set
    var lastLoggedTableId: String? = null
        private set
    var homeNotice: HomeNotice? = null
        private set

    /** True while the game is paused (backgrounded); gates [isAppVisible]. */
    var isAppPaused = false
        private set

    /** Last settled match id promoted from a `/presence` snapshot, so each
     *  result is applied to [matchHistory] only once. */
    private var appliedSettledMatchId: String? = null

    /** Start of an online session that has no adopted host yet; cleared
     *  after [ADOPTION_TIMEOUT_MS] by returning to the hub. */
    private var unadoptedTableSinceMs: Long? = null

    /** Bumped at every detach; a host's exit callback captures the
     *  generation it was created in, so a stale host can never detach
     *  a newer session. */
    private var hostGeneration = 0L
    private var disposed = false

    /** The remembered online table id, or null when none is stored. */
    private fun storedTableId(): String? =
        onlineTableId.requireValue().takeIf { it.isNotEmpty() }

    init {
        presenceClient.onSnapshot = { reconcilePresence() }
        noticeList.onNoticesChanged = onNoticesChanged
    }

    /** Visible only while not paused and the platform reports the app visible. */
    fun isAppVisible(): Boolean = !isAppPaused && presenceScheduler.isAppVisible()

    fun clearHomeNotice() {
        homeNotice = null
    }

    fun noteSessionExpired() {
        homeNotice = HomeNotice(HomeNoticeKind.SessionExpired)
    }

    /** True when presence reports us playing or seated at a table. */
    fun isSeated(): Boolean =
        presenceClient.snapshot?.self?.activity == PresenceActivity.Playing ||
            presenceClient.snapshot?.self?.table != null

    fun isServerShutdown(): Boolean =
        presenceClient.snapshot?.serverShutdown != null

    fun currentPresenceActivity(): PresenceActivity =
        if (presenceClient.waitingEnabled) PresenceActivity.Waiting else PresenceActivity.Idle

    /** Per-frame driver for the presence cadence; no-op while signed out. */
    fun tick(nowMs: Long) {
        if (!authSession.isSignedIn) return
        presenceClient.tick(nowMs, currentPresenceActivity())
        trackAdoptionDeadline(nowMs)
    }

    private fun trackAdoptionDeadline(nowMs: Long) {
        // An online session with no host gets ADOPTION_TIMEOUT_MS to be
        // adopted; after that the table is handed back to the hub.
        if (sessionKind() == SessionKind.Online && onlineHost == null) {
            // The first tick of an unadopted online session starts the clock, and the timeout is
            // measured from there. For example, it starts at 1000 and the table is handed back at
            // or after 21000.
            val since = unadoptedTableSinceMs
            if (since == null) {
                unadoptedTableSinceMs = nowMs
            } else if (nowMs - since >= ADOPTION_TIMEOUT_MS) {
                unadoptedTableSinceMs = null
                returnUnadoptedTableToHub()
            }
        } else {
            // Leaving the online session or adopting a host resets the clock, so a later unadopted
            // stretch gets the full timeout again.
            unadoptedTableSinceMs = null
        }
    }

    private fun returnUnadoptedTableToHub() {
        detachOnlinePlay(unloadGame = true)
        tablePort.tableExited()
    }

    private fun reportCooldownIfSearching(snap: PresenceSnapshot?) {
        val cooldown = snap?.self?.matchmakingCooldown ?: return
        // The cooldown is reported only while searching; it stops the search and records the
        // remaining seconds for Home.
        if (!presenceClient.waitingEnabled) return
        presenceClient.stopLooking()
        noteCooldown(cooldown.secondsRemaining)
    }

    /** Applies the latest presence snapshot to the table state. */
    fun reconcilePresence() {
        applySettledMatchFromPresence()
        if (onlineHost?.matchPhase?.isOver == true) away.hide()
        // An aborted table or one ended by server shutdown is left for good.
        val host = onlineHost
        // An aborted table, or one ended by shutdown, is left only from an online session; in
        // other session kinds the host stays until it is detached in some other way.
        if (
            host != null &&
            (host.matchPhase == MatchPhase.Aborted || host.shutdownEndedMatch) &&
            sessionKind() == SessionKind.Online
        ) {
            leaveOnlineTable()
            // This is cleared again after leaving, so a later seat at the same table id is logged
            // once more.
            lastLoggedTableId = null
            return
        }
        val snap = presenceClient.snapshot
        // Unseated players without a starting level are prompted for one;
        // waiting is switched off first.
        if (snap?.needsStartingLevel == true && snap.self?.table == null) {
            // Waiting is turned off before the prompt, so no match can be found while the level is
            // still unset.
            if (presenceClient.waitingEnabled) presenceClient.stopLooking()
            onStartingLevelPromptRequested()
        }
        // No matchmaking while the server is shutting down.
        if (snap?.serverShutdown != null && presenceClient.waitingEnabled) {
            presenceClient.stopLooking()
        }

        reportCooldownIfSearching(snap)
        val table = snap?.self?.table
        val kind = sessionKind()
        if (table != null) {
            if (table.id != lastLoggedTableId) {
                lastLoggedTableId = table.id
                TouchDiagnostics.log("presence seated table=${table.id} humans=${table.humans} bots=${table.bots}")
            }
            if (onlineHost == null && shouldJoinPresentTable(kind)) {
                enterOnlineTable(table.id)
            }
        } else if (snap != null) {
            // Presence reports no seat.
            if (kind == SessionKind.Online) {
                // The host captured before the leave check is used here. With no seat, an online
                // session is left if it has no host or its host aborted; a live host is kept
                // because presence may lag behind the table.
                if (host == null || host.matchPhase == MatchPhase.Aborted) {
                    leaveOnlineTable()
                }
            } else if (onlineHost == null) {
                // Outside an online session the stored id is dropped only when no host is
                // attached, so a parked host's table is not forgotten.
                forgetTable()
            }
            lastLoggedTableId = null
        }
    }

    private fun applySettledMatchFromPresence() {
        val match = presenceClient.snapshot?.self?.lastMatch ?: return
        // A snapshot keeps reporting the same lastMatch, so matching on the id applies each result
        // to history and the callback once.
        if (match.id == appliedSettledMatchId) return
        appliedSettledMatchId = match.id
        matchHistory.applySettled(match)
        // The reload is skipped when no token is held; the settled match has already been applied
        // locally by that point.
        authSession.token?.let(matchHistory::reloadAllIfLoaded)
        onSettledMatch(match)
    }

    /** Server-provided matchmaking cooldown, if any. */
    private fun activeCooldown(): MatchmakingCooldown? =
        presenceClient.snapshot?.self?.matchmakingCooldown

    private fun noteCooldown(secondsRemaining: Int) {
        homeNotice = HomeNotice(HomeNoticeKind.MatchmakingCooldown, secondsRemaining.toString())
    }

    /** Whether a presence seat should enter its table in the given session:
     *  never in free play or the tutorial, always online, otherwise only
     *  while waiting. */
    private fun shouldJoinPresentTable(kind: SessionKind): Boolean =
        kind != SessionKind.FreePlay && kind != SessionKind.Tutorial &&
            (kind == SessionKind.Online || presenceClient.waitingEnabled)

    private fun rememberTable(tableId: String) {
        if (tableId.isEmpty()) {
            // An empty id clears the slot instead of storing it, because storedTableId treats an
            // empty value as no table.
            forgetTable()
        } else {
            onlineTableId.set(tableId)
        }
    }

    private fun forgetTable() {
        // The slot is cleared only when a non-empty value is stored.
        if (storedTableId() == null) return
        onlineTableId.clear()
    }

    /**
     * Creates and connects a host for [tableId], replacing any current one.
     * Without a token, records an expired session instead.
     */
    fun enterOnlineTable(
        tableId: String,
        ticket: TableTicket? = null,
        origin: OnlineTab = OnlineTab.Live,
    ) {
        clearHomeNotice()
        val token = authSession.token
        if (token == null) {
            homeNotice = HomeNotice(HomeNoticeKind.SessionExpired)
            return
        }
        // A table entered while the app is not visible starts away.
        val startsAway = !isAppVisible()
        TouchDiagnostics.log("enter table=$tableId startsAway=$startsAway")
        // Gdx.app may be null or unusable outside a running application; console output is the
        // fallback.
        try {
            Gdx.app?.log("Online", "enter table=$tableId startsAway=$startsAway")
        } catch (e: Throwable) {
            println("[Online] enter table=$tableId startsAway=$startsAway")
        }
        // Detach before creating the new host, and without restoring the local world, so at most
        // one host is ever attached; the generation is read after the bump inside detach, so only
        // this host's exit callback matches.
        detachOnlinePlay(unloadGame = true, restoreLocalHost = false) // single-table invariant
        val generation = hostGeneration
        // The exit callback captures the current generation; any later detach or dispose bumps
        // hostGeneration, and the stale callback is then ignored by onHostExited.
        val host = hostFactory(tableId, token, startsAway) { onHostExited(generation) }
        // Once the match is live, searching is over.
        host.onMatchLive = ::stopLookingForLiveMatch
        onlineHost = host
        rememberTable(tableId)
        tablePort.tableJoined(origin)
        if (ticket != null) host.connectWithTicket(ticket) else host.connect()
    }

    /** Stops looking and requests a fresh presence update. */
    private fun stopLookingForLiveMatch() {
        if (!presenceClient.waitingEnabled) return
        presenceClient.stopLooking()
        presenceClient.requestNow()
    }

    /**
     * Detaches the current host without leaving the table on the server;
     * the host only disconnects.
     */
    fun parkOnlineTable() {
        // Parking is a no-op only when there is no host and the session is not online; an online
        // session without a host still restores the local world.
        if (onlineHost == null && sessionKind() != SessionKind.Online) return
        // Searching is stopped and presence refreshed right away, so the server does not seat a
        // player who is leaving.
        if (presenceClient.waitingEnabled) {
            presenceClient.stopLooking()
            presenceClient.requestNow()
        }
        TouchDiagnostics.log("park table=${onlineHost?.tableId}")
        // Disconnects only; the server seat and the stored table id remain, so rejoinActiveTable
        // can return to it.
        detachOnlinePlay(unloadGame = false)
    }

    fun leaveOnlineForLocalPlay() {
        parkOnlineTable()
    }

    /** Explicit leave: records the reason, leaves the table and presence,
     *  and forgets the stored table. */
    fun leaveOnlineTable() {
        val host = onlineHost
        captureHomeNotice(host)
        detachOnlinePlay(unloadGame = true)
        forgetTable()
        lastLoggedTableId = null
        presenceClient.cancelAndLeave()
        tablePort.tableExited()
    }

    /** Leaves an online session that never got a host. */
    fun abandonRestoredTable() {
        if (onlineHost != null) return
        if (sessionKind() != SessionKind.Online) return
        leaveOnlineTable()
    }

    private fun captureHomeNotice(host: OnlinePlayHost?) {
        homeNotice = when {
            // Keeps the existing notice when no host is passed or no end reason applies; shutdown
            // takes precedence over abort, then connection failures.
            host == null -> homeNotice
            // A blank or whitespace-only message becomes a null detail.
            host.shutdownEndedMatch -> HomeNotice(HomeNoticeKind.ServerShutdown, host.shutdownMessage?.trim()?.takeIf { it.isNotEmpty() })
            host.matchPhase == MatchPhase.Aborted ->
                HomeNotice(HomeNoticeKind.TableAborted, host.abortReason?.trim()?.takeIf { it.isNotEmpty() })
            host.connectionFailure == ConnectionFailure.TableUnavailable ->
                HomeNotice(HomeNoticeKind.GameUnavailable)
            host.connectionFailure == ConnectionFailure.Authentication ->
                HomeNotice(HomeNoticeKind.SessionExpired)
            else -> homeNotice
        }
    }

    /** Drops the current host: `unloadGame` makes it leave the table,
     *  otherwise it only disconnects. `restoreLocalHost` restores the local
     *  world first. Returns whether a host was detached. */
    private fun detachOnlinePlay(unloadGame: Boolean, restoreLocalHost: Boolean = true): Boolean {
        // The away card always belongs to the current host, so it is hidden even when there is no
        // host to drop.
        away.hide()
        val host = onlineHost
        onlineHost = null
        // The generation is bumped even when no host is attached, which invalidates every exit
        // callback captured earlier.
        hostGeneration++
        if (restoreLocalHost) onRestoreLocalHost()
        if (host == null) return false
        if (unloadGame) host.leave() else host.disconnect()
        return true
    }

    private fun onHostExited(generation: Long) {
        // Ignores exits after dispose, exits from a host that has already been replaced or
        // detached, and a second exit once onlineHost is already null.
        if (disposed || generation != hostGeneration || onlineHost == null) return
        // The notice must be read before detaching, because the host is no longer reachable
        // afterwards.
        captureHomeNotice(onlineHost)
        val detached = detachOnlinePlay(unloadGame = false)
        forgetTable()
        // tableExited fires only when a host was actually dropped, so listeners never see an exit
        // without a matching join.
        if (detached) tablePort.tableExited()
    }

    /**
     * Toggles waiting. Turning it on first requires a starting level and no
     * active matchmaking cooldown; a presence request follows immediately.
     */
    fun toggleWaiting() {
        // The starting-level and cooldown checks gate only the off-to-on switch; turning waiting
        // off is always allowed.
        if (!presenceClient.waitingEnabled && authSession.user?.needsStartingLevel() == true) {
            onStartingLevelPromptRequested()
            return
        }
        if (!presenceClient.waitingEnabled) {
            activeCooldown()?.let { cooldown ->
                noteCooldown(cooldown.secondsRemaining)
                return
            }
        }
        presenceClient.toggleWaiting()
        presenceClient.requestNow()
    }

    /** Starts looking for a game when not seated and not already looking. */
    fun startSearch() {
        // The starting-level check runs before the cooldown check, so a player who needs a level
        // is prompted instead of being shown a cooldown.
        if (isSeated() || presenceClient.waitingEnabled) return
        if (authSession.user?.needsStartingLevel() == true) {
            onStartingLevelPromptRequested()
            return
        }
        activeCooldown()?.let { cooldown ->
            noteCooldown(cooldown.secondsRemaining)
            return
        }
        clearHomeNotice()
        presenceClient.startLooking()
        presenceClient.requestNow()
    }

    /** The stop half of [startSearch]. */
    fun cancelSearch() {
        if (!presenceClient.waitingEnabled) return
        presenceClient.cancelAndLeave()
    }

    /**
     * Rejoins the presence-seated table, or the stored one if presence has
     * none; an already attached host for that table is just shown again.
     */
    fun rejoinActiveTable() {
        // The presence seat takes priority over the stored id; with neither one, this does
        // nothing.
        val tableId = presenceClient.snapshot?.self?.table?.id ?: storedTableId() ?: return
        val host = onlineHost
        // A host already attached for the same table is only re-shown, which avoids tearing down a
        // live connection.
        if (host != null && host.tableId == tableId) {
            tablePort.tableJoined(OnlineTab.Live)
            return
        }
        enterOnlineTable(tableId)
    }

    /** Ignored while seated; a changed value while waiting is sent at once. */
    fun setMinOtherHumans(value: Int) {
        if (isSeated()) return
        val live = presenceClient.waitingEnabled
        val before = presenceClient.minOtherHumans
        presenceClient.minOtherHumans = value
        // The comparison is made after assignment, so a value the client normalizes back to the
        // old one sends no request.
        if (live && presenceClient.minOtherHumans != before) presenceClient.requestNow()
    }

    fun cycleMinOtherHumans() {
        // Cycles through 0 to 3: for example, 3 becomes 0.
        setMinOtherHumans((presenceClient.minOtherHumans + 1) % 4)
    }

    /** Only changeable while neither seated nor waiting. */
    fun cycleRounds() {
        if (isSeated()) return
        if (presenceClient.waitingEnabled) return
        presenceClient.cycleRounds()
    }

    /** Only changeable while neither seated nor waiting. */
    fun cycleChicken() {
        if (isSeated()) return
        if (presenceClient.waitingEnabled) return
        presenceClient.cycleChicken()
    }

    /** True when a non-blank refresh token is available. */
    fun canRestoreOnlineTable(): Boolean = !authSession.refreshToken.isNullOrBlank()

    fun onAppResumed() {
        isAppPaused = false
        presenceClient.requestNow()
        onlineHost?.onAppResumed()
        // Show the away card for a host that went away during an unfinished match.
        if (onlineHost?.wasAway == true && onlineHost?.matchPhase?.isOver == false) away.show()
    }

    fun onAppPaused() {
        isAppPaused = true
        // Presence is refreshed on pause only when signed in, while resume always requests one.
        if (authSession.isSignedIn) presenceClient.requestNow()
        onlineHost?.onAppPaused()
    }

    /** Hides the away card and lets the host resume (see
     *  [OnlinePlayHost.resumeFromAway]). */
    fun resumeFromAway() {
        away.hide()
        onlineHost?.resumeFromAway()
    }

    override fun dispose() {
        // Setting disposed first makes any exit callback fired during disconnect return early.
        disposed = true
        val host = onlineHost
        onlineHost = null
        // The host is disconnected rather than told to leave, and the local world is not restored
        // during dispose.
        hostGeneration++
        host?.disconnect()
        // The token is passed at call time; it may be null if the session has already ended.
        presenceClient.stopAndLeave(authSession.token)
    }

    data class HomeNotice(val kind: HomeNoticeKind, val detail: String? = null)

    enum class HomeNoticeKind {
        TableAborted,
        GameUnavailable,
        SessionExpired,
        MatchmakingCooldown,
        ServerShutdown,
    }

    companion object {
        /** Wall-clock bound on an online session that has no adopted host. */
        const val ADOPTION_TIMEOUT_MS = 20_000L
    }
}
