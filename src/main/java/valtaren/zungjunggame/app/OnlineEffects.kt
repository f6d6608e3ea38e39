/*
 * Declares the actions the online lobby can trigger, grouped by screen: leaderboard, match and
 * rating history, shadow-ranked attempts and hands, notices and their settings, lobby options,
 * connection, room controls, and hub tabs. Each listing screen here has an open or view action
 * paired with its own dismiss action.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.ui.stack.OnlineTab
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

/**
 * Online-lobby effects.
 */
interface OnlineEffects {
    fun openLeaderboard()

    fun leaderboardDismiss()

    fun loadLeaderboardWindow(offset: Int)

    fun viewMatchHistory()

    fun matchHistoryDismiss()

    fun loadMoreMatchHistory()

    /** Open the rating-history screen for a scope. */
    fun openRatingHistory(target: RatingHistoryTarget)

    fun ratingHistoryDismiss()

    fun viewShadowRankedAttempts()

    fun shadowRankedAttemptsDismiss()

    fun selectShadowRankedHandsAttempt(index: Int)

    fun toggleShadowRankedHandsDropdown()

    fun loadMoreShadowRankedAttempts()

    fun openShadowRankedHands(publicId: String)

    fun shadowRankedHandsDismiss()

    fun shadowRankedHandsStep(delta: Int)

    fun shadowRankedRefreshAttempts()

    fun shadowRankedRetryStart()

    fun shadowRankedCancelStart()

    fun connectSignIn()

    fun viewNotices()

    fun noticesDismiss()

    fun setDigestIntervalHours(value: Int)

    fun setMinOtherHumans(value: Int)

    fun toggleEmailOptIn()

    fun dismissNoticePopup()

    // Lobby event handlers.
    fun cycleChicken()

    fun cycleRounds()

    fun shadowRankedStart()

    fun returnHome()

    // Connection screen actions.
    fun connectRetry()

    fun connectCancel()

    // Lobby room controls.
    fun primary()

    fun awayResume()

    fun toggleWaiting()

    // Hub navigation.
    fun hubOpen(tab: OnlineTab?)

    fun hubSelectTab(tab: OnlineTab)

    fun hubLeave()

    fun rejoin()

    fun abandonToLobby()

    fun playAgain()
}
