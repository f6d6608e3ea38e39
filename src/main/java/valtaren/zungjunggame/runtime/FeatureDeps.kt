package valtaren.zungjunggame.runtime

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.engine.SessionScoreTable
import valtaren.zungjunggame.features.auth.AliasCardOverlay
import valtaren.zungjunggame.features.auth.StartingLevelOverlay
import valtaren.zungjunggame.features.away.AwayOverlay
import valtaren.zungjunggame.features.board.BoardChrome
import valtaren.zungjunggame.features.board.HintButtonRenderInput
import valtaren.zungjunggame.features.challenges.ShadowRankedAttemptsOverlay
import valtaren.zungjunggame.features.challenges.ShadowRankedAttemptsRenderInput
import valtaren.zungjunggame.features.challenges.ShadowRankedHandsOverlay
import valtaren.zungjunggame.features.challenges.ShadowRankedHandsRenderInput
import valtaren.zungjunggame.features.confirm.ConfirmOverlay
import valtaren.zungjunggame.features.history.MatchHistoryOverlay
import valtaren.zungjunggame.features.history.MatchHistoryRenderInput
import valtaren.zungjunggame.features.leaderboard.LeaderboardOverlay
import valtaren.zungjunggame.features.leaderboard.LeaderboardRenderInput
import valtaren.zungjunggame.features.local.NewGameSetupOverlay
import valtaren.zungjunggame.features.menu.GameMenuOverlay
import valtaren.zungjunggame.features.menu.GameMenuRenderInput
import valtaren.zungjunggame.features.notices.NoticesOverlay
import valtaren.zungjunggame.features.notices.NoticesRenderInput
import valtaren.zungjunggame.features.online.OnlineConnectOverlay
import valtaren.zungjunggame.features.online.hub.OnlineHubOverlay
import valtaren.zungjunggame.features.online.hub.OnlineHubView
import valtaren.zungjunggame.features.online.hub.ShadowRankedView
import valtaren.zungjunggame.features.ratinghistory.RatingHistoryOverlay
import valtaren.zungjunggame.features.ratinghistory.defaultRatingHistory
import valtaren.zungjunggame.features.reference.ReferenceBrowserOverlay
import valtaren.zungjunggame.features.score.ScoreBreakdownOverlay
import valtaren.zungjunggame.features.score.ScoreTableOverlay
import valtaren.zungjunggame.features.settings.LanguagePickerOverlay
import valtaren.zungjunggame.features.settings.SettingsNotifications
import valtaren.zungjunggame.features.settings.SettingsOverlay
import valtaren.zungjunggame.features.tutorial.TutorialCoachOverlay
import valtaren.zungjunggame.features.tutorial.TutorialQuizOverlay
import valtaren.zungjunggame.features.tutorial.TutorialShell
import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.net.RatingHistoryClient
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.persist.uiPreferencesKey
import valtaren.zungjunggame.render.hint.HintButtonOverlay
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.render.ui.UiChip
import valtaren.zungjunggame.state.DefaultStateStore
import valtaren.zungjunggame.state.InMemoryStateBackend
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Constraints
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/**
 * The flat bag of per-feature collaborators handed to the route plugins. Each feature reads
 * only the deps it needs from here; every dep has a self-contained default.
 */
class FeatureDeps(
  val table: () -> PlayTableView = { PlayTableView() },
  val scoreTable: () -> SessionScoreTable = { SessionScoreTable() },
  val humanSeat: () -> Int = { 0 },
  val camera: () -> Camera = { OrthographicCamera() },
  val boardChrome: () -> BoardChrome = {
    object : BoardChrome {
      override fun draw(canvas: Canvas, constraints: Constraints, session: SessionSnapshot, boardDrawn: Boolean) = Unit
    }
  },
  val gameMenuOverlay: () -> GameMenuOverlay = { GameMenuOverlay() },
  val gameMenuRenderInput: (Route) -> GameMenuRenderInput = { _ -> GameMenuRenderInput() },
  val confirmOverlay: () -> ConfirmOverlay = { ConfirmOverlay() },
  val languagePickerOverlay: () -> LanguagePickerOverlay = { LanguagePickerOverlay() },
  val settingsOverlay: () -> SettingsOverlay = { SettingsOverlay() },
  val uiPreferences: StateSlot<UiPreferences> =
    StateSlot(DefaultStateStore(InMemoryStateBackend()), uiPreferencesKey),
  val settingsNotifications: () -> SettingsNotifications = { SettingsNotifications() },
  val routeUiState: RouteUiState = RouteUiState(),
  val newGameSetupOverlay: () -> NewGameSetupOverlay = { NewGameSetupOverlay() },
  val newGameConfig: () -> GameConfig = { GameConfig.DEFAULT },
  val scoreTableOverlay: () -> ScoreTableOverlay = { ScoreTableOverlay() },
  val matchHistoryOverlay: () -> MatchHistoryOverlay = { MatchHistoryOverlay() },
  val matchHistoryRenderInput: () -> MatchHistoryRenderInput = { MatchHistoryRenderInput() },
  val leaderboardOverlay: () -> LeaderboardOverlay = { LeaderboardOverlay() },
  val leaderboardRenderInput: () -> LeaderboardRenderInput = { LeaderboardRenderInput() },
  val ratingHistoryOverlay: () -> RatingHistoryOverlay = { RatingHistoryOverlay() },
  val ratingHistory: () -> RatingHistoryClient = defaultRatingHistory(),
  val shadowRankedAttemptsOverlay: () -> ShadowRankedAttemptsOverlay = { ShadowRankedAttemptsOverlay() },
  val shadowRankedAttemptsRenderInput: () -> ShadowRankedAttemptsRenderInput =
    { ShadowRankedAttemptsRenderInput() },
  val shadowRankedHandsOverlay: () -> ShadowRankedHandsOverlay = { ShadowRankedHandsOverlay() },
  val shadowRankedHandsRenderInput: () -> ShadowRankedHandsRenderInput = { ShadowRankedHandsRenderInput() },
  val noticesOverlay: () -> NoticesOverlay = { NoticesOverlay() },
  val noticesRenderInput: () -> NoticesRenderInput = { NoticesRenderInput() },
  val noticePopupOverlay: () -> NoticesOverlay = { NoticesOverlay(compact = true) },
  val noticePopupRenderInput: () -> NoticesRenderInput = { NoticesRenderInput() },
  val awayOverlay: () -> AwayOverlay = { AwayOverlay() },
  val hintButtonOverlay: () -> HintButtonOverlay = { HintButtonOverlay(chip = UiChip()) },
  val hintButtonRenderInput: () -> HintButtonRenderInput = { HintButtonRenderInput() },
  val scoreBreakdownOverlay: () -> ScoreBreakdownOverlay = { ScoreBreakdownOverlay() },
  val onlineHubOverlay: () -> OnlineHubOverlay = { OnlineHubOverlay() },
  val onlineHubView: () -> OnlineHubView = { OnlineHubView() },
  val shadowRankedView: () -> ShadowRankedView = { ShadowRankedView() },
  val onlineConnectOverlay: () -> OnlineConnectOverlay = { OnlineConnectOverlay() },
  val onlineConnectStatus: () -> OnlineConnectOverlay.Status = { OnlineConnectOverlay.Status.Connecting },
  val onlineConnectLatencyMs: () -> Int? = { null },
  val onlineConnectSnapshot: () -> PresenceSnapshot? = { null },
  val aliasCardOverlay: () -> AliasCardOverlay = { AliasCardOverlay() },
  val startingLevelOverlay: () -> StartingLevelOverlay = { StartingLevelOverlay() },
  val referenceBrowserOverlay: () -> ReferenceBrowserOverlay = { ReferenceBrowserOverlay() },
  val referenceCanGoBack: () -> Boolean = { false },
  val tutorialCoachOverlay: () -> TutorialCoachOverlay = { TutorialCoachOverlay() },
  val tutorialQuizOverlay: () -> TutorialQuizOverlay = { TutorialQuizOverlay() },
  val tutorialShell: () -> TutorialShell = { TutorialShell() },
)
