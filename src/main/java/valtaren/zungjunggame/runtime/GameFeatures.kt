/*
 * Builds the game's feature catalogue in one pass. install gives each feature's register call the
 * registry and its share of the FeatureDeps bundle. It then asks the registry for the spec of
 * every route in FEATURE_ROUTES, and finally checks FEATURE_ROUTES against the RouteIds catalogue.
 * catalogIdOf delegates to RouteIds, so any route without its own id is counted under the
 * reference id. Both checks use require, so a broken catalogue stops install with an
 * IllegalArgumentException, but only after every feature has already been registered.
 */
package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.features.auth.AliasCardFeature
import valtaren.zungjunggame.features.auth.StartingLevelFeature
import valtaren.zungjunggame.features.away.AwayFeature
import valtaren.zungjunggame.features.board.BoardFeature
import valtaren.zungjunggame.features.board.HintButtonFeature
import valtaren.zungjunggame.features.challenges.ShadowRankedAttemptsFeature
import valtaren.zungjunggame.features.challenges.ShadowRankedHandsFeature
import valtaren.zungjunggame.features.confirm.ConfirmFeature
import valtaren.zungjunggame.features.confirm.ConfirmPrompt
import valtaren.zungjunggame.features.history.MatchHistoryFeature
import valtaren.zungjunggame.features.leaderboard.LeaderboardFeature
import valtaren.zungjunggame.features.local.NewGameSetupFeature
import valtaren.zungjunggame.features.menu.GameMenuFeature
import valtaren.zungjunggame.features.notices.NoticesFeature
import valtaren.zungjunggame.features.online.OnlineConnectFeature
import valtaren.zungjunggame.features.online.hub.OnlineHubFeature
import valtaren.zungjunggame.features.ratinghistory.RatingHistoryFeature
import valtaren.zungjunggame.features.reference.ReferenceFeature
import valtaren.zungjunggame.features.score.ScoreBreakdownFeature
import valtaren.zungjunggame.features.score.ScoreTableFeature
import valtaren.zungjunggame.features.settings.LanguagePickerFeature
import valtaren.zungjunggame.features.settings.SettingsFeature
import valtaren.zungjunggame.features.tutorial.TutorialCoachFeature
import valtaren.zungjunggame.features.tutorial.TutorialQuizFeature
import valtaren.zungjunggame.features.tutorial.TutorialShellFeature
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.StackState

/**
 * The complete feature catalogue: ONE function that registers every feature
 * into the [FeatureRegistry]. It is the single place you look to see what the
 * game can host.
 *
 * Completeness is checked at install time: every [RouteIds] catalogue entry must
 * be served by one of [FEATURE_ROUTES], and no catalogue id may be served twice.
 */
object GameFeatures {

    /**
     * The routes [install] registers, one per catalogue id.
     */
    val FEATURE_ROUTES: List<Route> = listOf(
        Route.Screen(RouteIds.ROOT_MENU),
        Route.Layer(RouteIds.LOCAL_MENU),
        Route.Layer(RouteIds.LOCAL_BOARD),
        ConfirmPrompt.AbandonHand.route(),
        Route.Layer(RouteIds.ONLINE_TABLE),
        Route.Overlay(RouteIds.TUTORIAL_LESSON),
        Route.Modal(RouteIds.GAME_MENU),
        Route.Modal(RouteIds.LANGUAGE_PICKER),
        Route.Modal(RouteIds.SETTINGS),
        Route.Modal(RouteIds.NEW_GAME_SETUP),
        Route.Modal(RouteIds.SCORE_TABLE),
        Route.Modal(RouteIds.MATCH_HISTORY),
        Route.Modal(RouteIds.LEADERBOARD),
        Route.Modal(RouteIds.RATING_HISTORY),
        Route.Modal(RouteIds.SHADOW_RANKED_ATTEMPTS),
        Route.Modal(RouteIds.SHADOW_RANKED_HANDS),
        Route.Modal(RouteIds.NOTICES),
        Route.Modal(RouteIds.NOTICE_POPUP),
        Route.Overlay(RouteIds.AWAY),
        Route.Overlay(RouteIds.HINT_BUTTON),
        Route.Modal(RouteIds.FIRST_LOGIN_ALIAS),
        Route.Modal(RouteIds.CHANGE_DISPLAY_NAME),
        Route.Modal(RouteIds.STARTING_LEVEL),
        Route.Layer(RouteIds.ONLINE_HUB),
        Route.Modal(RouteIds.ONLINE_CONNECT),
        Route.Reference(StackState.EMPTY),
        Route.Overlay(RouteIds.SCORE_BREAKDOWN),
        Route.Overlay(RouteIds.TUTORIAL_COACH),
        Route.Overlay(RouteIds.TUTORIAL_QUIZ),
        Route.Layer(RouteIds.TUTORIAL_SHELL),
    )

    /**
     * Stable catalog id a [route] serves; routes without an id map to
     * [RouteIds.REFERENCE].
     */
    fun catalogIdOf(route: Route): String = RouteIds.catalogIdOf(route)

    /**
     * Register every feature, wired from [deps], into [registry], then verify
     * the catalogue is covered.
     */
    fun install(registry: FeatureRegistry, deps: FeatureDeps) {
        // Each register call receives the registry plus the subset of deps that feature takes. The
        // spec lookups and the coverage check below run only after every one of these calls has
        // returned.
        ConfirmFeature.register(registry, deps.confirmOverlay)
        BoardFeature.register(registry, deps.table, deps.uiPreferences, deps.boardChrome)
        // Many of the modal features take the same shared camera and routeUiState from deps,
        // alongside their own overlay and render input.
        GameMenuFeature.register(registry, deps.gameMenuOverlay, deps.gameMenuRenderInput, deps.camera, deps.routeUiState)
        LanguagePickerFeature.register(registry, deps.languagePickerOverlay, deps.camera, deps.routeUiState)
        SettingsFeature.register(registry, deps.settingsOverlay, deps.uiPreferences, deps.settingsNotifications)
        NewGameSetupFeature.register(registry, deps.newGameSetupOverlay, deps.newGameConfig, deps.camera, deps.routeUiState)
        ScoreTableFeature.register(registry, deps.scoreTable, deps.humanSeat,
            deps.scoreTableOverlay, deps.camera, deps.routeUiState)
        MatchHistoryFeature.register(registry, deps.matchHistoryOverlay, deps.matchHistoryRenderInput,
            deps.camera, deps.routeUiState)
        LeaderboardFeature.register(registry, deps.leaderboardOverlay, deps.leaderboardRenderInput,
            deps.camera, deps.routeUiState)
        RatingHistoryFeature.register(registry, deps.ratingHistoryOverlay, deps.ratingHistory, deps.camera, deps.routeUiState)
        // This single call is handed the overlays and render inputs for both the notices list and
        // the notice popup, which appear as two separate modals in FEATURE_ROUTES.
        NoticesFeature.register(registry, deps.noticesOverlay, deps.noticesRenderInput,
            deps.noticePopupOverlay, deps.noticePopupRenderInput, deps.camera, deps.routeUiState)
        ShadowRankedAttemptsFeature.register(registry, deps.shadowRankedAttemptsOverlay,
            deps.shadowRankedAttemptsRenderInput, deps.camera, deps.routeUiState)
        ShadowRankedHandsFeature.register(registry, deps.shadowRankedHandsOverlay,
            deps.shadowRankedHandsRenderInput, deps.camera, deps.routeUiState)
        AwayFeature.register(registry, deps.awayOverlay)
        HintButtonFeature.register(registry, deps.hintButtonOverlay, deps.hintButtonRenderInput)
        AliasCardFeature.register(registry, deps.aliasCardOverlay)
        StartingLevelFeature.register(registry, deps.startingLevelOverlay)
        // The online hub is given both the hub view and the shadow ranked view, besides the shared
        // camera and routeUiState.
        OnlineHubFeature.register(registry, deps.onlineHubOverlay, deps.onlineHubView, deps.shadowRankedView, deps.camera, deps.routeUiState)
        // Unlike most features here, online connect gets no camera or routeUiState. It is given
        // the connection status, onlineConnectLatencyMs and snapshot from deps instead.
        OnlineConnectFeature.register(registry, deps.onlineConnectOverlay,
            deps.onlineConnectStatus, deps.onlineConnectLatencyMs, deps.onlineConnectSnapshot)
        // The reference browser also receives referenceCanGoBack from deps.
        ReferenceFeature.register(registry, deps.referenceBrowserOverlay, deps.camera,
            deps.routeUiState, deps.referenceCanGoBack)
        ScoreBreakdownFeature.register(registry, deps.scoreBreakdownOverlay, deps.uiPreferences, deps.camera)
        TutorialCoachFeature.register(registry, deps.tutorialCoachOverlay)
        TutorialQuizFeature.register(registry, deps.tutorialQuizOverlay)
        // The tutorial shell takes the shell itself rather than an overlay, plus the shared camera
        // and routeUiState.
        TutorialShellFeature.register(registry, deps.tutorialShell, deps.camera, deps.routeUiState)

        // Resolve every registered route's spec eagerly.
        FEATURE_ROUTES.forEach { registry.specFor(it) }

        // The check reads only FEATURE_ROUTES and RouteIds, not the registry. An id added to
        // RouteIds.all without a matching entry in FEATURE_ROUTES fails here, even if some feature
        // registered it.
        requireCatalogCovered()
    }

    /**
     * Completeness check: no catalogue id is served by more than one of
     * [FEATURE_ROUTES], and every [RouteIds] entry is served by one of them.
     */
    private fun requireCatalogCovered() {
        // Each route's catalogue id, in FEATURE_ROUTES order; the list keeps repeats so the count
        // below can find them.
        val covered = FEATURE_ROUTES.map { catalogIdOf(it) }
        // Counts each id and keeps those seen more than once. For example, two routes with id
        // settings give a count of 2, so settings lands in duplicates.
        val duplicates = covered.groupingBy { it }.eachCount()
            .filterValues { it > 1 }.keys
        // Throws IllegalArgumentException naming the repeated ids when any id appears more than
        // once.
        require(duplicates.isEmpty()) { "Route id both registered and excluded: $duplicates" }
        // Catalogue ids that no route produced. An id in FEATURE_ROUTES that is absent from
        // RouteIds.all is not rejected by either check.
        val missing = RouteIds.all.filterNot { it in covered }
        // Runs only once no duplicates were found, so a catalogue with both faults reports the
        // duplicates first.
        require(missing.isEmpty()) { "RouteIds with no feature: $missing" }
    }
}
