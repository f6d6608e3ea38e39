/*
 * Routes each user request to one of seven effect interfaces, and works out back navigation and
 * route pushes itself. emit forwards to handle, which matches the intent subtype. Back, PushRoute
 * and PopRoute return their own Boolean, and every other arm calls its effect and returns true.
 * Back scans the stack from the top down, asks backOf for each route's back intent, and re-enters
 * handle with the first one found. Push and the setup check know routes only by the catalog id
 * strings from RouteIds, and they read the stack and session kind through lambdas on each call, so
 * they act on current state rather than a snapshot.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.features.confirm.ConfirmPrompt
import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.input.IntentSink
import valtaren.zungjunggame.runtime.RouteIds
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.SessionKind
import valtaren.zungjunggame.ui.stack.Stack

/**
 * The app's single intent-dispatch surface. Every user request enters here as
 * an [Intent].
 *
 * [Intent.Back] walks the presentation stack via [backOf]. A push intent opens
 * its route. Everything else is a command handed to one of the narrow effect
 * interfaces ([NavigationEffects], [ChromeEffects], [PrefsEffects],
 * [SessionEffects], [TutorialEffects], [OnlineEffects], [AccountEffects]).
 *
 * [handle] is a `when` over [Intent] without an `else` branch, so every
 * [Intent] subtype needs its own case.
 */
class AppDispatcher(
    private val navigation: NavigationEffects,
    private val chrome: ChromeEffects,
    private val prefs: PrefsEffects,
    private val session: SessionEffects,
    private val tutorial: TutorialEffects,
    private val online: OnlineEffects,
    private val account: AccountEffects,
    private val sessionKind: () -> SessionKind,
    private val stack: () -> Stack,
    private val backOf: (Route) -> Intent?,
    private val log: (String) -> Unit = {},
) : IntentSink {

    // The Boolean from handle is dropped here, so callers going through IntentSink cannot tell
    // whether an intent was consumed.
    override fun emit(intent: Intent) {
        handle(intent)
    }

    /** Dispatch one intent. Returns true when consumed. `when` has no `else`. */
    fun handle(intent: Intent): Boolean {
        // Back and PopRoute give the same result, because both end in back(). Their outcome is
        // whatever the top route's mapped back intent yields, or false when no route on the stack
        // has one.
        when (intent) {
            // ── presentation ──────────────────────────────────────────────────
            is Intent.Back -> return back()
            is Intent.PushRoute -> return push(intent.route)
            is Intent.PopRoute -> return back()

            is Intent.ExitToMainMenu -> session.exitToMainMenu()

            is Intent.ShowMenu -> chrome.showMenu()
            is Intent.HideMenu -> chrome.hideMenu()
            is Intent.ExitApp -> chrome.exitApp()

            is Intent.DismissReference -> navigation.dismissReference()
            is Intent.DismissScoreTable -> session.dismissScoreTable()
            is Intent.DismissLanguagePicker -> prefs.dismissLanguagePicker()
            is Intent.DismissSettings -> prefs.dismissSettings()
            is Intent.CancelSetup -> session.cancelSetup()

            is Intent.MatchHistoryDismiss -> online.matchHistoryDismiss()
            is Intent.LeaderboardDismiss -> online.leaderboardDismiss()
            is Intent.NoticesDismiss -> online.noticesDismiss()
            is Intent.NoticePopupDismiss -> online.dismissNoticePopup()

            // ── game commands ─────────────────────────────────────────────────
            is Intent.Discard -> session.discard(intent.tileType, intent.visualId, intent.isDrawn)
            is Intent.DiscardDrawnTile -> session.discardDrawnTile()
            is Intent.ApplyChoice -> session.applyChoice(intent.choice)
            is Intent.Hint -> session.hint()
            is Intent.AiAssist -> session.aiAssist()
            is Intent.NextHand -> session.requestNextHand()
            is Intent.NewGame -> {
                // With the setup route open, New game starts the pending setup.
                // Otherwise an online session leaves for the lobby and a local
                // one requests a new game.
                if (isSetupOpen()) {
                    // The setup check comes before the session-kind check. With setup open, even
                    // an online session starts the pending setup instead of leaving for the lobby.
                    session.startFromSetup()
                } else if (sessionKind() == SessionKind.Online) {
                    // sessionKind is called at this moment, so the choice follows the current
                    // session rather than the one at construction.
                    online.abandonToLobby()
                } else {
                    // This branch is reached only when setup is not on the stack and the session
                    // kind is anything other than Online.
                    session.requestNewGame()
                }
            }
            is Intent.PlayAgain -> online.playAgain()
            is Intent.PlayAgainstBots -> session.enterFromRoot()
            is Intent.OpenTutorial -> tutorial.openFromRoot()

            // ── online ────────────────────────────────────────────────────────
            is Intent.StartSearch, is Intent.CancelSearch -> online.primary()
            is Intent.RejoinTable -> online.rejoin()
            is Intent.LogIn -> account.logIn()
            is Intent.LogOut -> session.confirm(ConfirmPrompt.LogOut)
            is Intent.SetMinOtherHumans -> online.setMinOtherHumans(intent.value)
            is Intent.CycleRounds -> online.cycleRounds()
            is Intent.CycleChicken -> online.cycleChicken()
            is Intent.ViewMatchHistory -> online.viewMatchHistory()
            is Intent.OpenLeaderboard -> online.openLeaderboard()
            is Intent.LoadLeaderboardWindow -> online.loadLeaderboardWindow(intent.offset)
            is Intent.OpenRatingHistory -> online.openRatingHistory(intent.target)
            is Intent.RatingHistoryDismiss -> online.ratingHistoryDismiss()
            is Intent.ViewNotices -> online.viewNotices()
            is Intent.ToggleWaiting -> online.toggleWaiting()
            is Intent.CancelSignIn -> account.cancelSignIn()
            // The online hub.
            is Intent.OpenOnline -> online.hubOpen(intent.tab)
            is Intent.SelectOnlineTab -> online.hubSelectTab(intent.tab)
            is Intent.LeaveOnlineHub -> online.hubLeave()

            // Shadow-Ranked start request.
            is Intent.StartShadowRanked -> online.shadowRankedStart()
            is Intent.CancelShadowRankedStart -> online.shadowRankedCancelStart()
            is Intent.RetryShadowRankedStart -> online.shadowRankedRetryStart()

            // Shadow-Ranked attempts listing.
            is Intent.RefreshShadowRankedAttempts -> online.shadowRankedRefreshAttempts()
            is Intent.ViewShadowRankedAttempts -> online.viewShadowRankedAttempts()
            is Intent.LoadMoreShadowRankedAttempts -> online.loadMoreShadowRankedAttempts()
            is Intent.ShadowRankedAttemptsDismiss -> online.shadowRankedAttemptsDismiss()

            // Shadow-Ranked hands of an attempt.
            is Intent.OpenShadowRankedHands -> online.openShadowRankedHands(intent.publicId)
            is Intent.ShadowRankedHandsDismiss -> online.shadowRankedHandsDismiss()
            is Intent.ShadowRankedHandsStep -> online.shadowRankedHandsStep(intent.delta)
            is Intent.ToggleShadowRankedHandsDropdown -> online.toggleShadowRankedHandsDropdown()
            is Intent.SelectShadowRankedHandsAttempt -> online.selectShadowRankedHandsAttempt(intent.index)

            // Connectivity-error panel.
            is Intent.OnlineConnectCancel -> online.connectCancel()
            is Intent.OnlineConnectRetry -> online.connectRetry()
            is Intent.OnlineConnectSignIn -> online.connectSignIn()

            is Intent.OnlineReturnHome -> online.returnHome()

            // First login.
            is Intent.FirstLoginSubmit -> account.firstLoginSubmit()
            is Intent.FirstLoginBack -> account.firstLoginBack()

            // Display-name edit.
            is Intent.EditDisplayName -> account.editDisplayName()
            is Intent.SaveDisplayName -> account.saveDisplayName()
            is Intent.CancelDisplayName -> account.cancelDisplayName()
            is Intent.StartingLevelPick -> account.startingLevelPick(intent.level)

            is Intent.AwayResume -> online.awayResume()
            is Intent.LoadMoreMatchHistory -> online.loadMoreMatchHistory()

            // ── toggles / park writes ─────────────────────────────────────────
            is Intent.ToggleFullscreen -> chrome.toggleFullscreen()
            is Intent.ToggleTileLabels -> prefs.toggleTileLabels()
            is Intent.ToggleSounds -> prefs.toggleSounds()
            is Intent.SetSoundVolume -> prefs.setSoundVolume(intent.value)
            is Intent.ToggleEmailOptIn -> online.toggleEmailOptIn()
            is Intent.SetDigestIntervalHours -> online.setDigestIntervalHours(intent.value)
            is Intent.ParkScoreBreakdown -> prefs.parkScoreBreakdown(intent.x, intent.y)
            is Intent.ToggleScoreBreakdownFold -> prefs.toggleScoreBreakdownFold()
            is Intent.SetScoreBreakdownScroll -> prefs.setScoreBreakdownScroll(intent.offset)
            is Intent.WriteRouteUi -> prefs.writeRouteUi(intent.routeKey, intent.value, intent.remember)
            is Intent.ParkHintButton -> prefs.parkHintButton(intent.x, intent.y)
            is Intent.ParkClaimPanel -> prefs.parkClaimPanel(intent.x, intent.y)
            is Intent.PickLocale -> pickLocale(intent.tag)

            // ── reference ─────────────────────────────────────────────────────
            is Intent.OpenReference -> navigation.openReference(intent.pageId)
            is Intent.ReferenceBack -> navigation.referenceHistoryBack()
            is Intent.OpenReferenceSection -> navigation.openReferenceSection(intent.sectionId)
            is Intent.OpenReferenceExternal -> navigation.openReferenceExternal(intent.url)

            // ── confirm ───────────────────────────────────────────────────────
            is Intent.ConfirmYes -> session.confirmYes()
            is Intent.ConfirmNo -> session.confirmNo()

            // ── tutorial ──────────────────────────────────────────────────────
            is Intent.TutorialPrimary -> tutorial.applyPrimary()
            is Intent.TutorialBack -> tutorial.applyBack()
            is Intent.TutorialSelect -> {
                // A true result means the lesson must be confirmed before it restarts.
                if (tutorial.selectLesson(intent.lessonId)) {
                    // The confirm prompt is raised only when selectLesson returns true. On false,
                    // selecting the lesson is the whole effect.
                    session.confirm(ConfirmPrompt.RestartLesson)
                }
            }
            is Intent.TutorialQuizSubmit -> tutorial.quizSubmit(intent.answer)
            is Intent.TutorialQuizNext -> tutorial.quizNext()
            is Intent.TutorialQuizTryAgain -> tutorial.quizTryAgain()
            is Intent.TutorialQuizStateChanged -> tutorial.quizStateChanged(intent.attempt)
            is Intent.TutorialOpenHref -> tutorial.openHref(intent.href)
            is Intent.TutorialCoachLeaveComplete -> tutorial.slideLeaveComplete()
            is Intent.TutorialWallDealCommitted -> tutorial.wallDealCommitted(intent.deal)
            is Intent.TutorialWallHandoffCommitted -> tutorial.wallHandoffCommitted(intent.handoff)
        }
        // Every arm except the three navigation ones reaches this line. Effect calls therefore
        // count as consumed whatever the effect did, because none of their results are checked
        // here.
        return true
    }

    /** Back: handle the back intent of the topmost route that has one, else decline. */
    fun back(): Boolean {
        // asReversed walks the entries from last to first, so the last entry is treated as
        // topmost. For example, with entries [board, settings] where settings maps to
        // DismissSettings, that intent is dispatched first.
        for (entry in stack().entries.asReversed()) {
            // A route whose backOf returns null is skipped, so back falls through to the route
            // beneath it instead of stopping.
            val intent = backOf(entry.route) ?: continue
            // Only the first route found is handled, and handle's result is returned as is. That
            // result is true for any intent other than Back, PushRoute or PopRoute.
            return handle(intent)
        }
        // An empty stack, or one where no route has a back intent, leaves back unconsumed so the
        // caller can apply its own default.
        return false
    }

    /** Whether the new-game setup route is on the stack. */
    private fun isSetupOpen(): Boolean =
        stack().entries.any { routeId(it.route) == "new_game_setup" }

    /** The `PushRoute` dispatch arm: open a catalog route, nothing else. */
    private fun push(route: Route): Boolean {
        // Routes are matched by the string catalog id, not by type. A route whose id differs from
        // every literal below reaches the else arm.
        val id = routeId(route)
        when (id) {
            "language_picker" -> {
                // Each arm calls its effect and reports true. Only the confirm arm reads anything
                // from the route object; the others leave opening the route to the effect.
                prefs.openLanguagePicker(); return true
            }
            "new_game_setup" -> {
                // Opening setup here is what makes isSetupOpen true later, which changes how
                // NewGame behaves.
                session.enterSetup(); return true
            }
            "confirm" -> {
                // The question travels in the route itself.
                val prompt = ConfirmPrompt.of(route) ?: run {
                    // The route id says confirm, but ConfirmPrompt.of found no question in it. The
                    // push is logged and declined, and no dialog is raised.
                    log("AppDispatcher: confirm route carries no question")
                    return false
                }
                // The prompt comes from the route, unlike the LogOut and RestartLesson arms in
                // handle, which pass fixed prompts.
                session.confirm(prompt); return true
            }
            "game_menu" -> {
                chrome.showMenu(); return true
            }
            "settings" -> {
                prefs.openSettings(); return true
            }
            "local_board" -> {
                // A push of local_board resumes the parked session through continueParked; it does
                // not request a new game.
                session.continueParked(); return true
            }
            "score_table" -> {
                session.openScoreTable(); return true
            }
            else -> {
                // An unknown id is logged with the id text. The false returned here is also what
                // handle returns for this PushRoute.
                log("AppDispatcher: unhandled push route '$id'")
                return false
            }
        }
    }

    // Looks the tag up among AppLocale entries and hands the match to prefs. Nothing is returned,
    // so handle reports PickLocale as consumed even when the tag is unknown.
    private fun pickLocale(tag: String) {
        // The comparison ignores case, so "EN" matches an entry whose tag is "en". If two entries
        // match, the first in declaration order wins.
        val locale = AppLocale.entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) } ?: run {
            log("AppDispatcher: unknown locale '$tag'")
            // For an unknown tag the preference is left unchanged after logging.
            return
        }
        prefs.pickLocale(locale)
    }

    /** A route's catalog id, via [RouteIds]. */
    private fun routeId(route: Route): String = RouteIds.catalogIdOf(route)
}
