/*
 * Builds the application's object graph in one create() call and returns an AppRuntime that holds
 * it. create works in stages: GPU-recovery hooks and API config, persistence slots and a single
 * read of the saved state, the board, local, online and tutorial hosts, feature registration, the
 * router with stack restore, the effect objects and finally the intent dispatcher. Many nodes
 * depend on each other in cycles, so they are declared lateinit or held in one-element array cells
 * and are reached only through lambdas that read them when called. The overlays kept as fields
 * belong to the graph's scope and reach features through supplier lambdas. A deep-link target is
 * mapped to the startup intent here too.
 */
package valtaren.zungjunggame.app

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.TimeUtils
import com.badlogic.gdx.utils.viewport.ScreenViewport
import valtaren.zungjunggame.BootDiagnostics
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.engines.DefaultEngine
import valtaren.zungjunggame.features.auth.AliasCardOverlay
import valtaren.zungjunggame.features.auth.AliasPrompt
import valtaren.zungjunggame.features.auth.NativeAliasPrompt
import valtaren.zungjunggame.features.auth.StackAliasPrompt
import valtaren.zungjunggame.features.auth.StartingLevelOverlay
import valtaren.zungjunggame.features.away.AwayOverlay
import valtaren.zungjunggame.features.board.BoardChrome
import valtaren.zungjunggame.features.board.BoardRenderInput
import valtaren.zungjunggame.features.board.FreePlayPresenter
import valtaren.zungjunggame.features.board.FreePlayRenderFacts
import valtaren.zungjunggame.features.board.OnlineRenderFacts
import valtaren.zungjunggame.features.board.TableChrome
import valtaren.zungjunggame.features.local.SetupCardCodec
import valtaren.zungjunggame.features.board.boardTableInputs
import valtaren.zungjunggame.features.challenges.ShadowRankedAttemptsOverlay
import valtaren.zungjunggame.features.challenges.ShadowRankedAttemptsRenderInput
import valtaren.zungjunggame.features.challenges.ShadowRankedHandsOverlay
import valtaren.zungjunggame.features.challenges.ShadowRankedHandsRenderInput
import valtaren.zungjunggame.features.confirm.ConfirmOverlay
import valtaren.zungjunggame.features.confirm.ConfirmPrompt
import valtaren.zungjunggame.features.history.MatchHistoryOverlay
import valtaren.zungjunggame.features.history.MatchHistoryRenderInput
import valtaren.zungjunggame.features.leaderboard.LeaderboardOverlay
import valtaren.zungjunggame.features.leaderboard.LeaderboardRenderInput
import valtaren.zungjunggame.features.local.NewGameSetupOverlay
import valtaren.zungjunggame.features.menu.GameMenuOverlay
import valtaren.zungjunggame.features.menu.GameMenuRenderInput
import valtaren.zungjunggame.features.menu.MenuContext
import valtaren.zungjunggame.features.notices.NoticesOverlay
import valtaren.zungjunggame.features.notices.NoticesRenderInput
import valtaren.zungjunggame.features.online.OnlineConnectOverlay
import valtaren.zungjunggame.features.online.OnlineSettlementPresenter
import valtaren.zungjunggame.features.online.hub.OnlineHubOverlay
import valtaren.zungjunggame.features.online.hub.OnlineHubView
import valtaren.zungjunggame.features.online.hub.ShadowRankedView
import valtaren.zungjunggame.features.ratinghistory.RatingHistoryOverlay
import valtaren.zungjunggame.features.reference.ReferenceBrowserOverlay
import valtaren.zungjunggame.features.score.ScoreBreakdownOverlay
import valtaren.zungjunggame.features.score.ScoreTableOverlay
import valtaren.zungjunggame.features.settings.LanguagePickerOverlay
import valtaren.zungjunggame.features.settings.SettingsNotifications
import valtaren.zungjunggame.features.settings.SettingsOverlay
import valtaren.zungjunggame.features.tutorial.TutorialCoachOverlay
import valtaren.zungjunggame.features.tutorial.TutorialQuizOverlay
import valtaren.zungjunggame.features.tutorial.TutorialShell
import valtaren.zungjunggame.features.tutorial.TutorialSnapshot
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.i18n.LocaleController
import valtaren.zungjunggame.input.InputNormalizer
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.input.IntentSink
import valtaren.zungjunggame.net.ApiConfig
import valtaren.zungjunggame.net.AuthSession
import valtaren.zungjunggame.net.LeaderboardClient
import valtaren.zungjunggame.net.NotificationPrefsClient
import valtaren.zungjunggame.net.PresenceClient
import valtaren.zungjunggame.net.RatingHistoryClient
import valtaren.zungjunggame.net.ShadowRankedAttemptsClient
import valtaren.zungjunggame.net.ShadowRankedHandsClient
import valtaren.zungjunggame.net.ShadowRankedStartClient
import valtaren.zungjunggame.online.AccountController
import valtaren.zungjunggame.online.AuthLifecycle
import valtaren.zungjunggame.online.GoogleSignInStep
import valtaren.zungjunggame.online.OnlineAwayPort
import valtaren.zungjunggame.online.OnlineCoordinator
import valtaren.zungjunggame.online.OnlineTablePort
import valtaren.zungjunggame.online.ShadowRankedStarter
import valtaren.zungjunggame.persist.ReferenceNavCodec
import valtaren.zungjunggame.persist.appLocaleKey
import valtaren.zungjunggame.persist.authPersistedSessionKey
import valtaren.zungjunggame.persist.dismissedFirstLoginPromptsKey
import valtaren.zungjunggame.persist.findGamePreferencesKey
import valtaren.zungjunggame.persist.gameConfigKey
import valtaren.zungjunggame.persist.notificationPrefsKey
import valtaren.zungjunggame.persist.onlineTableIdKey
import valtaren.zungjunggame.persist.rememberedRouteUiKey
import valtaren.zungjunggame.persist.sessionSnapshotKey
import valtaren.zungjunggame.persist.tutorialSessionSnapshotKey
import valtaren.zungjunggame.persist.uiPreferencesKey
import valtaren.zungjunggame.platform.OverlayTextPrompt
import valtaren.zungjunggame.platform.PresenceScheduler
import valtaren.zungjunggame.render.assets.ManagedGpuResources
import valtaren.zungjunggame.render.assets.registerWhitePixelRecovery
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.gameMenuFlags
import valtaren.zungjunggame.render.hint.HintButtonOverlay
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.render.table.TableApply
import valtaren.zungjunggame.render.table.TableApplyKind
import valtaren.zungjunggame.render.table.TableRenderInputs
import valtaren.zungjunggame.render.tiles.TileLabels
import valtaren.zungjunggame.render.ui.UiChip
import valtaren.zungjunggame.runtime.AppModel
import valtaren.zungjunggame.runtime.ComponentHost
import valtaren.zungjunggame.runtime.FeatureDeps
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.GameFeatures
import valtaren.zungjunggame.runtime.GdxUiEnvironment
import valtaren.zungjunggame.runtime.RegistryComponentFactory
import valtaren.zungjunggame.runtime.RegistrySpecProvider
import valtaren.zungjunggame.runtime.RouteController
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.session.SessionRegistry
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.board.BotTiming
import valtaren.zungjunggame.session.board.ChoiceGate
import valtaren.zungjunggame.session.board.EngineNonHumanPicker
import valtaren.zungjunggame.session.board.LocalEventEmitter
import valtaren.zungjunggame.session.board.NonHumanTurnStepper
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.hosts.FreePlayBreakdownPort
import valtaren.zungjunggame.session.hosts.FreePlayHost
import valtaren.zungjunggame.session.hosts.FreePlayMenuPort
import valtaren.zungjunggame.session.hosts.FreePlayScoreTablePort
import valtaren.zungjunggame.session.hosts.FreePlaySetupPort
import valtaren.zungjunggame.session.hosts.LocalPlayHost
import valtaren.zungjunggame.session.hosts.TableHandApply
import valtaren.zungjunggame.session.online.PresentationSequencer
import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.session.table.DiscardOrigin
import valtaren.zungjunggame.session.table.TableViewState
import valtaren.zungjunggame.state.DefaultStateStore
import valtaren.zungjunggame.state.FileStateBackend
import valtaren.zungjunggame.state.PlatformSecretBox
import valtaren.zungjunggame.state.PreferencesStateBackend
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.tutorial.TutorialDirector
import valtaren.zungjunggame.tutorial.TutorialHost
import valtaren.zungjunggame.tutorial.TutorialPlayHost
import valtaren.zungjunggame.tutorial.TutorialProgress
import valtaren.zungjunggame.tutorial.tutorialProgressKey
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.RouteUiValue
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Constraints
import valtaren.zungjunggame.ui.Scope
import valtaren.zungjunggame.ui.TextFieldHost
import valtaren.zungjunggame.ui.stack.OnlineTab
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.RouteKey
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.SessionKind
import valtaren.zungjunggame.ui.stack.StackState
import valtaren.zungjunggame.ui.stack.idOrNull
import valtaren.zungjunggame.ui.stack.stackStateKey
import valtaren.zungjunggame.ui.stack.toRoute

/** Стартовый интент для цели deep link'а; без цели — `null`. */
fun deepLinkStartupIntent(target: DeepLink.Target?): Intent? =
    when (target) {
        // A missing target yields no startup intent. The when is exhaustive over DeepLink.Target,
        // so adding a target forces a new branch here.
        null -> null
        // The only target so far opens the online hub on its ShadowRanked tab. The intent is not
        // dispatched here; create passes it to AppRuntime as startupIntent.
        DeepLink.Target.MY_CHALLENGES ->
            Intent.OpenOnline(OnlineTab.ShadowRanked)
    }

/**
 * The composition root: builds the app's object graph once and hands it to the [AppRuntime].
 */
internal class AppGraph(
    private val batch: SpriteBatch,
    private val camera: OrthographicCamera,
    private val viewport: ScreenViewport,
    private val onToggleFullscreen: () -> Unit,
    private val onExit: () -> Unit,
    private val onExitRequest: () -> Unit,
    /** App-lifetime ownership scope for everything composed here. */
    private val scope: Scope,
) {
    /**
     * Each overlay is registered with scope.own under its own name. The same instance is handed to
     * the feature layer through a supplier lambda in FeatureDeps.
     */
    private val confirm = scope.own("confirm") { ConfirmOverlay() }
    private val onlineConnect = scope.own("onlineConnect") { OnlineConnectOverlay() }
    private val gameMenu = scope.own("gameMenu") { GameMenuOverlay() }
    private val languagePicker = scope.own("languagePicker") { LanguagePickerOverlay() }
    private val settingsOverlay = scope.own("settings") { SettingsOverlay() }
    private val aliasCardOverlay = scope.own("aliasCard") { AliasCardOverlay() }
    private val startingLevelOverlay = scope.own("startingLevel") { StartingLevelOverlay() }
    private val onlineHub = scope.own("onlineHub") { OnlineHubOverlay() }
    private val matchHistory = scope.own("matchHistory") { MatchHistoryOverlay() }
    private val leaderboard = scope.own("leaderboard") { LeaderboardOverlay() }
    private val ratingHistory = scope.own("ratingHistory") { RatingHistoryOverlay() }
    private val shadowRankedAttemptsOverlay = scope.own("shadowRankedAttempts") { ShadowRankedAttemptsOverlay() }
    private val shadowRankedHandsOverlay = scope.own("shadowRankedHands") { ShadowRankedHandsOverlay() }
    private val notices = scope.own("notices") { NoticesOverlay() }
    /**
     * This is a second NoticesOverlay, built with true. noticePopupRenderInput feeds it only the
     * single popupNotice, while the instance above shows the full notice list.
     */
    private val noticePopup = scope.own("noticePopup") { NoticesOverlay(true) }
    private val referenceBrowser = scope.own("referenceBrowser") { ReferenceBrowserOverlay() }
    private val awayOverlay = scope.own("away") { AwayOverlay() }
    private val tutorialShell = scope.own("tutorialShell") { TutorialShell() }
    private val tutorialQuiz = scope.own("tutorialQuiz") { TutorialQuizOverlay() }
    private val tutorialCoach = scope.own("tutorialCoach") { TutorialCoachOverlay() }
    /**
     * The lazy delegate defers creating and owning the hint chip until hintButtonOverlay is first
     * read through its FeatureDeps supplier.
     */
    private val hintButtonOverlay by lazy {
        HintButtonOverlay(scope.own("hintButtonChip") { UiChip() })
    }

    /**
     * Each stage below relies on the order of the stages before it. The lateinit nodes are
     * assigned only partway through. The router cell is filled after features are installed, and
     * the dispatcher cell near the end. A callback that fires before its node exists either throws
     * (lateinit) or does nothing (null cell).
     */
    fun create(): AppRuntime {
        BootDiagnostics.mark("bootstrapApp:begin")
        // The start time in nanoseconds. It is turned into bootMs at the end and reported both to
        // BootDiagnostics and in the lifecycle log.
        val tBoot = System.nanoTime()
        // GPU recovery hooks: rebuild the batch shader and forget managed meshes after a context loss.
        ManagedGpuResources.register("SpriteBatch") {
            // The batch shader is rebuilt on the same SpriteBatch that was passed into the graph,
            // so everything holding the batch stays valid after a context loss.
            ManagedGpuResources.rebuildBatchShader(batch)
        }
        ManagedGpuResources.register("meshes") {
            ManagedGpuResources.invalidateManagedMeshes()
        }
        registerWhitePixelRecovery()
        // The API configuration is loaded before any network client below is constructed. The next
        // mark records the resulting base URL.
        ApiConfig.loadFromLocalFile()
        BootDiagnostics.mark("bootstrapApp:api", ApiConfig.baseUrl)

        // Only the intent is computed at this point. The dispatcher does not exist yet, so the
        // intent goes to AppRuntime unchanged.
        val startupIntent = deepLinkStartupIntent(DeepLink.consume())
        BootDiagnostics.mark("bootstrapApp:deepLink", startupIntent?.toString() ?: "none")

        // ---- Persistence: small values in preferences (secrets boxed), snapshots in files ----
        val secretBox = PlatformSecretBox.create()
        // There are two backends: preferences named "zj-state" for small values, and files under
        // "zj-files" for the larger snapshots.
        val statePrefs = PreferencesStateBackend("zj-state")
        val stateFilePath = FileStateBackend("zj-files")
        // Only the preferences-backed store receives the secret box. The file store built next
        // gets none, and the session and tutorial snapshots go through it.
        val stateStore = DefaultStateStore(statePrefs, secretBox)
        val stateFiles = DefaultStateStore(stateFilePath)
        // AppStateSource takes its slots by position. The session and tutorial snapshots are bound
        // to stateFiles and every other key to stateStore, so reordering the arguments would bind
        // a key to the wrong field.
        val state = AppStateSource(
            StateSlot(stateStore, stackStateKey),
            StateSlot(stateFiles, sessionSnapshotKey),
            StateSlot(stateFiles, tutorialSessionSnapshotKey),
            StateSlot(stateStore, authPersistedSessionKey),
            StateSlot(stateStore, onlineTableIdKey),
            StateSlot(stateStore, gameConfigKey),
            StateSlot(stateStore, uiPreferencesKey),
            StateSlot(stateStore, appLocaleKey),
            StateSlot(stateStore, findGamePreferencesKey),
            StateSlot(stateStore, tutorialProgressKey),
            StateSlot(stateStore, dismissedFirstLoginPromptsKey),
            StateSlot(stateStore, rememberedRouteUiKey),
            StateSlot(stateStore, notificationPrefsKey),
        )
        // The saved state is read once here. bootStart supplies the locale, tile-label setting,
        // game config, account, stack and the session and tutorial snapshots for the restores
        // below. Later writes to the slots do not update it.
        val bootStart = state.read()
        // The detected profile chooses the alias prompt below: keyboard profiles get the
        // router-based StackAliasPrompt, all others the native text prompt. The profile is also
        // given to PlatformInput and AppRuntime.
        val inputProfile = InputProfile.detect()
        BootDiagnostics.mark("bootstrapApp:inputProfile", inputProfile.toString())
        // The controller receives the locale slot together with the saved locale, so the current
        // tag is known before the mark below logs it.
        LocaleController.bootstrap(
            localeSlot = state.locale,
            locale = bootStart.locale,
        )
        BootDiagnostics.mark("bootstrapApp:locale", LocaleController.current.tag)
        TileLabels.enabled = bootStart.ui.showTileLabels // seed the tile-face label detail level
        // The sound player is handed the ui preferences slot and is owned by the app scope.
        val soundPlayer = scope.own("sound") { AppSoundPlayer(preferences = state.ui) }
        BootDiagnostics.mark("bootstrapApp:PlayTableView:begin")
        // The marks on either side of this line time the construction of PlayTableView in the boot
        // diagnostics.
        val table = scope.own("table") { PlayTableView() }
        BootDiagnostics.mark("bootstrapApp:PlayTableView:done")
        // A single engine instance is shared by FreePlayHost, FreePlayPresenter and the
        // engine-backed non-human picker.
        val engine = DefaultEngine()
        val scoreOverlay = scope.own("scoreTable") { ScoreTableOverlay() }
        val scoreBreakdownOverlay = scope.own("scoreBreakdown") { ScoreBreakdownOverlay() }
        val newGameSetup = scope.own("newGameSetup") { NewGameSetupOverlay() }

        // Late-bound graph nodes: lambdas read them at call time, which breaks the construction cycles.
        lateinit var transitions: ScreenTransitions
        // Reading any of these lateinit nodes before it is assigned throws
        // UninitializedPropertyAccessException. transitions, for example, is assigned only after
        // the router exists, so a port that calls it must not run before then.
        lateinit var sessionEffects: AppSessionEffects
        lateinit var navigationEffects: AppNavigationEffects
        lateinit var prefsEffects: AppPrefsEffects
        lateinit var freePlayHost: FreePlayHost
        lateinit var freePlayPresenter: FreePlayPresenter
        lateinit var localPlayHost: LocalPlayHost
        lateinit var tutorialHost: TutorialHost
        lateinit var tutorialPlayHost: TutorialPlayHost
        lateinit var onlineCoordinator: OnlineCoordinator
        lateinit var accountController: AccountController
        lateinit var onlineEffects: AppOnlineEffects
        // The router and the intent dispatcher are built last; these cells are filled in below.
        val stackOfCell = arrayOfNulls<Router>(1)
        // Unlike the lateinit nodes, these cells hold null until filled, and their readers use ?.
        // or ?: return. The router cell is filled once the router is built, and the dispatcher
        // cell near the end of create.
        val intentSourceCell = arrayOfNulls<IntentSink>(1)
        // The keyboard path shows the alias card as a router route. The other path emits the
        // native prompt's result as an intent. An emit made before the dispatcher is stored in
        // intentSourceCell is dropped.
        val authFlow: AliasPrompt = if (inputProfile.usesKeyboard) {
            StackAliasPrompt(
                router = { stackOfCell[0] },
                overlay = aliasCardOverlay,
            )
        } else {
            NativeAliasPrompt(
                prompt = OverlayTextPrompt.create(),
                emit = { intent -> intentSourceCell[0]?.emit(intent) },
            )
        }
        // The focused text field of the topmost route that hosts one, if any.
        val platformInput = PlatformInput(inputProfile) {
            // The stack is walked from top to bottom, and the first component implementing
            // TextFieldHost is kept only if its field is focused. Example: top alias card
            // unfocused, settings below focused, result null, because the search stops at the
            // topmost host.
            stackOfCell[0]?.stack?.entries?.asReversed()
                ?.firstNotNullOfOrNull { it.component as? TextFieldHost }
                ?.takeIf { it.textFieldFocused }
        }
        val rawInput = GdxRawInput(camera)
        // The platform layer reports touch cancellations and scroll deltas, and both are recorded
        // on the raw input from which AppRuntime later reads.
        platformInput.install(
            onTouchCancelled = { rawInput.markTouchCancelled() },
        ) { scrolledX, scrolledY ->
            rawInput.recordScroll(scrolledX, scrolledY)
        }
        // The registry takes positional suppliers: the stack (an error if the router cell is still
        // empty), the local host, the tutorial play host only while a lesson runs, the online
        // host, the current runner (the tutorial runner before the free-play session) and the
        // online table id.
        val sessionRegistry = SessionRegistry(
            { stackOfCell[0]?.stack ?: error("Router is not ready") },
            { localPlayHost },
            {
                // Tutorial play routes only a running lesson.
                if (tutorialPlayHost.isActive()) tutorialPlayHost else null
            },
            { onlineCoordinator.onlineHost },
            { tutorialHost.runner ?: freePlayHost.session },
            { onlineCoordinator.onlineHost?.tableId },
        )
        // These start as no-ops and are replaced once transitions and onlineEffects can be
        // reached. RouteAccountView captures them through lambdas, so it calls whichever value is
        // current.
        var presentOnline: () -> Unit = {}
        var dismissOnline: () -> Unit = {}

        // Remembered per-route UI values are backed by the persisted remembered slot, so they can
        // survive a restart.
        val routeUiState = RouteUiState(RememberedRouteUiStore(state.remembered))
        val menuRoute = Route.Modal("game_menu")
        // The menu port only closes the game_menu modal. It does nothing while the router cell is
        // empty.
        val menuPort = object : FreePlayMenuPort {
            override fun hide() {
                stackOfCell[0]?.remove(menuRoute.key)
            }
        }
        val setupRoute = Route.Modal("new_game_setup")
        val setupPort = object : FreePlaySetupPort {
            // This calls the lateinit transitions, so show must not be invoked before transitions
            // is assigned after the router exists.
            override fun show() {
                transitions.openNewGameSetup()
            }

            // The stored setup card is consumed first and the modal is removed afterwards. The
            // result is null when nothing was stored under the setup route or the card holds no
            // draft.
            override fun consumeDraft(): GameConfig? {
                val stored = routeUiState.consume(setupRoute.key, SetupCardCodec)
                stackOfCell[0]?.remove(setupRoute.key)
                return stored?.draft
            }
        }
        val scoreTableRoute = Route.Modal("score_table")
        val scoreTablePort = object : FreePlayScoreTablePort {
            override fun show() {
                transitions.openScoreTable()
            }

            override fun hide() {
                stackOfCell[0]?.remove(scoreTableRoute.key)
            }
        }
        val breakdownRoute = Route.Overlay("score_breakdown")
        val breakdownPort = object : FreePlayBreakdownPort {
            override fun show() {
                // A second show while the breakdown is open pushes nothing. The route is added
                // with pushContent, whereas the away overlay uses push.
                val router = stackOfCell[0] ?: return
                if (!router.isOpen(breakdownRoute.key)) router.pushContent(breakdownRoute)
            }

            override fun hide() {
                // Hiding uses removeExact, while the other ports close their routes with remove.
                stackOfCell[0]?.removeExact(breakdownRoute.key)
            }
        }
        // The tutorial routes port also gets the router lazily from the cell.
        val tutorialRoutes = tutorialRoutesPort { stackOfCell[0] }
        val awayRoute = Route.Overlay("away")
        val onlineAway = object : OnlineAwayPort {
            override fun show() {
                // The away overlay is pushed only when not already open, so repeated show calls
                // leave a single entry.
                val router = stackOfCell[0] ?: return
                if (!router.isOpen(awayRoute.key)) router.push(awayRoute)
            }

            override fun hide() {
                stackOfCell[0]?.remove(awayRoute.key)
            }
        }

        // ---- Board + local play ----
        val sequencer = PresentationSequencer()
        // The emitter reads the human seat and the current hand number at emit time, so these
        // always reflect the live session.
        val localEmitter = LocalEventEmitter(
            sequencer,
            { sessionRegistry.playHost.humanSeat },
            { freePlayHost.session.currentHandNumber() },
        )
        // A single BoardController is shared by free play, local play, the tutorial, the non-human
        // picker and the presenter.
        val board = BoardController(ChoiceGate.identity, localEmitter)
        // The stepper receives: a test of whether the human may act, built from the game state,
        // the human seat and the tutorial's revealed seats (empty outside a lesson); the table
        // animation flag; the engine picker using the live hand's choice RNG; bot timing; and a
        // human-seat test.
        val nonHumanStepper = NonHumanTurnStepper(
            { gameState ->
                TableViewState.fromGameState(
                    gameState,
                    sessionRegistry.playHost.humanSeat,
                    tutorialHost.runner?.revealedSeats ?: emptySet(),
                ).isHumanInteractiveTurn
            },
            { table.isAnimating() },
            EngineNonHumanPicker(board, engine) { sessionRegistry.liveHand.choiceRng },
            BotTiming(),
            isHumanSeat = { seat -> seat == sessionRegistry.playHost.humanSeat },
        )
        // FreePlayHost gets the session and game-config slots plus the boot config. Its confirm
        // callbacks go through sessionEffects, which is assigned later, so they must not fire
        // during construction. persistAllowed limits saving to the FreePlay session kind.
        freePlayHost = scope.own("freePlayHost") {
            FreePlayHost(
                state.session,
                state.game,
                bootStart.game,
                board,
                engine,
                nonHumanStepper,
                scoreTablePort,
                breakdownPort,
                setupPort,
                { sessionRegistry.liveHand.choiceRng },
                { sessionRegistry.kind },
                { sessionEffects.confirm(ConfirmPrompt.AbandonHand) },
                { sessionEffects.confirm(ConfirmPrompt.NewGame) },
                { tutorialHost.clearForFreePlayStart() },
                { onlineCoordinator.leaveOnlineForLocalPlay() },
                { tutorialHost.runner?.status == TutorialDirector.Status.Running },
                { freePlayPresenter.stopMcHintSearch() },
                persistAllowed = { sessionRegistry.kind == SessionKind.FreePlay },
            )
        }
        // The presenter takes freePlayHost.session directly rather than through a supplier, so
        // FreePlayHost must already be assigned here. Committed choices are routed through
        // sessionEffects.
        freePlayPresenter = FreePlayPresenter(
            freePlayHost.session,
            table,
            breakdownPort,
            board,
            engine,
            { sessionRegistry.kind },
            { choice -> sessionEffects.commitChoice(choice) },
        )
        // Online settlement shares the breakdown port with free play, so both open and close the
        // same score_breakdown overlay.
        val onlineSettlementPresenter = OnlineSettlementPresenter(breakdownPort)

        // ---- Online ----
        val auth = AuthSession(state.account)
        // Auth lifecycle messages go to the platform lifecycle log with an "Auth " prefix.
        auth.lifecycleLog = { msg -> platformInput.logLifecycle("Auth $msg") }
        // The persisted account is loaded before the coordinator and the account controller are
        // built on top of this session.
        auth.load(bootStart.account)
        // The surfaces reach transitions and onlineEffects only through lambdas, because both are
        // assigned later.
        val onlineTableSurfaces = OnlineTableSurfaces(
            { transitions },
            { tab -> onlineEffects.hubSelectTab(tab) },
        )
        // Bumped on each online table attach; keys the table's apply.
        var onlineTableApplySeq = 0L
        val onlineTablePort = object : OnlineTablePort {
            override fun tableJoined(origin: OnlineTab) {
                onlineTableSurfaces.tableJoined(origin)
                // Each attach bumps the sequence, giving the table a new apply key. The first join
                // yields "on:1" and a rejoin "on:2", even at the same table.
                onlineTableApplySeq += 1
                // Any running background hint search is stopped whenever the player joins or
                // leaves an online table.
                freePlayPresenter.stopMcHintSearch()
            }

            override fun tableExited() {
                onlineTableSurfaces.tableExited()
                freePlayPresenter.stopMcHintSearch()
                // After leaving a table, the account surfaces are refreshed through the account
                // controller.
                accountController.refreshAccountSurfaces()
            }
        }
        // The token is read from accountController on each call, which is safe because the
        // controller exists before any request is made.
        val ratingHistoryClient = scope.own("ratingHistoryClient") {
            RatingHistoryClient(token = { accountController.token })
        }
        // The coordinator's callbacks refer to onlineEffects, accountController and localPlayHost,
        // which are all assigned later. onSettledMatch applies a rating only when the match
        // carries a non-null newRating.
        onlineCoordinator = scope.own("onlineCoordinator") {
            OnlineCoordinator(
                auth,
                PresenceClient(findPreferences = state.find),
                onNoticesChanged = { onlineEffects.onNoticesUpdated() },
                notificationPrefs = NotificationPrefsClient(state.notificationPrefs),
                onlineTableId = state.onlineTableId,
                away = onlineAway,
                sessionKind = { sessionRegistry.kind },
                tablePort = onlineTablePort,
                onRestoreLocalHost = { localPlayHost },
                onStartingLevelPromptRequested = { accountController.showStartingLevelPrompt() },
                onSettledMatch = { match ->
                    match.newRating?.let { accountController.applyElo(it) }
                },
            )
        }
        val shadowRankedAttempts = scope.own("shadowRankedAttempts") { ShadowRankedAttemptsClient() }
        val shadowRankedHands = scope.own("shadowRankedHands") { ShadowRankedHandsClient() }
        val leaderboardClient = scope.own("leaderboardClient") { LeaderboardClient() }
        // Unlike the clients around it, this one is not registered with the scope. Its
        // unauthorized callback passes the rejected token to accountController.
        val shadowRankedStartClient =
            ShadowRankedStartClient { staleToken -> accountController.onUnauthorized(staleToken) }
        val shadowRankedStarter = scope.own("shadowRankedStarter") {
            ShadowRankedStarter(
                token = { accountController.token },
                client = shadowRankedStartClient,
                onStarted = { start -> onlineEffects.onShadowRankedStarted(start) },
            )
        }
        // The view reaches the router through the cell and calls presentOnline and dismissOnline
        // through lambdas. Its last predicate is true when the router is unset or the current
        // session does not own the display.
        val accountView = RouteAccountView(
            { stackOfCell[0] },
            authFlow,
            startingLevelOverlay,
            menuPort,
            { presentOnline() },
            { dismissOnline() },
            { stackOfCell[0] == null || !sessionRegistry.sessionOwnsDisplay },
        )
        // AccountController reuses the coordinator's presence client, match history, notice list
        // and notification prefs rather than creating its own. On logout it resets the hub tab
        // before leaving the online table. A dropped session abandons any restored table.
        accountController = AccountController(
            auth,
            onlineCoordinator.presenceClient,
            accountView,
            matchHistory = onlineCoordinator.matchHistory,
            shadowRankedAttempts = shadowRankedAttempts,
            shadowRankedHands = shadowRankedHands,
            shadowRankedStarter = shadowRankedStarter,
            noticeList = onlineCoordinator.noticeList,
            notificationPrefs = onlineCoordinator.notificationPrefs,
            logLifecycle = { msg -> platformInput.logLifecycle(msg) },
            onLogOut = {
                onlineEffects.resetHubTabForAccountChange()
                onlineCoordinator.leaveOnlineTable()
            },
            onSessionEstablished = { onlineEffects.sessionEstablished() },
            onSessionDropped = { onlineCoordinator.abandonRestoredTable() },
            firstLoginPrompts = state.firstLoginPrompts,
        )
        // These two clients were built before accountController existed, so their unauthorized
        // hooks are attached now that it does.
        leaderboardClient.onUnauthorized = { used -> accountController.onUnauthorized(used) }
        ratingHistoryClient.onUnauthorized = { used -> accountController.onUnauthorized(used) }

        // LocalPlayHost asks FreePlayHost for the next hand with the live hand. Its providers read
        // the hand number, max hands and chicken-hand setting from the session config on every
        // call.
        localPlayHost = LocalPlayHost(
            freePlayHost.session,
            board,
            { freePlayHost.requestNextHand(sessionRegistry.liveHand) },
            currentHandNumberProvider = { freePlayHost.session.currentHandNumber() },
            maxHandsProvider = { freePlayHost.session.gameConfig.maxHands },
            allowChickenHandsProvider = { freePlayHost.session.gameConfig.allowChickenHands },
        )

        // ---- Tutorial ----
        tutorialHost = TutorialHost(
            board,
            nonHumanStepper,
            { freePlayHost.engineNonHumanPicker() },
            menuPort,
            { sessionRegistry.kind },
            { freePlayPresenter.stopMcHintSearch() },
            { sessionEffects.dismissConfirm() },
            { message -> platformInput.logLifecycle(message) },
            { target -> navigationEffects.openReference(target) },
            { prefsEffects.openSettings() },
            tutorialRoutes,
            TutorialProgress(state.tutorialProgress),
            state.tutorialSession,
        )
        // TutorialPlayHost holds no lesson state of its own. It reads the runner and revealed
        // seats from tutorialHost and forwards choices, discards and leaving to it.
        tutorialPlayHost = TutorialPlayHost(
            runnerSource = { tutorialHost.runner },
            revealedSeats = { tutorialHost.runner?.revealedSeats ?: emptySet() },
            onChoice = { choice -> tutorialHost.tryHumanChoice(choice) },
            onDiscard = { tile -> tutorialHost.tryHumanDiscard(tile) },
            onLeave = { tutorialHost.exit() },
        )
        // The viewport is sized to the current backbuffer, and the true argument recentres the
        // camera.
        viewport.update(Gdx.graphics.width, Gdx.graphics.height, true)

        // ---- Render inputs ----
        fun googleSignInStatus(): String? = when (accountController.googleSignInStep) {
            // Each step of the Google sign-in maps to its own localized status string. Idle maps
            // to null.
            GoogleSignInStep.Challenging -> L10n.get("online.live.status_google_challenge")
            GoogleSignInStep.AwaitingGoogle -> L10n.get("online.live.status_google_awaiting")
            GoogleSignInStep.Exchanging -> L10n.get("online.live.status_google_exchanging")
            GoogleSignInStep.Idle -> null
        }

        // This returns null when the coordinator holds no home notice. The aborted and shutdown
        // notices use their "_reason" variants only when the detail is non-blank.
        fun homeNoticeText(): String? {
            val notice = onlineCoordinator.homeNotice ?: return null
            return when (notice.kind) {
                OnlineCoordinator.HomeNoticeKind.TableAborted -> {
                    val detail = notice.detail
                    if (detail.isNullOrBlank()) {
                        L10n.get("online.live.notice_aborted")
                    } else {
                        L10n.format("online.live.notice_aborted_reason", detail)
                    }
                }
                OnlineCoordinator.HomeNoticeKind.GameUnavailable -> L10n.get("online.live.notice_unavailable")
                OnlineCoordinator.HomeNoticeKind.SessionExpired -> L10n.get("online.live.notice_session")
                OnlineCoordinator.HomeNoticeKind.MatchmakingCooldown -> {
                    // A missing or blank detail is shown as "0" seconds. For example, a detail of
                    // "45" formats the cooldown text with 45.
                    val seconds = notice.detail?.takeIf { it.isNotBlank() } ?: "0"
                    L10n.format("online.live.notice_cooldown", seconds)
                }
                OnlineCoordinator.HomeNoticeKind.ServerShutdown -> {
                    val detail = notice.detail
                    if (detail.isNullOrBlank()) {
                        L10n.get("online.live.notice_shutdown")
                    } else {
                        L10n.format("online.live.notice_shutdown_reason", detail)
                    }
                }
            }
        }

        // The arguments are positional: the tutorial's turn-status flag, the play host's decision
        // slack and base in milliseconds, and the online host's last rejection reason (null
        // offline).
        fun boardRenderInput(): BoardRenderInput = BoardRenderInput(
            tutorialHost.showTableTurnStatus(),
            sessionRegistry.playHost.decisionSlackMs,
            sessionRegistry.playHost.decisionBaseMs,
            onlineCoordinator.onlineHost?.lastRejectedReason,
        )

        // The result is None when the host reports no apply or the id is still 0. Otherwise the
        // key is "fp:" plus the id, for example id 7 with Restored giving TableApply("fp:7",
        // Restored).
        fun freePlayTableApply(): TableApply {
            val id = freePlayHost.tableHandApplyId
            val kind = when (freePlayHost.tableHandApply) {
                TableHandApply.None -> return TableApply.None
                TableHandApply.Reset -> TableApplyKind.Reset
                TableHandApply.Restored -> TableApplyKind.Restored
            }
            // An id of 0 counts as nothing applied yet, even when the kind is Reset or Restored.
            if (id == 0L) return TableApply.None
            return TableApply("fp:$id", kind)
        }

        // Sequence 0 means no table has been attached yet, and a missing online host also yields
        // None. For example, the third attach to a hand already running gives ("on:3", Restored),
        // and a fresh one gives Reset.
        fun onlineTableApply(): TableApply {
            val seq = onlineTableApplySeq
            if (seq == 0L) return TableApply.None
            val runningAtAttach = onlineCoordinator.onlineHost?.runningAtAttach ?: return TableApply.None
            val kind = when (runningAtAttach) {
                false -> TableApplyKind.Reset
                true -> TableApplyKind.Restored
            }
            return TableApply("on:$seq", kind)
        }

        // Free-play running totals are always supplied. Online facts exist only with an online
        // host and carry whether it is Connected. The chrome mixes tutorial table flags with the
        // apply chosen by session kind.
        fun boardInputs(
            session: SessionSnapshot,
            origin: DiscardOrigin?,
            tutorial: TutorialSnapshot,
        ): TableRenderInputs {
            val freePlay = FreePlayRenderFacts(freePlayHost.session.scores.runningTotals())
            val online = onlineCoordinator.onlineHost?.let {
                OnlineRenderFacts(it.scores.runningTotals(), it.connectionStatus == ConnectionStatus.Connected)
            }
            val chrome = TableChrome(
                tutorial.table.interact,
                tutorial.table.highlightLiveWall,
                tutorial.table.overlayLeaderActive,
                tutorial.table.revealedSeats,
                tutorial.table.boardHighlight,
                when (session.kind) {
                    // In a lesson, the apply comes from the tutorial snapshot instead of a host
                    // counter.
                    SessionKind.Tutorial -> tutorial.table.apply
                    SessionKind.FreePlay -> freePlayTableApply()
                    SessionKind.Online -> onlineTableApply()
                    SessionKind.Menu -> TableApply.None
                },
            )
            return boardTableInputs(session, origin, freePlay, online, chrome)
        }

        // Applies the human seat's rating from the finished online match, if the server sent one.
        fun applyFinishedOnlineRating() {
            // Nothing happens without an online host or without an update whose seat matches the
            // human seat. Only the first matching update is applied.
            val host = onlineCoordinator.onlineHost ?: return
            val mine = host.lastRatingUpdates.firstOrNull { it.seat == host.humanSeat } ?: return
            accountController.applyElo(mine.newRating)
        }

        // Each entry is logged as its route key plus any args as [k=v,...]. Entries whose spec
        // policy does not persist are marked "(transient)", for example "root_menu, online_hub
        // (transient)".
        fun logStack(router: Router, input: PlatformInput, tag: String) {
            val entries = router.stack.entries.joinToString(", ") { entry ->
                val args = entry.route.args.entries.joinToString(",") { "${it.key}=${it.value}" }
                val name = entry.route.key.value + if (args.isEmpty()) "" else "[$args]"
                if (entry.spec.policy.persists) name else "$name (transient)"
            }
            input.logLifecycle("$tag [$entries]")
        }

        // ---- Feature registration ----
        val featureRegistry = FeatureRegistry()
        // Nothing is drawn when the board was not drawn. The hand-status badge appears only for
        // FreePlay and Online, and the round-trip latency is passed only online.
        val boardChrome = object : BoardChrome {
            override fun draw(canvas: Canvas, c: Constraints, snapshot: SessionSnapshot, boardDrawn: Boolean) {
            if (!boardDrawn) return
            when (snapshot.kind) {
                SessionKind.Tutorial, SessionKind.Menu -> Unit
                SessionKind.FreePlay, SessionKind.Online -> freePlayPresenter.renderHandStatusBadge(
                    canvas.batch,
                    c.worldWidth,
                    c.worldHeight,
                    snapshot.kind,
                    true,
                    sessionRegistry.playHost,
                    if (snapshot.kind == SessionKind.Online) onlineCoordinator.presenceClient.lastRttMs else null,
                )
            }
        }
        }
        // The menu flags are built per route. boardUp needs FreePlay with a live hand, and
        // onlineTableUp needs Online with a host. route != menuRoute is true when the menu is
        // shown under another route. The account flag needs root_menu and a signed-in label. The
        // last flag is true when any notice is unseen.
        val gameMenuRenderInput = { route: Route ->
            val menuKind = sessionRegistry.kind
            val boardUp = menuKind == SessionKind.FreePlay && sessionRegistry.liveHand.active
            val onlineTableUp = menuKind == SessionKind.Online && onlineCoordinator.onlineHost != null
            val flags = gameMenuFlags(boardUp, onlineTableUp, sessionRegistry.playHost.matchPhase)
            GameMenuRenderInput(
                MenuContext.from(menuKind),
                flags.showScoreTable,
                flags.showForfeit,
                menuKind == SessionKind.FreePlay && freePlayHost.session.active,
                route != menuRoute,
                accountController.signedInLabel,
                accountController.eloRating,
                GameMenuOverlay.canExit(),
                route.idOrNull == "root_menu" && accountController.signedInLabel != null,
                onlineCoordinator.noticeList.notices.any { !it.seen },
            )
        }
        // Like the other render-input lambdas, this is evaluated on each call and stamps the
        // current time from TimeUtils.millis().
        val matchHistoryRenderInput = {
            MatchHistoryRenderInput(
                onlineCoordinator.matchHistory.all,
                onlineCoordinator.matchHistory.allLoading,
                onlineCoordinator.matchHistory.allError,
                onlineCoordinator.matchHistory.hasMore,
                TimeUtils.millis(),
            )
        }
        val leaderboardRenderInput = {
            LeaderboardRenderInput(leaderboardClient.reading, leaderboardClient.loading, leaderboardClient.error)
        }
        val shadowRankedAttemptsRenderInput = {
            ShadowRankedAttemptsRenderInput(
                shadowRankedAttempts.entries,
                shadowRankedAttempts.loading,
                shadowRankedAttempts.loadingMore,
                shadowRankedAttempts.error,
                shadowRankedAttempts.loadMoreError,
                shadowRankedAttempts.hasMore,
                TimeUtils.millis(),
            )
        }
        // The hands view receives the error only as a boolean, alongside the separate error code.
        val shadowRankedHandsRenderInput = {
            ShadowRankedHandsRenderInput(
                shadowRankedHands.document,
                shadowRankedHands.selectedIndex,
                shadowRankedHands.dropdownOpen,
                shadowRankedHands.loading,
                shadowRankedHands.error != null,
                shadowRankedHands.errorCode,
            )
        }
        val noticesRenderInput = {
            NoticesRenderInput(
                notices = onlineCoordinator.noticeList.notices,
                loading = onlineCoordinator.noticeList.loading,
                error = onlineCoordinator.noticeList.error,
                nowMs = TimeUtils.millis(),
            )
        }
        // The popup list holds at most one notice, and none when the coordinator has no popup
        // notice.
        val noticePopupRenderInput = {
            NoticesRenderInput(
                notices = listOfNotNull(onlineCoordinator.noticeList.popupNotice),
                nowMs = TimeUtils.millis(),
            )
        }
        // elapsedSec is whole seconds since the search started, clamped at 0 (start 10_000, now
        // 72_500 gives 62). An empty table id becomes null. The searching flag needs waiting, no
        // online host and no seat. The stale flag for searching also requires waiting, while the
        // later stale flag does not.
        val onlineHubView = {
            val nowMs = TimeUtils.millis()
            val snap = onlineCoordinator.presenceClient.snapshot
            val waiting = onlineCoordinator.presenceClient.waitingEnabled
            val seatedAt = snap?.self?.table
            val elapsedSec = onlineCoordinator.presenceClient.searchStartedAtMs?.let { start ->
                ((nowMs - start).coerceAtLeast(0L) / 1000L).toInt()
            }
            OnlineHubView(
                state.onlineTableId.requireValue().takeIf { it.isNotEmpty() },
                accountController.signedInLabel,
                accountController.lifecycle == AuthLifecycle.SigningIn,
                googleSignInStatus(),
                accountController.lastAuthError?.message,
                accountController.eloRating,
                waiting && onlineCoordinator.onlineHost == null && seatedAt == null,
                elapsedSec,
                waiting && onlineCoordinator.presenceClient.isStale(nowMs),
                seatedAt,
                waiting && seatedAt != null,
                snap?.self?.queue,
                onlineCoordinator.presenceClient.minOtherHumans,
                onlineCoordinator.presenceClient.queueRounds,
                onlineCoordinator.presenceClient.queueChicken,
                snap,
                onlineCoordinator.presenceClient.isStale(nowMs),
                onlineCoordinator.presenceClient.lastRttMs,
                waiting || seatedAt != null,
                onlineCoordinator.matchHistory.recent,
                nowMs,
                homeNoticeText(),
            )
        }
        val shadowRankedView = {
            ShadowRankedView(accountController.isSignedIn, shadowRankedStarter.snapshot())
        }
        // Most FeatureDeps entries are suppliers, so nodes assigned later, such as
        // navigationEffects, are read only when a feature calls them. The scores supplier prefers
        // the online host's scores over the free-play session's.
        GameFeatures.install(
            featureRegistry,
            FeatureDeps(
                { table },
                { onlineCoordinator.onlineHost?.scores ?: freePlayHost.session.scores },
                { sessionRegistry.playHost.humanSeat },
                { camera },
                { boardChrome },
                { gameMenu },
                gameMenuRenderInput,
                { confirm },
                { languagePicker },
                { settingsOverlay },
                state.ui,
                {
                    // The notification settings are rebuilt from the coordinator's prefs client
                    // and the sign-in state on every call.
                    val client = onlineCoordinator.notificationPrefs
                    SettingsNotifications(
                        accountController.isSignedIn,
                        client.prefs.emailOptIn,
                        client.prefs.digestIntervalHours,
                    )
                },
                routeUiState,
                { newGameSetup },
                { freePlayHost.setupDraft },
                { scoreOverlay },
                { matchHistory },
                matchHistoryRenderInput,
                { leaderboard },
                leaderboardRenderInput,
                { ratingHistory },
                { ratingHistoryClient },
                { shadowRankedAttemptsOverlay },
                shadowRankedAttemptsRenderInput,
                { shadowRankedHandsOverlay },
                shadowRankedHandsRenderInput,
                { notices },
                noticesRenderInput,
                { noticePopup },
                noticePopupRenderInput,
                { awayOverlay },
                { hintButtonOverlay },
                scoreBreakdownOverlay = { scoreBreakdownOverlay },
                onlineHubOverlay = { onlineHub },
                onlineHubView = onlineHubView,
                shadowRankedView = shadowRankedView,
                onlineConnectOverlay = { onlineConnect },
                onlineConnectStatus = {
                    val host = onlineCoordinator.onlineHost
                    OnlineConnectOverlay.statusFor(host?.connectionStatus, host?.connectionFailure)
                },
                onlineConnectLatencyMs = { onlineCoordinator.presenceClient.lastRttMs },
                onlineConnectSnapshot = { onlineCoordinator.presenceClient.snapshot },
                aliasCardOverlay = { aliasCardOverlay },
                startingLevelOverlay = { startingLevelOverlay },
                referenceBrowserOverlay = { referenceBrowser },
                referenceCanGoBack = { navigationEffects.canGoBack() },
                tutorialCoachOverlay = { tutorialCoach },
                tutorialQuizOverlay = { tutorialQuiz },
                tutorialShell = { tutorialShell },
            ),
        )

        // ---- Router + stack restore ----
        val entryRoute: Route = Route.Screen("root_menu")
        // The router starts from root_menu and builds components and specs from the feature
        // registry. It receives routeUiState::remove as its route-key callback.
        val router = Router(
            entryRoute,
            RegistryComponentFactory(featureRegistry),
            RegistrySpecProvider(featureRegistry),
            scope,
            routeUiState::remove,
        )
        // From this point on, every lambda reading the router cell sees the router, and the
        // registry's stack supplier no longer errors.
        stackOfCell[0] = router
        // The saved stack is passed through the alias prompt flow before restoring is attempted.
        val incomingStack = authFlow.restoredStack(bootStart.stack)
        // Restoring is attempted only for a non-empty incoming stack. An empty one counts as not
        // restored without calling the router.
        val restoredStack = incomingStack.entries.isNotEmpty() && router.restore(incomingStack)
        // When the saved stack had entries but was not restored, the persisted stack is cleared so
        // the next start does not retry it. For example, a saved [root_menu, online_hub] that
        // fails to restore is erased.
        if (!restoredStack && bootStart.stack.entries.isNotEmpty()) {
            platformInput.logLifecycle("stack restore rejected; starting at the root and clearing it")
            state.stack.clear()
        }
        if (restoredStack) {
            // Re-seed each restored route's remembered UI state.
            for (entry in incomingStack.entries) {
                // Entries without component state, without a resolvable route, or whose spec has
                // no state codec are skipped.
                val text = entry.componentState ?: continue
                val route = entry.toRoute() ?: continue
                val codec = RouteSpecs.specFor(route).state ?: continue
                routeUiState.put(RouteKey(entry.routeKey), RouteUiValue(codec.type, text))
            }
        }
        logStack(router, platformInput, "coldStart:restored")
        // transitions is assigned here, so ports calling openScoreTable or openNewGameSetup work
        // from this point on.
        val routes = RouteController(router)
        transitions = ScreenTransitions(routes)
        // The real present and dismiss actions replace the no-ops captured earlier by
        // RouteAccountView.
        presentOnline = { onlineEffects.hubOpen(null) }
        dismissOnline = { transitions.dismissHub() }

        // ---- Effects ----
        sessionEffects = AppSessionEffects(
            table,
            freePlayHost,
            freePlayPresenter,
            sessionRegistry,
            onlineCoordinator,
            routes,
            transitions,
            ::applyFinishedOnlineRating,
            {
                // Sign-out order: leave the online table, log out, dismiss the hub, then push the
                // game menu.
                onlineCoordinator.leaveOnlineTable()
                accountController.logOut()
                transitions.dismissHub()
                sessionEffects.pushGameMenu()
            },
            { tutorialHost.restart() },
            { onlineEffects.hubOpen(null) },
        )
        navigationEffects = AppNavigationEffects(
            transitions,
            { nav ->
                val reference = Route.Reference(StackState.EMPTY)
                // Reference navigation is stored under the key of a Reference route with an empty
                // stack. The spec's remembersState flag is passed along, and the same key is read
                // back with ReferenceNavCodec.
                routeUiState.put(
                    reference.key,
                    RouteUiValue(ReferenceNavCodec.type, ReferenceNavCodec.encode(nav)),
                    RouteSpecs.specFor(reference).remembersState,
                )
            },
            { routeUiState.read(Route.Reference(StackState.EMPTY).key, ReferenceNavCodec) },
        )
        // The chrome effects get the fullscreen toggle and the exit request, not onExit, which
        // goes to AppRuntime.
        val chromeEffects = AppChromeEffects(sessionRegistry, routes, onToggleFullscreen, onExitRequest)
        prefsEffects = AppPrefsEffects(
            preferences = state.ui,
            transitions = transitions,
            routeUi = routeUiState,
            soundPlayer = soundPlayer,
        )
        val tutorialEffects = AppTutorialEffects(tutorialHost, sessionRegistry)
        // Signed-out auth reopens the online hub through onlineEffects, which is assigned right
        // after.
        val signedOutAuth = SignedOutAuth(accountController) { onlineEffects.hubOpen(null) }
        val accountEffects = AppAccountEffects(accountController, signedOutAuth, sessionEffects)
        // The trailing lambda applies the human seat's rating after an online match finishes, the
        // same action passed to sessionEffects.
        onlineEffects = AppOnlineEffects(
            onlineCoordinator,
            accountController,
            sessionRegistry,
            routes,
            transitions,
            routeUiState,
            shadowRankedStarter,
            shadowRankedAttempts,
            shadowRankedHands,
            leaderboardClient,
            ratingHistoryClient,
            signedOutAuth,
        ) { applyFinishedOnlineRating() }
        // exitTutorial is set after construction and routes tutorial exits from the session
        // effects to tutorialHost.
        sessionEffects.exitTutorial = { tutorialHost.exit() }

        // ---- Probe restored session routes; drop the ones with nothing left to show ----
        val onlineTableKey = Route.Layer("online_table").key
        // A restored online_table route is removed when the coordinator has no table to restore,
        // which leaves the hub below it.
        if (router.stack.contains(onlineTableKey) && !onlineCoordinator.canRestoreOnlineTable()) {
            router.remove(onlineTableKey)
            platformInput.logLifecycle("no restorable session; online table popped to the hub")
        }
        val localBoardKey = Route.Layer("local_board").key
        // tryRestore runs only when the local_board route survived the stack restore. When it
        // fails, the route is removed.
        if (router.stack.contains(localBoardKey) && !freePlayHost.tryRestore(bootStart.session)) {
            router.remove(localBoardKey)
            platformInput.logLifecycle("local board save is gone; popped to the local play menu")
        }
        val tutorialShellKey = Route.Layer("tutorial_shell").key
        // The same probe for the tutorial: the saved lesson is restored only under a
        // tutorial_shell route, and the route is dropped if that fails.
        if (router.stack.contains(tutorialShellKey) && !tutorialHost.tryRestore(bootStart.tutorialSession)) {
            router.remove(tutorialShellKey)
            platformInput.logLifecycle("tutorial lesson is gone; popped to the main menu")
        }
        logStack(router, platformInput, "coldStart:probed")

        // Per-surface loads fired when their routes are entered.
        RouteSurfaceLoad(router, Route.Layer("online_hub").key) { onlineEffects.hubEnter() }
        // Each RouteSurfaceLoad pairs a route key with the online load to run when that route is
        // entered.
        RouteSurfaceLoad(router, Route.Modal("shadow_ranked_hands").key) { onlineEffects.shadowRankedHandsEntered() }
        RouteSurfaceLoad(router, Route.Modal("leaderboard").key) { onlineEffects.leaderboardEnter() }
        RouteSurfaceLoad(router, Route.Modal("match_history").key) { onlineEffects.matchHistoryEnter() }
        RouteSurfaceLoad(router, Route.Modal("rating_history").key) { onlineEffects.ratingHistoryEnter() }

        // ---- Intent dispatch ----
        val dispatcher = AppDispatcher(
            navigationEffects,
            chromeEffects,
            prefsEffects,
            sessionEffects,
            tutorialEffects,
            onlineEffects,
            accountEffects,
            { sessionRegistry.kind },
            { router.stack },
            { route -> featureRegistry.back(route) },
            { platformInput.logLifecycle(it) },
        )
        // From this point on, intents emitted by the native alias prompt reach the dispatcher
        // instead of being dropped.
        intentSourceCell[0] = dispatcher
        // Session restore runs only after every node and the dispatcher exist, because its
        // callbacks, such as onSessionEstablished, reach onlineEffects.
        accountController.restoreSession()
        logStack(router, platformInput, "coldStart:ready")

        val presenceScheduler = PresenceScheduler.create()
        // ComponentHost builds an AppModel from each session snapshot: the tutorial snapshot, the
        // table inputs, the board input and content chosen by session kind. A delayed redraw is
        // scheduled through the presence scheduler.
        val componentHost = ComponentHost(
            router,
            featureRegistry,
            GdxUiEnvironment(Fonts.designPxScale()),
            { sessionRegistry.snapshot() },
            dispatcher,
            { snapshot, origin ->
                val tutorial = tutorialHost.snapshot()
                val inputs = boardInputs(snapshot, origin, tutorial)
                val input = boardRenderInput()
                // Content is null for Menu, and also when the snapshot carries no hand or table
                // for its kind.
                val content = when (snapshot.kind) {
                    SessionKind.Tutorial, SessionKind.FreePlay ->
                        snapshot.hand?.let { freePlayPresenter.buildPresentation(it) }
                    SessionKind.Online -> snapshot.table?.let { onlineSettlementPresenter.paintContent(it) }
                    SessionKind.Menu -> null
                }
                AppModel(snapshot, tutorial, inputs, input, content)
            },
            { platformInput.logLifecycle(it) },
            { delayMs ->
                presenceScheduler.scheduleAfter(delayMs) {
                    // The safe call skips the redraw request when Gdx.graphics is null at the time
                    // the delay fires.
                    Gdx.graphics?.requestRendering()
                }
            },
        )
        val normalizer = InputNormalizer()
        // Nanoseconds are converted to whole milliseconds by integer division, so a boot of
        // 1_999_999 ns reports 1.
        val bootMs = (System.nanoTime() - tBoot) / 1_000_000L
        BootDiagnostics.mark(
            "bootstrapApp:done",
            "elapsedMs=$bootMs kind=${sessionRegistry.kind} freePlay=${freePlayHost.session.active}" +
                " tutorial=${tutorialHost.runner?.scenario?.id}",
        )
        platformInput.logLifecycle(
            "create version=0.3.917+ (917) profile=$inputProfile locale=${LocaleController.current.tag}" +
                " screen=${Gdx.graphics.width}x${Gdx.graphics.height} kind=${sessionRegistry.kind} bootMs=$bootMs",
        )
        // AppRuntime takes its arguments by position. It receives the persisted stack slot, the
        // notice-polling lambda and the startup intent computed from the deep link.
        val runtime = AppRuntime(
            scope,
            camera,
            viewport,
            platformInput,
            table,
            freePlayHost,
            freePlayPresenter,
            tutorialHost,
            onlineCoordinator,
            onlineSettlementPresenter,
            accountController,
            batch,
            onExit,
            router,
            componentHost,
            dispatcher,
            rawInput,
            normalizer,
            inputProfile,
            sessionRegistry,
            stateStore,
            state.stack,
            routeUiState,
            soundPlayer,
            presenceScheduler,
            { onlineEffects.pollNotices() },
            startupIntent,
        )
        // A font rebuild is requested before the runtime is returned.
        runtime.requestFontRebuild()
        return runtime
    }
}
