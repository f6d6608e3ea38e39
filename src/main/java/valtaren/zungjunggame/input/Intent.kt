/*
 * Defines the closed set of intents, where each value names one requested action in play,
 * settings, reference pages, menus, the tutorial, the route stack, online play, the account,
 * notices, leaderboards, shadow ranked or match history. Actions without input are data objects,
 * so each is a single instance that equals itself. Actions with input are data classes, compared
 * field by field. Because the interface is sealed, direct subtypes must sit in this package and
 * module, and a when over Intent that has to be exhaustive stops compiling until a new case is
 * handled.
 */
package valtaren.zungjunggame.input

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot
import valtaren.zungjunggame.tutorial.QuizAnswer
import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.ui.RouteUiValue
import valtaren.zungjunggame.ui.stack.OnlineTab
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.RouteKey

sealed interface Intent {
    /**
     * Wraps an engine Choice as it is, so two ApplyChoice values are equal only when their Choice
     * values are equal under Choice's own equals.
     */
    data class ApplyChoice(val choice: Choice) : Intent

    /**
     * Discard a tile of [tileType].
     *
     *  - [visualId] defaults to -1 when no particular tile instance is given.
     *  - [isDrawn] marks the tile drawn this turn rather than one from the hand.
     */
    data class Discard(
        val tileType: Int,
        val visualId: Int = -1,
        val isDrawn: Boolean = false,
    ) : Intent

    /**
     * Unlike Discard with isDrawn = true, this carries no tile type and no visual id.
     */
    data object DiscardDrawnTile : Intent

    data object Back : Intent
    data object AwayResume : Intent

    data object NewGame : Intent
    data object PlayAgain : Intent
    /**
     * The level is a free-form String, and this type does not check it against any set of levels.
     */
    data class StartingLevelPick(val level: String) : Intent
    data object NextHand : Intent
    data object ToggleTileLabels : Intent
    data object ToggleSounds : Intent
    data object ToggleFullscreen : Intent
    data object ToggleWaiting : Intent
    /**
     * No range is enforced on value here, so out-of-range numbers pass through unchanged.
     */
    data class SetSoundVolume(val value: Int) : Intent
    data object DismissSettings : Intent

    // Languages picker sub-dialog.
    data class PickLocale(val tag: String) : Intent
    data object DismissLanguagePicker : Intent

    // Reference screens.
    data class OpenReference(val pageId: String? = null) : Intent
    data class OpenReferenceSection(val sectionId: String) : Intent
    data class OpenReferenceExternal(val url: String) : Intent
    data object ReferenceBack : Intent
    data object DismissReference : Intent

    // Menu / dialog navigation.
    data object ShowMenu : Intent
    data object HideMenu : Intent
    data object ConfirmYes : Intent
    data object ConfirmNo : Intent
    data object ExitToMainMenu : Intent

    data object Hint : Intent
    data object AiAssist : Intent

    data object ExitApp : Intent
    data object CancelSetup : Intent
    data object CycleRounds : Intent
    data object CycleChicken : Intent

    /**
     * Coordinates are raw Floats, so two ParkHintButton values are equal only when both x and y
     * match exactly.
     */
    data class ParkHintButton(val x: Float, val y: Float) : Intent

    /**
     * As with ParkHintButton, equality needs exact Float matches on both coordinates, so nearby
     * positions count as different intents.
     */
    data class ParkClaimPanel(val x: Float, val y: Float) : Intent

    // Score breakdown.
    data class ParkScoreBreakdown(val x: Float, val y: Float) : Intent
    data object ToggleScoreBreakdownFold : Intent
    /**
     * offset is an unchecked Float, and this type applies no clamping or sign rule.
     */
    data class SetScoreBreakdownScroll(val offset: Float) : Intent
    data object DismissScoreTable : Intent

    // Title-screen navigation.
    data object PlayAgainstBots : Intent

    // Tutorial.
    data object OpenTutorial : Intent

    data class TutorialSelect(val lessonId: String) : Intent
    data object TutorialBack : Intent
    data object TutorialPrimary : Intent
    data class TutorialOpenHref(val href: String) : Intent
    data object TutorialCoachLeaveComplete : Intent
    data class TutorialQuizStateChanged(val attempt: QuizInteractionState) : Intent
    data class TutorialQuizSubmit(val answer: QuizAnswer) : Intent
    data object TutorialQuizTryAgain : Intent
    data object TutorialQuizNext : Intent
    data class TutorialWallDealCommitted(val deal: WallBuildDeal) : Intent
    data class TutorialWallHandoffCommitted(val handoff: WallBuildHandoffSnapshot) : Intent

    // Route stack.
    data class PushRoute(val route: Route) : Intent
    /**
     * Popping keys on a typed RouteKey, while WriteRouteUi below identifies its route by a plain
     * String.
     */
    data class PopRoute(val key: RouteKey) : Intent

    /** Write [value] into the UI state of the route keyed by [routeKey]. */
    data class WriteRouteUi(
        val routeKey: String,
        val value: RouteUiValue,
        val remember: Boolean = false,
    ) : Intent

    // Online.
    data class OpenOnline(val tab: OnlineTab? = null) : Intent
    data class SelectOnlineTab(val tab: OnlineTab) : Intent
    data object LeaveOnlineHub : Intent
    data object OnlineConnectCancel : Intent
    data object OnlineConnectRetry : Intent
    data object OnlineConnectSignIn : Intent
    data object OnlineReturnHome : Intent
    data object StartSearch : Intent
    data object RejoinTable : Intent
    /**
     * value is an Int with no bounds checked here, so negative or zero counts reach the receiver
     * as they are.
     */
    data class SetMinOtherHumans(val value: Int) : Intent

    // Account.
    data object LogIn : Intent
    data object CancelSignIn : Intent
    data object LogOut : Intent

    data object FirstLoginBack : Intent
    data object FirstLoginSubmit : Intent
    data object EditDisplayName : Intent
    data object SaveDisplayName : Intent
    data object CancelDisplayName : Intent
    data object ToggleEmailOptIn : Intent
    /**
     * The hour count is an unchecked Int, and zero or negative values are not rejected by this
     * type.
     */
    data class SetDigestIntervalHours(val value: Int) : Intent

    // Notices.
    data object ViewNotices : Intent
    data object NoticesDismiss : Intent
    data object NoticePopupDismiss : Intent

    // Leaderboard / rating history.
    data object OpenLeaderboard : Intent
    /**
     * offset is an unchecked Int, and nothing here ties it to any window size.
     */
    data class LoadLeaderboardWindow(val offset: Int) : Intent
    data object LeaderboardDismiss : Intent
    data class OpenRatingHistory(val target: RatingHistoryTarget) : Intent
    data object RatingHistoryDismiss : Intent

    // Shadow ranked.
    data object StartShadowRanked : Intent
    data object CancelShadowRankedStart : Intent
    data object RetryShadowRankedStart : Intent
    data object ViewShadowRankedAttempts : Intent

    data object ShadowRankedAttemptsDismiss : Intent

    data object RefreshShadowRankedAttempts : Intent

    data object LoadMoreShadowRankedAttempts : Intent

    data object CancelSearch : Intent

    // Match history.
    data object ViewMatchHistory : Intent
    data object LoadMoreMatchHistory : Intent
    data object MatchHistoryDismiss : Intent

    /**
     * publicId is a free-form String, and empty or unknown ids are not rejected here.
     */
    data class OpenShadowRankedHands(val publicId: String) : Intent

    data object ToggleShadowRankedHandsDropdown : Intent

    data object ShadowRankedHandsDismiss : Intent

    /**
     * delta is an Int that may be zero or negative, and this type checks no range.
     */
    data class ShadowRankedHandsStep(val delta: Int) : Intent

    /**
     * index is not bounds-checked here, so any Int, including negative ones, can be sent.
     */
    data class SelectShadowRankedHandsAttempt(val index: Int) : Intent
}
