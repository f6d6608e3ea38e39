/*
 * Drives each rendered frame. A frame runs any deferred GPU recovery, snapshots input, advances
 * the hosted session, feeds normalized events to the gesture, scroll and keyboard handlers, ticks
 * the online and account controllers, paints, steps free-play AI and online presentation, drains
 * sounds, persists the route stack on a debounce, and then asks for another frame only if work is
 * pending. The router stack is shared by all of these steps: when an event replaces it, the frames
 * and hit resolver are rebuilt before the next event is handled. The top-level functions hold
 * small decisions used by the runtime, such as resume recovery, skipping the paint and the
 * online-connect card. The lifecycle methods persist the stack and the local sessions, and dispose
 * runs only once.
 */
package valtaren.zungjunggame.app

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.TimeUtils
import com.badlogic.gdx.utils.viewport.ScreenViewport
import valtaren.zungjunggame.features.board.FreePlayPresenter
import valtaren.zungjunggame.features.online.OnlineSettlementPresenter
import valtaren.zungjunggame.input.FrameModel
import valtaren.zungjunggame.input.GestureArbiter
import valtaren.zungjunggame.input.HitResolver
import valtaren.zungjunggame.input.InputEvent
import valtaren.zungjunggame.input.InputNormalizer
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.input.KeyboardArbiter
import valtaren.zungjunggame.input.KeyboardContext
import valtaren.zungjunggame.input.ResolvedHit
import valtaren.zungjunggame.input.ScrollRouter
import valtaren.zungjunggame.input.TouchDiagnostics
import valtaren.zungjunggame.online.AccountController
import valtaren.zungjunggame.online.OnlineCoordinator
import valtaren.zungjunggame.platform.GpuContextPolicy
import valtaren.zungjunggame.platform.PresenceScheduler
import valtaren.zungjunggame.platform.UiCursor
import valtaren.zungjunggame.render.VersionLabel
import valtaren.zungjunggame.render.assets.ManagedGpuResources
import valtaren.zungjunggame.render.assets.TextureRecovery
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.seats.PlayerLabels
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.runtime.ComponentHost
import valtaren.zungjunggame.session.GameSession
import valtaren.zungjunggame.session.SessionRegistry
import valtaren.zungjunggame.session.hosts.FreePlayHost
import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.online.OnlinePlayHost
import valtaren.zungjunggame.session.table.DiscardOrigin
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.state.StateStore
import valtaren.zungjunggame.tutorial.TutorialHost
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Constraints
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.Scope
import valtaren.zungjunggame.ui.TextFieldHost
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.SessionKind
import valtaren.zungjunggame.ui.stack.Stack
import valtaren.zungjunggame.ui.stack.StackState

/**
 * Recovery on resume is needed only when GPU contexts may be lost, meaning they are not durable.
 */
internal fun shouldRequestOnResume(contextsAreDurable: Boolean): Boolean =
    !contextsAreDurable

/**
 * For the cold-start reason "new runtime", managed GPU resources are not recovered; rebuildFaces
 * then invalidates only the white pixel.
 */
internal fun shouldRecoverManagedGpuResources(reason: String): Boolean =
    reason != "new runtime"

/**
 * A zero or negative world size, such as a 0×0 viewport, means there is nothing to draw.
 */
internal fun shouldSkipPaint(worldWidth: Float, worldHeight: Float): Boolean =
    worldWidth <= 0f || worldHeight <= 0f

/**
 * Keeps the "online_connect" modal in step with the online session. It is pushed while an online
 * session is still waiting and no stack entry suppresses the card. It is popped once the session
 * is no longer waiting, but only if the card is the top layer.
 */
internal fun syncOnlineConnect(
    router: Router,
    kind: SessionKind,
    onlineHost: OnlinePlayHost?,
) {
    // Waiting means the session is online and the host is null, has no table view yet, or needs to
    // reconnect. For example, Online with a table view and reconnectRequired = true still counts
    // as waiting.
    val awaitingOnline = kind == SessionKind.Online &&
        !(onlineHost?.tableView != null && !onlineHost.reconnectRequired)
    val key = Route.Modal("online_connect").key
    if (awaitingOnline &&
        router.stack.entries.none { it.spec.suppressesConnectCard }
    ) {
        // Because this check runs every frame, it stops the same modal from being pushed again
        // while it is already open.
        if (!router.isOpen(key)) {
            router.push(Route.Modal("online_connect"))
        }
    } else if (!awaitingOnline && router.stack.top.route.key == key) {
        router.pop()
    }
}

/** Frame coordinator that owns runtime processes and delegates to components. */
internal class AppRuntime(
    private val scope: Scope,
    private val camera: OrthographicCamera,
    private val viewport: ScreenViewport,
    private val input: PlatformInput,
    private val table: PlayTableView,
    private val freePlayHost: FreePlayHost,
    private val freePlayPresenter: FreePlayPresenter,
    private val tutorialHost: TutorialHost,
    private val onlineCoordinator: OnlineCoordinator,
    private val onlineSettlementPresenter: OnlineSettlementPresenter,
    private val accountController: AccountController,
    private val batch: SpriteBatch,
    private val onExit: () -> Unit,
    private val router: Router,
    private val componentHost: ComponentHost,
    private val dispatcher: AppDispatcher,
    private val rawInput: GdxRawInput,
    private val normalizer: InputNormalizer,
    private val inputProfile: InputProfile,
    private val sessionRegistry: SessionRegistry,
    private val stateStore: StateStore,
    private val stack: StateSlot<StackState>,
    private val routeUiState: RouteUiState,
    private val soundPlayer: SoundPlayer,
    private val presenceScheduler: PresenceScheduler,
    private val pollNotices: () -> Unit = {},
    startupIntent: Intent? = null,
) : Disposable {
    // The canvas is owned by the scope, so it is released with it; the white pixel is looked up
    // through a lambda each time it is needed, not captured once.
    private val canvas: Canvas = scope.own("canvas") { Canvas(batch) { WhitePixel.get() } }

    // Guards dispose() so that a second call does nothing.
    private var disposed = false

    private fun syncOnlineConnect() {
        syncOnlineConnect(router, kind, onlineCoordinator.onlineHost)
    }

    // This is always the free-play host's session, whatever the current session kind is.
    private val session: GameSession
        get() = freePlayHost.session

    private val kind: SessionKind get() = sessionRegistry.kind
    private val arbiter: GestureArbiter = GestureArbiter()
    private val keyboard = KeyboardArbiter()

    private val gpuContext = GpuContextPolicy.create()
    // Rebuild thresholds live in [FrameStallRecovery].
    private val gpuRecovery = GpuRecoveryCoordinator(FrameStallRecovery(BACKGROUND_GAP_MS))
    // Holds the launch intent until emitStartupIntent finds that the conditions for it are met.
    private val pendingStartupIntent = PendingStartupIntent(startupIntent)

    /**
     * Registers the periodic presence and notice ticks, the visibility
     * hooks and the GPU context-recreation callback with [scope].
     */
    init {
        // Every second, the online coordinator and the account controller are ticked with the same
        // timestamp.
        scope.own("presencePeriodic") {
            presenceScheduler.schedulePeriodic(1_000L) {
                val now = TimeUtils.millis()
                onlineCoordinator.tick(now)
                accountController.tick(now)
            }
        }
        scope.own("noticesPeriodic") {
            presenceScheduler.schedulePeriodic(NOTICES_POLL_MS) { pollNotices() }
        }
        // Becoming visible resumes the online coordinator and reconciles presence; becoming hidden
        // pauses it.
        scope.own("presenceVisibility") {
            presenceScheduler.hookVisibility(
                onVisible = {
                    onlineCoordinator.onAppResumed()
                    onlineCoordinator.reconcilePresence()
                },
                onHidden = { onlineCoordinator.onAppPaused() },
            )
        }
        scope.own("gpuContextRecreated") {
            // A recreated context only queues a recovery; the render request makes a frame run,
            // and that frame consumes the request in renderFrame.
            gpuContext.onContextRecreated {
                gpuRecovery.request("contextRecreated")
                Gdx.graphics.requestRendering()
            }
        }
    }

    /** Requests a font rebuild on the next render tick instead of rebuilding immediately. */
    fun requestFontRebuild() {
        // Because COLD_START_REASON is "new runtime", this request skips managed GPU recovery and
        // rebuilds fonts and textures after invalidating the white pixel.
        gpuRecovery.request(COLD_START_REASON)
    }

    /** Recovers GPU resources, fonts and textures for the given reason. */
    private fun rebuildFaces(reason: String) {
        // Any reason other than "new runtime", such as "resume" or "contextRecreated", recovers
        // all managed GPU resources.
        if (shouldRecoverManagedGpuResources(reason)) {
            ManagedGpuResources.recoverAll(reason)
        } else {
            WhitePixel.invalidate()
        }
        Fonts.recoverAfterBackgrounding(reason)
        TextureRecovery.recoverAll(reason)
    }

    /**
     * Per-frame coordinator that converts raw input into intents,
     * resolves them via gestures and keyboard arbiters, dispatches
     * through the [AppDispatcher], then renders.
     */
    fun renderFrame() {
        // Pending deferred rebuild.
        val nowNs = System.nanoTime()
        // The coordinator decides from the current time and from whether contexts can be lost. The
        // outcome says whether to rebuild, and also reports a cap trip together with its counters.
        val outcome = gpuRecovery.consume(nowNs, !gpuContext.contextsAreDurable)
        if (outcome.rebuild) {
            rebuildFaces(outcome.reason)
            // The completion time is recorded after the rebuild, so the time the rebuild itself
            // took is charged to it.
            gpuRecovery.chargedRebuild(System.nanoTime())
        }
        // When the cap trips, no rebuild runs; only the error is logged with the consecutive count
        // and the last gap.
        if (outcome.capTripped) {
            Gdx.app?.error(
                "AppRuntime",
                "glyph recovery suppressed after ${outcome.consecutive} consecutive rebuilds (latest gap ${outcome.gapMs}ms)",
            )
        }
        // A forced rebuild requested through the font marker.
        if (Fonts.consumeForceRebuildMarker()) {
            rebuildFaces("forced marker")
            gpuRecovery.chargedRebuild(System.nanoTime())
        }

        val screenW = viewport.worldWidth
        val screenH = viewport.worldHeight
        camera.update()
        // Input is snapshotted once per frame, so the pointer position, touch state and pointers
        // below all come from the same sample.
        rawInput.snapshot()
        // With no hover support and no active touch, both pointer coordinates are NaN, so nothing
        // reads as hovered.
        val activePointer = (inputProfile.usesHover || rawInput.isTouched).let { active ->
            (if (active) rawInput.touchX() else Float.NaN) to (if (active) rawInput.touchY() else Float.NaN)
        }
        val dt = FrameDelta.clamp(Gdx.graphics.deltaTime)
        val constraints = Constraints(
            worldWidth = screenW,
            worldHeight = screenH,
            pointerX = activePointer.first,
            pointerY = activePointer.second,
            deltaSec = dt,
            pointers = rawInput.pointers,
        )

        // This read happens before events are handled; it decides whether the session advances by
        // dt this frame.
        val advanceFrame = sessionRegistry.frame()
        val advanceState = advanceFrame.liveHand.state
        // Sessions only tick while the board is hosted.
        if (advanceFrame.boardHosted) {
            advanceFrame.playHost.advance(dt)
            table.advance(dt)
            if (advanceFrame.kind == SessionKind.FreePlay && advanceState != null) {
                freePlayPresenter.tickMcHintUi(dt, advanceFrame.liveHand)
            }
        }
        // The online host's pending discard origin, drained once per frame.
        var hostOrigin: DiscardOrigin? = null
        if (advanceFrame.boardHosted) {
            // It is drained only when a board is hosted; otherwise hostOrigin stays null for every
            // model assembled in this frame.
            hostOrigin = advanceFrame.onlineHost?.consumePendingDiscardOrigin()
        }
        val frameModel = componentHost.assembleModel(hostOrigin)
        componentHost.motion(constraints, frameModel)
        var frames = componentHost.beginFrame(constraints, frameModel)
        var resolver = HitResolver(frames)
        // The lambda reads the var resolver when it is called, so taps after a stack change
        // resolve against the rebuilt frames.
        val sink = GestureArbiter.Sink { x, y, touchStartedOnTarget, suppressMenuOpen ->
            handleTap(x, y, resolver, touchStartedOnTarget, suppressMenuOpen)
        }

        // Feed normalized events through gestures and keyboard. A
        // dispatched intent may change the stack mid-batch, so the
        // frames and hit resolver are rebuilt before the next event.
        for (t in normalizer.normalize(rawInput)) {
            val before = router.stack
            handleEvent(t, frames, sink)
            // This is an identity comparison: a replaced stack object counts as a change, while an
            // equal but new stack also triggers a rebuild.
            if (router.stack !== before) {
                frames = componentHost.beginFrame(constraints, componentHost.assembleModel(hostOrigin))
                resolver = HitResolver(frames)
            }
        }

        // The ticks run after the event batch, so intents dispatched this frame are already
        // applied when the controllers tick.
        val nowMs = TimeUtils.millis()
        accountController.tick(nowMs)
        onlineCoordinator.tick(nowMs)
        onlineCoordinator.reconcilePresence()
        // Emitted after the ticks, so any login or session change they make is seen by the startup
        // check.
        emitStartupIntent()

        // Fresh read after the ticks above, which may have swapped the session.
        val frame0 = sessionRegistry.frame()
        val snap = frame0.playHost.snapshot
        // Empty name or bot lists are passed as null rather than as empty arrays.
        PlayerLabels.setPlayerNames(
            snap.playerNames
                .takeIf(List<String>::isNotEmpty)
                ?.toTypedArray(),
            snap.isBot
                .takeIf(List<Boolean>::isNotEmpty)
                ?.toBooleanArray(),
        )
        // Read the live stack only after the event batch.
        val localAutomationBlocked = router.stack.anyBlocksAutomation
        when (frame0.kind) {
            SessionKind.FreePlay -> {
                val live = frame0.liveHand
                if (live.active) {
                    // Only an active hand is offered for recording; the breakdown sync below still
                    // runs either way.
                    session.maybeRecordFinishedHand()
                }
                freePlayPresenter.syncHandEndBreakdown(live)
            }
            SessionKind.Online -> {
                val online = frame0.onlineHost
                if (online != null) {
                    // An online host shows its settlement; without one, the free-play breakdown
                    // sync runs, as it does for the other kinds.
                    onlineSettlementPresenter.sync(online.snapshot)
                } else {
                    freePlayPresenter.syncHandEndBreakdown(frame0.liveHand)
                }
            }
            else ->
                // Every other session still resets the hand-end presenter.
                freePlayPresenter.syncHandEndBreakdown(frame0.liveHand)
        }
        // Returning here also skips AI stepping, presentation, the sound drain, stack persistence
        // and render scheduling for this frame.
        if (shouldSkipPaint(screenW, screenH)) return
        ScreenUtils.clear(0.12f, 0.42f, 0.28f, 1f)
        // The connect card is synced before the paint frames are assembled, so a card pushed or
        // popped here shows up in this frame.
        syncOnlineConnect()
        // The frames are assembled again after events and ticks, so the paint reflects the latest
        // stack and session state.
        val paintFrames = componentHost.beginFrame(constraints, componentHost.assembleModel(hostOrigin))
        UiCursor.reset()
        paint(paintFrames, screenW, screenH)
        // Because of short-circuiting, tryStepAi is called only when no layer blocks automation
        // and an active free-play hand is shown.
        val freePlayStepped = !localAutomationBlocked &&
            frame0.kind == SessionKind.FreePlay &&
            frame0.liveHand.active &&
            freePlayHost.tryStepAi(frame0.liveHand)
        val onlineHost = frame0.onlineHost?.takeIf { frame0.kind == SessionKind.Online }
        // This is read before tryPresent, so justCaughtUp can detect the sequencer catching up
        // during this frame.
        val sequencerWasReady = onlineHost?.sequencer?.isCaughtUp == true
        // The host may present only while the table is not animating.
        onlineHost?.tryPresent(!table.isAnimating())
        // Catching up this frame gets one more frame to settle.
        val justCaughtUp = onlineHost != null &&
            !sequencerWasReady && onlineHost.sequencer.isCaughtUp
        val presentationPending = (onlineHost?.needsPresentFrame() == true) ||
            (onlineHost?.needsClockFrame() == true) || justCaughtUp
        val aiFramePending = !localAutomationBlocked &&
            frame0.kind == SessionKind.FreePlay &&
            frame0.liveHand.active &&
            freePlayHost.needsAiFrame(frame0.liveHand)
        // This runs for every session kind, not only free play; table animation gates it the same
        // way.
        freePlayHost.tryPresent(!table.isAnimating())
        val localPresentationPending = freePlayHost.needsPresentFrame()

        // Drain session-staged sounds into the player before the tick.
        frame0.onlineHost?.consumePendingSoundCues()
            ?.forEach(soundPlayer::play)
        freePlayHost.consumePendingSoundCues()
            .forEach(soundPlayer::play)
        // The sound player is ticked after both hosts' cues are queued, so this frame's cues are
        // handled in the same tick.
        soundPlayer.tick()
        // This runs last in the frame, after all events have been applied, so the saved stack
        // includes them.
        flushStackIfDirty()

        // Any pending AI step, presentation, clock frame or scheduled sound keeps the frame loop
        // going.
        scheduleNextPresent(
            host = frame0.playHost,
            pendingWork = aiFramePending || freePlayStepped ||
                presentationPending || localPresentationPending || soundPlayer.hasScheduled(),
        )
    }

    /**
     * Runs the paint pass: applies the projection matrix, draws the
     * version label on the felt and the components into [canvas].
     */
    private fun paint(frames: FrameModel, screenW: Float, screenH: Float) {
        // The batch uses the camera as it was updated at the start of renderFrame.
        batch.projectionMatrix = camera.combined
        batch.begin()
        // The finally block ends the batch even if drawing throws, so the next frame's begin() is
        // not left unbalanced.
        try {
            // The version label is drawn only while the stack reports the felt is showing.
            if (router.stack.onFelt) {
                VersionLabel.render(batch, screenW, screenH)
            }
            componentHost.draw(canvas, frames)
        } finally {
            batch.end()
        }
    }

    private fun scheduleNextPresent(
        host: PlayHost,
        pendingWork: Boolean,
    ) {
        // The table needs frames unless there is no decision timer, no shutdown countdown and no
        // table animation; any one of these keeps it true.
        val tableNeedsFrames = !(host.decisionTimeLeftMs == null &&
            host.shutdownRemainingMs == null && !table.needsFrames())
        // Consuming the paint request clears it, so one UI request asks for only one extra frame.
        val uiNeedsFrame = componentHost.consumePaintRequest()
        if (tableNeedsFrames || uiNeedsFrame || pendingWork) {
            Gdx.graphics?.requestRendering()
        }
    }

    private fun emitStartupIntent() {
        // The intent is released according to whether an account token exists and whether a
        // session owns the display; a null result means nothing is emitted this frame.
        val intent = pendingStartupIntent.take(
            accountController.token != null,
            sessionRegistry.sessionOwnsDisplay,
        ) ?: return
        input.logLifecycle("launch deep link: $intent")
        dispatcher.emit(intent)
    }

    /** Routes a single normalized input event to the gesture arbiter, scroll router or keyboard. */
    private fun handleEvent(
        event: InputEvent,
        frames: FrameModel,
        sink: GestureArbiter.Sink,
    ) {
        // Pointer events go to the gesture arbiter, which reports taps through the sink; that is
        // why InputEvent.Tap itself is not acted on.
        when (event) {
            is InputEvent.PointerDown,
            is InputEvent.PointerMove,
            is InputEvent.PointerUp,
            is InputEvent.PointerCancel,
            -> arbiter.handle(event, router.stack, frames, sink)
            // Taps are ignored here.
            is InputEvent.Tap -> Unit
            is InputEvent.Scroll -> {
                // A scroll with no movement on either axis is dropped before routing.
                if (event.amountY == 0f && event.amountX == 0f) return
                ScrollRouter.route(
                    router.stack,
                    frames,
                    event.amountY,
                    event.x,
                    event.y,
                    event.amountX,
                )
            }
            is InputEvent.KeyDown -> {
                // The text field sees the key before keyboard intents are emitted, and both
                // receive every KeyDown.
                componentHost.textKeyDown(frames, event.keycode)
                keyboard.intentsFor(
                    event.keycode,
                    event.ctrl,
                    event.shift,
                    router.stack,
                    keyboardContext(),
                ).forEach(dispatcher::emit)
            }
            // The system back action becomes the same Back intent used elsewhere.
            InputEvent.SystemBack -> dispatcher.emit(Intent.Back)
        }
    }

    private fun handleTap(
        x: Float,
        y: Float,
        resolver: HitResolver,
        touchStartedOnTarget: Boolean,
        suppressMenuOpen: Boolean,
    ) {
        // The branches are checked in order. A hit on a target always dispatches. A hit outside a
        // layer that dismisses on back dispatches only for a plain tap. Otherwise a tap that began
        // on a target, or that was not a tap, does nothing. Any other tap opens the floor menu.
        val hit = resolver.resolve(router.stack, x, y)
        val trace = inputProfile.usesPressHover
        val top = router.stack.top.route.key.value
        if (hit is ResolvedHit.On) {
            if (trace) {
                TouchDiagnostics.log(
                    "menu-skip release-on-target target=" + TouchDiagnostics.describeHit(hit) +
                        " " + TouchDiagnostics.tapPrefix(x, y, top),
                )
            }
            componentHost.dispatch(hit)
        } else if (
            hit is ResolvedHit.Outside &&
            hit.instance.spec.dismissOnBack &&
            !suppressMenuOpen &&
            !touchStartedOnTarget
        ) {
            // Tap landed outside a layer that dismisses on back; dispatch so
            // the layer can close itself.
            if (trace) {
                TouchDiagnostics.log(
                    "menu-skip layer-outside layer=" + hit.instance.route.key +
                        " " + TouchDiagnostics.tapPrefix(x, y, top),
                )
            }
            componentHost.dispatch(hit)
        } else if (touchStartedOnTarget) {
            if (trace) TouchDiagnostics.log("menu-skip started-on-target target=" + TouchDiagnostics.describeHit(hit) + " " + TouchDiagnostics.tapPrefix(x, y, top))
        } else if (suppressMenuOpen) {
            if (trace) TouchDiagnostics.log("menu-skip not-a-tap target=" + TouchDiagnostics.describeHit(hit) + " " + TouchDiagnostics.tapPrefix(x, y, top))
        } else {
            // A plain tap on the floor opens the floor menu.
            if (trace) TouchDiagnostics.log("menu-show target=floor " + TouchDiagnostics.tapPrefix(x, y, top))
            // The floor is dispatched as an Outside hit, so it follows the same path as a
            // dismissable layer.
            componentHost.dispatch(ResolvedHit.Outside(router.stack.floor))
        }
    }

    // ─── Keyboard context ───

    /** Assembles the snapshot the [KeyboardArbiter] consults per event. */
    private fun keyboardContext(): KeyboardContext {
        // This is built again for every key event, so it reflects stack changes made earlier in
        // the same batch.
        val host = sessionRegistry.activeHost
        val table = host?.tableView
        // Only free-play and online sessions allow moving to the next hand.
        val allowNextHand = kind == SessionKind.FreePlay || kind == SessionKind.Online
        val scoreTableOpen = router.stack
            .contains(Route.Modal("score_table").key)
        return KeyboardContext(
            textFieldActive(),
            kind == SessionKind.Tutorial || sessionRegistry.boardHosted,
            kind == SessionKind.FreePlay,
            allowNextHand,
            isReferenceOpen(),
            scoreTableOpen,
            table?.canDiscardDrawnTile ?: false,
            table?.unambiguousClaim,
            table?.nonHuDecline,
            allowNextHand &&
                (table?.isTerminal ?: false) &&
                !scoreTableOpen,
        )
    }

    private fun isReferenceOpen(): Boolean {
        // The key of a Reference route built with an empty stack is used to test whether any
        // reference layer is on the stack.
        val refLayer = Route.Reference(StackState.EMPTY).key
        return router.stack.contains(refLayer)
    }

    /** True when any painted layer hosts a focused text field. */
    private fun textFieldActive(): Boolean =
        router.stack.paintRange.asReversed()
            .any { (it.component as? TextFieldHost)?.textFieldFocused == true }

    // ─── Debounced stack persistence ──────────────────────────────

    private var flushedStack: Stack? = null
    // The initial -1 makes the first check count as changed, unless routeUiState.revision itself
    // starts at -1.
    private var flushedRouteUiRevision = -1L
    private var lastStackFlushMs = 0L

    // Saves the router snapshot along with each entry's route UI text, records what was saved and
    // when, and then flushes the store to storage.
    private fun persistStack() {
        stack.set(router.snapshot { entry -> routeUiState.text(entry.route.key) })
        flushedStack = router.stack
        flushedRouteUiRevision = routeUiState.revision
        lastStackFlushMs = TimeUtils.millis()
        stateStore.flush()
    }

    private fun flushStackIfDirty() {
        // A flush is decided from whether the stack or the route UI revision changed and from how
        // long ago the last flush was, against STACK_FLUSH_INTERVAL_MS.
        val flush = stackFlushDue(
            router.stack !== flushedStack,
            routeUiState.revision != flushedRouteUiRevision,
            TimeUtils.millis(),
            lastStackFlushMs,
            STACK_FLUSH_INTERVAL_MS,
        )
        if (flush) persistStack()
    }

    // On pause, the stack and both local sessions are persisted before the online coordinator is
    // paused.
    fun pause() {
        input.logLifecycle(
            "pause screen=${Gdx.graphics.width}x${Gdx.graphics.height} " +
                "sessionKind=$kind",
        )
        persistStack()
        freePlayHost.persist()
        tutorialHost.persistSession()
        onlineCoordinator.onAppPaused()
    }

    // On resume, presence is restored and notices are polled; the GPU recovery is only requested
    // here and runs on the next frame.
    fun resume() {
        input.logLifecycle("resume screen=${Gdx.graphics.width}x${Gdx.graphics.height}")
        onlineCoordinator.onAppResumed()
        onlineCoordinator.reconcilePresence()
        pollNotices()
        requestRecovery("resume")
    }

    /** Requests a GPU recovery on resume unless the GPU contexts are durable. */
    private fun requestRecovery(reason: String) {
        if (!shouldRequestOnResume(gpuContext.contextsAreDurable)) return
        gpuRecovery.request(reason)
    }

    // Passing true as the third argument re-centers the camera on the new viewport size.
    fun resize(width: Int, height: Int) {
        viewport.update(width, height, true)
    }

    // State is saved before onExit runs, so a prompt exit does not lose the current stack or
    // sessions.
    fun exitApp() {
        persistStack()
        freePlayHost.persist()
        tutorialHost.persistSession()
        onExit()
    }

    // Input is closed before anything is persisted, and the scope is disposed last. That releases
    // everything registered through scope.own, including the periodic ticks and the canvas.
    override fun dispose() {
        if (disposed) return
        disposed = true
        input.close()
        persistStack()
        input.logLifecycle(
            "presence stop dispose",
        )
        freePlayHost.persist()
        tutorialHost.persistSession()
        scope.dispose()
    }

    private companion object {
        /** Gap passed to [FrameStallRecovery]. */
        const val BACKGROUND_GAP_MS = 1_500L

        /** Recovery reason used for font rebuild requests. */
        const val COLD_START_REASON = "new runtime"

        /**
         * Notices are polled every 30 seconds, in addition to the poll that runs on resume.
         */
        const val NOTICES_POLL_MS = 30_000L

        /**
         * The longest time a changed stack waits before stackFlushDue can make it be persisted.
         */
        const val STACK_FLUSH_INTERVAL_MS = 60_000L
    }

}
