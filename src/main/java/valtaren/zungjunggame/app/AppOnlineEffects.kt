package valtaren.zungjunggame.app

import valtaren.zungjunggame.features.online.hub.DEFAULT_ONLINE_HUB_STATE
import valtaren.zungjunggame.features.online.hub.OnlineHubCodec
import valtaren.zungjunggame.features.online.hub.OnlineHubState
import valtaren.zungjunggame.features.ratinghistory.RatingHistoryCodec
import valtaren.zungjunggame.features.ratinghistory.RatingHistoryState
import valtaren.zungjunggame.net.ChallengeStart
import valtaren.zungjunggame.net.LeaderboardClient
import valtaren.zungjunggame.net.RatingHistoryClient
import valtaren.zungjunggame.net.ShadowRankedAttemptsClient
import valtaren.zungjunggame.net.ShadowRankedHandsClient
import valtaren.zungjunggame.net.TableTicket
import valtaren.zungjunggame.online.AccountController
import valtaren.zungjunggame.online.DEFAULT_SHADOW_RANKED_DRAFT
import valtaren.zungjunggame.online.OnlineCoordinator
import valtaren.zungjunggame.online.ShadowRankedStarter
import valtaren.zungjunggame.runtime.RouteController
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.session.SessionRegistry
import valtaren.zungjunggame.session.online.ConnectionFailure
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.RouteUiValue
import valtaren.zungjunggame.ui.stack.OnlineTab
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget
import valtaren.zungjunggame.ui.stack.Route

/** Effect ports for the online overlays — presence, the online hub, leaderboard, match
 *  history, rating history, notices, away-prompt and fatal-reconnect flows. */
internal class AppOnlineEffects(
    private val onlineCoordinator: OnlineCoordinator,
    private val accountController: AccountController,
    private val sessionRegistry: SessionRegistry,
    private val routes: RouteController,
    private val transitions: ScreenTransitions,
    private val routeUi: RouteUiState,
    private val shadowRankedStarter: ShadowRankedStarter,
    private val shadowRankedAttempts: ShadowRankedAttemptsClient,
    private val shadowRankedHands: ShadowRankedHandsClient,
    private val leaderboardClient: LeaderboardClient = LeaderboardClient(),
    private val ratingHistoryClient: RatingHistoryClient = RatingHistoryClient(),
    private val signedOutAuth: SignedOutAuth,
    /** Settles the rating of a finished online match. */
    private val applyFinishedOnlineRating: () -> Unit,
) : OnlineEffects {

    private val hubRoute = Route.Layer("online_hub")

    override fun primary() {
        // Checked in priority order: sign-in first, then a running search is cancelled, and a new
        // search starts only when not seated and the server is not shutting down.
        if (!accountController.isSignedIn) {
            signedOutAuth.start(showConsent = false)
        } else if (onlineCoordinator.presenceClient.waitingEnabled) {
            onlineCoordinator.cancelSearch()
        } else if (!onlineCoordinator.isSeated() && !onlineCoordinator.isServerShutdown()) {
            onlineCoordinator.startSearch()
        }
    }

        override fun rejoin() {
        if (!accountController.isSignedIn) {
            signedOutAuth.start(showConsent = false)
            return
        }
        onlineCoordinator.rejoinActiveTable()
    }
        override fun abandonToLobby() {
        // Settle the finished match's rating before leaving the table, while the match is still
        // attached to the coordinator.
        applyFinishedOnlineRating()
        onlineCoordinator.leaveOnlineTable()
        routes.removeModal("game_menu")
    }
        override fun playAgain() {
        // Capture the origin tab before leaving the table; after leaveOnlineTable it may no longer
        // reflect where this match was started from.
        val origin = transitions.tableOrigin()
        applyFinishedOnlineRating()
        onlineCoordinator.leaveOnlineTable()
        routes.removeModal("game_menu")
        if (origin == OnlineTab.ShadowRanked) {
            shadowRankedStart()
        } else {
            onlineCoordinator.startSearch()
        }
    }
        override fun setMinOtherHumans(value: Int) {
        onlineCoordinator.setMinOtherHumans(value)
    }
        override fun cycleRounds() {
        onlineCoordinator.cycleRounds()
    }
        override fun cycleChicken() {
        onlineCoordinator.cycleChicken()
    }
        override fun toggleWaiting() {
        onlineCoordinator.toggleWaiting()
    }
        override fun hubOpen(tab: OnlineTab?) {
        val current = routeUi.read(hubRoute.key, OnlineHubCodec)
            ?: DEFAULT_ONLINE_HUB_STATE
        val target = tab ?: current.tab
        // Write only on a real change, so opening without a tab, or with the current one, leaves
        // stored hub state as it is.
        if (target != current.tab) storeHub(current.copy(tab = target))
        transitions.onlineHub()
    }
        override fun hubSelectTab(tab: OnlineTab) {
        val current = routeUi.read(hubRoute.key, OnlineHubCodec)
            ?: DEFAULT_ONLINE_HUB_STATE
        if (current.tab == tab) return
        storeHub(current.copy(tab = tab))
    }

    /** Account changed: reset a remembered non-Live hub tab back to Live. */
    fun resetHubTabForAccountChange() {
        // No stored hub state means nothing was remembered, so there is nothing to reset and no
        // default is written.
        val current = routeUi.read(hubRoute.key, OnlineHubCodec) ?: return
        if (current.tab == OnlineTab.Live) return
        storeHub(current.copy(tab = OnlineTab.Live))
    }

        override fun hubLeave() {
        // Leaving the hub always stops any search, so no match can be found after the hub is gone.
        onlineCoordinator.cancelSearch()
        transitions.dismissHub()
    }

    /** Hub just opened: fetch presence + account, then the user's Notices inbox. */
    fun hubEnter() {
        onlineCoordinator.presenceClient.requestNow()
        accountController.refreshAccountSurfaces()
        // Notices need a token, so signed out only presence and account surfaces are refreshed.
        accountController.token?.let { onlineCoordinator.noticeList.refresh(it) }
        // Prime the Shadow Ranked recent-attempts preview; a null token still loads.
        shadowRankedAttempts.load(accountController.token)
    }

        override fun shadowRankedStart() {
        if (accountController.token == null) {
            signedOutAuth.start(showConsent = false)
            return
        }
        val hub = routeUi.read(hubRoute.key, OnlineHubCodec)
        // A never-stored hub falls back to the default draft rather than blocking the start.
        shadowRankedStarter.start(hub?.draft ?: DEFAULT_SHADOW_RANKED_DRAFT)
    }
        override fun shadowRankedCancelStart() {
        shadowRankedStarter.cancel()
    }
        override fun shadowRankedRetryStart() {
        if (accountController.token == null) {
            signedOutAuth.start(showConsent = false)
            return
        }
        shadowRankedStarter.retry()
    }
        override fun shadowRankedRefreshAttempts() {
        shadowRankedAttempts.load(accountController.token)
    }
        override fun viewShadowRankedAttempts() {
        val token = accountController.token ?: return
        shadowRankedAttempts.load(token)
        transitions.onlineShadowRankedAttempts()
    }
        override fun loadMoreShadowRankedAttempts() {
        val token = accountController.token ?: return
        shadowRankedAttempts.loadMore(token)
    }
        override fun shadowRankedAttemptsDismiss() {
        routes.popModal("shadow_ranked_attempts")
    }

    /** Open the hands viewer for [publicId] and load that attempt's hands. Only one viewer is
     *  stacked at a time: a different id replaces the stacked route. */
    override fun openShadowRankedHands(publicId: String) {
        val token = accountController.token
        if (token == null) {
            // Signed out: load the hands without opening the viewer.
            shadowRankedHands.load(null, publicId)
            return
        }
        val route = Route.Modal("shadow_ranked_hands", mapOf(PUBLIC_ID_ARG to publicId))
        // Look up the viewer by route key alone, ignoring args, so at most one hands viewer is on
        // the stack whatever id it shows.
        val stacked = routes.stack.entries.firstOrNull { it.route.key == route.key }?.route
        when {
            stacked == null -> routes.pushIfAbsent(route)
            stacked.args[PUBLIC_ID_ARG] != publicId -> {
                // Re-key to the new id.
                routes.remove(route.key)
                routes.push(route)
            }
        // else: already this id's viewer — nothing to change on the stack.
        }
        // Fetch unless this id's load is already active.
        if (!shadowRankedHands.isActive(publicId)) shadowRankedHands.load(token, publicId)
    }

    /** Viewer entered: load the stacked id's hands unless its load is already active. */
    fun shadowRankedHandsEntered() {
        val publicId = stackedHandsPublicId() ?: return
        // An active load for this id is already under way; starting another would duplicate the
        // fetch.
        if (shadowRankedHands.isActive(publicId)) return
        shadowRankedHands.load(accountController.token, publicId)
    }

        override fun shadowRankedHandsDismiss() {
        routes.popModal("shadow_ranked_hands")
    }
        override fun shadowRankedHandsStep(delta: Int) {
        shadowRankedHands.step(delta)
    }
        override fun toggleShadowRankedHandsDropdown() {
        shadowRankedHands.toggleDropdown()
    }
        override fun selectShadowRankedHandsAttempt(index: Int) {
        shadowRankedHands.select(index)
    }

    /** The `publicId` arg of the stacked hands viewer, if any. */
    private fun stackedHandsPublicId(): String? {
        val key = Route.Modal("shadow_ranked_hands").key
        return routes.stack.entries.firstOrNull { it.route.key == key }?.route?.args?.get(PUBLIC_ID_ARG)
    }

    fun onShadowRankedStarted(start: ChallengeStart) {
        onlineCoordinator.enterOnlineTable(
            tableId = start.tableId,
            ticket = TableTicket(start.ticket, start.tableId, start.seat),
            origin = OnlineTab.ShadowRanked,
        )
    }

    private fun storeHub(state: OnlineHubState) {
        // The hub's route spec decides whether this state outlives the route.
        routeUi.put(
            hubRoute.key,
            RouteUiValue(OnlineHubCodec.type, OnlineHubCodec.encode(state)),
            RouteSpecs.specFor(hubRoute).remembersState,
        )
    }
        override fun viewMatchHistory() {
        transitions.onlineMatchHistory()
    }

    /** Match history opened or the session returned: load the first page. Signed-out is a no-op. */
    fun matchHistoryEnter() {
        val token = accountController.token ?: return
        onlineCoordinator.matchHistory.loadFirstPage(token)
    }
        override fun loadMoreMatchHistory() {
        val token = accountController.token ?: return
        onlineCoordinator.matchHistory.loadMore(token)
    }
        override fun matchHistoryDismiss() {
        routes.popModal("match_history")
    }
        override fun openLeaderboard() {
        transitions.onlineLeaderboard()
    }

    /** Leaderboard opened or the session returned: load the first page. */
    fun leaderboardEnter() {
        leaderboardClient.loadFirstPage(accountController.token)
    }

    /** Sign-in or reconnect finished: reload whichever of leaderboard, match history and rating
     *  history is open. */
    fun sessionEstablished() {
        // Each overlay is checked on its own, so any combination open at once is reloaded.
        if (routes.isOpen(Route.Modal("leaderboard").key)) leaderboardEnter()
        if (routes.isOpen(Route.Modal("match_history").key)) matchHistoryEnter()
        if (routes.isOpen(Route.Modal("rating_history").key)) ratingHistoryEnter()
    }
        override fun loadLeaderboardWindow(offset: Int) {
        leaderboardClient.loadWindow(offset, accountController.token)
    }
        override fun leaderboardDismiss() {
        routes.popModal("leaderboard")
    }
        override fun openRatingHistory(target: RatingHistoryTarget) {
        val route = Route.Modal("rating_history")
        // Already open: keep the live state untouched rather than rewriting it under the visible
        // screen.
        if (routes.isOpen(route.key)) return
        // A re-open for the same target keeps its window and level.
        val previous = routeUi.read(route.key, RatingHistoryCodec)
        // A different target starts fresh with a null window and level, so one player's zoom is
        // never applied to another's history.
        val carried = previous?.takeIf { it.target == target }
        routeUi.put(
            route.key,
            RouteUiValue(
                RatingHistoryCodec.type,
                RatingHistoryCodec.encode(
                    RatingHistoryState(target = target, window = carried?.window, level = carried?.level),
                ),
            ),
            RouteSpecs.specFor(route).remembersState,
        )
        transitions.onlineRatingHistory()
    }
        override fun ratingHistoryDismiss() {
        routes.popModal("rating_history")
    }

    /** Entered or the session returned: reload the remembered target's history. A no-op when no
     *  target is remembered. */
    fun ratingHistoryEnter() {
        // Missing stored state and a stored state without a target both end here without a
        // request.
        val target = routeUi.read(Route.Modal("rating_history").key, RatingHistoryCodec)?.target ?: return
        ratingHistoryClient.open(target)
    }
        override fun viewNotices() {
        // Signed out, the Notices list is not opened at all, since refresh and markAllSeen both
        // need a token.
        val token = accountController.token ?: return
        transitions.onlineNotices()
        onlineCoordinator.noticeList.refresh(token)
        // Viewing the list marks every notice seen.
        onlineCoordinator.noticeList.markAllSeen(token)
    }

    /** Dismiss the Notices list. */
        override fun noticesDismiss() {
        routes.popModal("notices")
    }
        override fun dismissNoticePopup() {
        routes.popModal("notice_popup")
        // Closing acknowledges the popup.
        onlineCoordinator.noticeList.acknowledgePopup()
        // Acknowledging may expose the next pending popup notice, so try to show it straight away.
        maybeShowNoticePopup()
    }
        override fun toggleEmailOptIn() {
        val token = accountController.token ?: return
        onlineCoordinator.notificationPrefs.toggleEmailOptIn(token)
    }
        override fun setDigestIntervalHours(value: Int) {
        val token = accountController.token ?: return
        onlineCoordinator.notificationPrefs.setDigestIntervalHours(token, value)
    }

    /** Periodic poll: refresh the notice list. */
    fun pollNotices() {
        val token = accountController.token ?: return
        onlineCoordinator.noticeList.refresh(token)
    }

    /** Notice list updated. If the Notices list is open, mark everything seen; otherwise surface
     *  the popup notice, if any. */
    fun onNoticesUpdated() {
        val token = accountController.token ?: return
        // With the Notices list open, new arrivals are visible at once, so they are marked seen
        // instead of raising a popup over the list.
        if (routes.stack.contains(Route.Modal("notices").key)) {
            onlineCoordinator.noticeList.markAllSeen(token)
        } else {
            maybeShowNoticePopup()
        }
    }

    /** Open the popup for the pending popup notice and mark it seen. Skipped while a session owns
     *  the display, while the popup is already stacked, or when signed out; a skipped notice stays
     *  unacknowledged. */
    private fun maybeShowNoticePopup() {
        // Checks run cheapest-first; every early return leaves the notice unseen so a later update
        // or dismissal can surface it again.
        val popup = onlineCoordinator.noticeList.popupNotice ?: return
        if (sessionRegistry.sessionOwnsDisplay) return
        if (routes.stack.contains(Route.Modal("notice_popup").key)) return
        val token = accountController.token ?: return
        // Mark seen before pushing so a notice update triggered by this call finds the popup
        // already handled rather than pushing a duplicate.
        onlineCoordinator.noticeList.markSeen(token, listOf(popup.id))
        routes.pushModal("notice_popup")
    }

        override fun connectCancel() {
        onlineCoordinator.leaveOnlineTable()
        routes.removeModal("game_menu")
    }
        override fun connectRetry() {
        // Without an online host there is no connection to retry, and the call does nothing.
        onlineCoordinator.onlineHost?.retryConnection()
    }
        override fun connectSignIn() {
        onlineCoordinator.leaveOnlineTable()
        // The expiry is noted before the account session is expired, so the coordinator records it
        // while its own state still applies.
        onlineCoordinator.noteSessionExpired()
        routes.removeModal("game_menu")
        // hidePresence = false keeps the expiry silent because sign-in starts at once on the next
        // line.
        accountController.expireSession(hidePresence = false)
        signedOutAuth.start(showConsent = false)
    }

    /** Settle any finished rated match, then leave the table and return Home. After an
     *  authentication failure the session is expired and sign-in starts. */
        override fun returnHome() {
        applyFinishedOnlineRating()
        // Read the failure before leaving the table, because leaveOnlineTable may clear onlineHost
        // and the authentication signal would be lost.
        val authFailure = onlineCoordinator.onlineHost?.connectionFailure == ConnectionFailure.Authentication
        onlineCoordinator.leaveOnlineTable()
        routes.removeModal("game_menu")
        if (authFailure) {
            accountController.expireSession(hidePresence = false)
            signedOutAuth.start(showConsent = false)
        }
    }
        override fun awayResume() {
        onlineCoordinator.resumeFromAway()
    }

    private companion object {
        const val PUBLIC_ID_ARG = "publicId"
    }
}
