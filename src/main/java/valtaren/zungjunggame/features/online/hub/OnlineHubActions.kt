/*
 * Turns online hub panel events into game intents in two steps. `actionFor` first maps a panel's
 * `HubVerdict` to a `ComponentAction` carrying one of the string ids below. `toIntent` then maps
 * an action's id back to an `Intent`, so an id produced by `actionFor` only has an effect if
 * `toIntent` also has a branch for it. Tapping outside, going back and the dismiss action all lead
 * to `LeaveOnlineHub`.
 */
package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.OnlineTab
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget
import valtaren.zungjunggame.ui.stack.Route

object OnlineHubActions : RouteActions {
    /**
     * The sign-in, cancel-sign-in and primary-rejoin ids are never produced by `actionFor` here,
     * but `toIntent` still maps them.
     */
    const val PRIMARY_SIGN_IN = "onlineHub.primary.signIn"
    const val PRIMARY_FIND_GAME = "onlineHub.primary.findGame"

    /** Cancel the in-flight sign-in attempt. */
    const val PRIMARY_CANCEL_SIGN_IN = "onlineHub.primary.cancelSignIn"
    const val PRIMARY_CANCEL_SEARCH = "onlineHub.primary.cancelSearch"
    const val PRIMARY_REJOIN = "onlineHub.primary.rejoin"
    const val ABSORB = "onlineHub.absorb"
    const val DISMISS = "onlineHub.dismiss"
    const val SET_MIN_OTHER_HUMANS = "onlineHub.setMinOtherHumans"
    const val CYCLE_ROUNDS = "onlineHub.cycleRounds"
    const val CYCLE_CHICKEN = "onlineHub.cycleChicken"
    const val VIEW_ALL = "onlineHub.viewAll"
    const val REJOIN = "onlineHub.rejoin"
    const val OPEN_LEADERBOARD = "onlineHub.leaderboard"
    const val OPEN_RATING_HISTORY = "onlineHub.ratingHistory"
    const val SELECT_LIVE_TAB = "onlineHub.tab.live"
    const val SELECT_SHADOW_TAB = "onlineHub.tab.shadowRanked"
    const val START = "onlineHub.shadowRanked.start"
    const val CANCEL_START = "onlineHub.shadowRanked.cancelStart"
    const val RETRY = "onlineHub.shadowRanked.retry"
    const val VIEW_ATTEMPTS = "onlineHub.shadowRanked.viewAttempts"
    const val VIEW_REFERENCE = "onlineHub.shadowRanked.viewReference"
    /**
     * Page id passed to `Intent.OpenReference` when a `VIEW_REFERENCE` action arrives.
     */
    const val SHADOW_RANKED_PAGE_ID = "shadow-ranked"

    /**
     * The routed-action id for a tappable **Live** primary action, or `null`
     * when the primary action is disabled.
     */
    fun primaryId(action: LiveTabPanel.PrimaryAction): String? = when (action) {
        // The mapping depends only on the current primary action. `Disabled` returns null, so a
        // tap on a disabled button emits nothing.
        LiveTabPanel.PrimaryAction.FindGame -> PRIMARY_FIND_GAME
        LiveTabPanel.PrimaryAction.CancelSearch -> PRIMARY_CANCEL_SEARCH
        LiveTabPanel.PrimaryAction.Disabled -> null
    }

    /**
     * Maps a hub panel verdict to the routed [ComponentAction] the panel emits,
     * or `null` when the verdict produces no component action (the disabled
     * primary, [HubVerdict.SetRoundsOne], [HubVerdict.SetRoundsTwo],
     * [HubVerdict.ToggleChicken], [HubVerdict.None] and [HubVerdict.BodyScroll]).
     */
    fun actionFor(verdict: HubVerdict, primaryAction: LiveTabPanel.PrimaryAction): ComponentAction? = when (verdict) {
        // `Primary` carries no id of its own; the id comes from the caller's `primaryAction`. For
        // example, `CancelSearch` gives `ComponentAction(PRIMARY_CANCEL_SEARCH)`, which `toIntent`
        // turns into `Intent.CancelSearch`.
        HubVerdict.Primary -> primaryId(primaryAction)?.let(::ComponentAction)
        is HubVerdict.SetMinOtherHumans -> ComponentAction(SET_MIN_OTHER_HUMANS, mapOf("value" to verdict.value))
        HubVerdict.CycleRounds -> ComponentAction(CYCLE_ROUNDS)
        HubVerdict.CycleChicken -> ComponentAction(CYCLE_CHICKEN)
        HubVerdict.ViewAll -> ComponentAction(VIEW_ALL)
        HubVerdict.Start -> ComponentAction(START)
        HubVerdict.CancelStart -> ComponentAction(CANCEL_START)
        HubVerdict.Retry -> ComponentAction(RETRY)
        HubVerdict.ViewAttempts -> ComponentAction(VIEW_ATTEMPTS)
        HubVerdict.ShadowRankedReference -> ComponentAction(VIEW_REFERENCE)
        // The `when` is exhaustive over the sealed interface, so every new verdict must be placed
        // either here or in a branch above.
        HubVerdict.SetRoundsOne,
        HubVerdict.SetRoundsTwo, HubVerdict.ToggleChicken, HubVerdict.None,
        is HubVerdict.BodyScroll -> null
    }

    /**
     * Matches on `action.id` alone; no branch reads `route`. Any unknown id falls through to
     * `else` and yields null.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        PRIMARY_SIGN_IN -> Intent.LogIn
        // Cancel the in-flight sign-in attempt.
        PRIMARY_CANCEL_SIGN_IN -> Intent.CancelSignIn
        PRIMARY_FIND_GAME -> Intent.StartSearch
        PRIMARY_CANCEL_SEARCH -> Intent.CancelSearch
        PRIMARY_REJOIN -> Intent.RejoinTable
        // Both rejoin ids lead to the same `RejoinTable` intent.
        REJOIN -> Intent.RejoinTable
        // View-all-games: open the match history list.
        VIEW_ALL -> Intent.ViewMatchHistory
        DISMISS -> Intent.LeaveOnlineHub
        // If the payload lacks `"value"` or holds a non-Int, the result is 0. For example, a
        // `Long` 2 fails the `as? Int` cast and becomes 0.
        SET_MIN_OTHER_HUMANS -> Intent.SetMinOtherHumans(action.payload["value"] as? Int ?: 0)
        CYCLE_ROUNDS -> Intent.CycleRounds
        CYCLE_CHICKEN -> Intent.CycleChicken
        OPEN_LEADERBOARD -> Intent.OpenLeaderboard
        // This action always targets the player's own rating history.
        OPEN_RATING_HISTORY -> Intent.OpenRatingHistory(target = RatingHistoryTarget.Self)
        SELECT_LIVE_TAB -> Intent.SelectOnlineTab(OnlineTab.Live)
        SELECT_SHADOW_TAB -> Intent.SelectOnlineTab(OnlineTab.ShadowRanked)

        // Absorbed taps produce no intent.
        ABSORB -> null
        START -> Intent.StartShadowRanked
        CANCEL_START -> Intent.CancelShadowRankedStart
        RETRY -> Intent.RetryShadowRankedStart
        VIEW_ATTEMPTS -> Intent.ViewShadowRankedAttempts
        VIEW_REFERENCE -> Intent.OpenReference(SHADOW_RANKED_PAGE_ID)

        else -> null
    }

    /**
     * Returns `LeaveOnlineHub` in every case, the same intent as `back` and `DISMISS`.
     */
    override fun outside(): Intent = Intent.LeaveOnlineHub

    override fun back(route: Route): Intent = Intent.LeaveOnlineHub
}
