/*
 * Runs one tutorial lesson at a time on the shared board. It owns the live TutorialRunner and
 * turns that runner's state into the TutorialSnapshot the UI renders, covering coach, quiz and
 * table chrome. Each input (a discard, a choice, the coach primary button, back, or a quiz event)
 * goes to the runner, and every advance goes through onDirectorAdvanced. That method either
 * handles completion or calls syncLessonUi and then persistSession. Leaving a coach slide takes
 * two calls: applyCoachPrimary or applyBack only records a pending leave, which snapshot exposes
 * as a leaving coach, and the step happens later in applySlideLeaveComplete. Wall-build lessons
 * keep one parked deal per lesson id, and the board is rebuilt from that deal's opening state
 * whenever its concealed hands differ.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.features.tutorial.TutorialCoachSnapshot
import valtaren.zungjunggame.features.tutorial.tutorialCoachContent
import valtaren.zungjunggame.features.tutorial.TutorialQuizSnapshot
import valtaren.zungjunggame.features.tutorial.tutorialQuizContent
import valtaren.zungjunggame.features.tutorial.TutorialSnapshot
import valtaren.zungjunggame.features.tutorial.TutorialTableChrome
import valtaren.zungjunggame.persist.TutorialSessionSnapshot
import valtaren.zungjunggame.platform.newRandom
import valtaren.zungjunggame.render.reference.CatalogLinkPolicy
import valtaren.zungjunggame.render.reference.ReferenceCatalog
import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.TableApply
import valtaren.zungjunggame.render.table.TableApplyKind
import valtaren.zungjunggame.render.table.TableInteract
import valtaren.zungjunggame.render.wallbuild.WallBuildBeat
import valtaren.zungjunggame.render.wallbuild.WallBuildBeats
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot
import valtaren.zungjunggame.render.wallbuild.WallBuildToGameState
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.board.ChoiceGate
import valtaren.zungjunggame.session.board.EngineNonHumanPicker
import valtaren.zungjunggame.session.board.NonHumanTurnStepper
import valtaren.zungjunggame.session.hosts.FreePlayMenuPort
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.tutorial.slide.SlideScene
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * Reaches everything outside the tutorial only through injected ports and lambdas. sessionKind is
 * read on each call, so every check sees whatever session is current at that moment.
 */
class TutorialHost(
    private val board: BoardController,
    private val nonHumanStepper: NonHumanTurnStepper,
    private val freePlayPicker: () -> EngineNonHumanPicker,
    private val gameMenu: FreePlayMenuPort,
    private val sessionKind: () -> SessionKind,
    private val stopMcHintSearch: () -> Unit,
    private val dismissConfirm: () -> Unit,
    private val logLifecycle: (String) -> Unit,
    private val openReference: (pageId: String?) -> Unit,
    private val openSettings: () -> Unit,
    private val routes: TutorialRoutesPort,
    val progress: TutorialProgress,
    val sessionSlot: StateSlot<TutorialSessionSnapshot>
) {
    /**
     * Null whenever no lesson is live. Only hostRunner sets it, and only dropLiveLesson clears it;
     * most public methods return early while it is null.
     */
    var runner: TutorialRunner? = null
        private set
    var currentLessonId: String? = null
        private set

    /**
     * True when the last presented coach overlaid the board. Together with boardHandoffStepKey it
     * feeds tableOverlayLive, which stops the table from sliding in again between consecutive
     * overlay coaches.
     */
    private var lastCoachBoardOverlay: Boolean = false

    /**
     * Deduplicates coach presentation: presentCoach and presentCompletePanel return early when
     * this key matches and the coach is visible, so repeated syncLessonUi calls do not restart the
     * coach's animation or table handoff.
     */
    private var presentedCoachKey: String? = null

    private var presentedCoach: TutorialCoachSnapshot = TutorialCoachSnapshot.absent

    /**
     * These table fields are copied unchanged into TutorialTableChrome on every snapshot call.
     */
    private var tableInteract: TableInteract = TableInteract.Play
    private var tableBoardHighlight: BoardHighlight = BoardHighlight.none
    private var tableHighlightLiveWall = false
    private var tableOverlayLeader = false
    private var tableRevealedSeats: Set<Int> = emptySet()
    private var tableApply: TableApply = TableApply.None
    /**
     * Only ever increments, so each published apply gets a distinct id, e.g. "tut:1" then "tut:2".
     * Two Restored applies in a row can still be told apart.
     */
    private var tableApplySeq = 0L

    /**
     * Replaces any apply not yet read; only the most recent request is ever visible in snapshot.
     */
    private fun publishTableApply(kind: TableApplyKind, handoff: WallBuildHandoffSnapshot? = null, humanSeat: Int = 0) {
        tableApplySeq++
        tableApply = TableApply("tut:$tableApplySeq", kind, handoff, humanSeat)
    }

    /**
     * Holds "lessonId:layoutIdx" for the layout whose board handoff was last done, e.g. "L1:2". It
     * is nulled when a non-overlay coach shows, when a lesson starts and when the lesson is
     * dropped, so the next overlay counts as a first visit.
     */
    private var boardHandoffStepKey: String? = null

    /**
     * Records what applySlideLeaveComplete must do once the current slide's exit has finished.
     */
    private sealed class PendingSlideLeave {
        data class Seek(val target: TutorialSlideNav.SlideTarget) : PendingSlideLeave()
        data object Forward : PendingSlideLeave()
        /** 완주 결과 panel에서 primary(다음 lesson/재시작/종료)로 나갈 때. */
        data object CompletePrimary : PendingSlideLeave()
    }

    private var pendingSlideLeave: PendingSlideLeave? = null

    private var leaveTowardScene: SlideScene? = null

    /**
     * Stays true when the leave has no target scene; see leaveCurrentSlide.
     */
    private var leavePreserveContinuity: Boolean = true

    /**
     * The last wall-to-table handoff the renderer committed. Only the first visit to a layout step
     * plays it, and forgetAllWallDeals clears it.
     */
    private var wallHandoff: WallBuildHandoffSnapshot? = null

    /**
     * Parked wall deals keyed by lesson id. They survive back navigation into a step and are saved
     * by persistSession.
     */
    private val wallDeals: TutorialWallDeals = TutorialWallDeals()

    /**
     * Builds the UI snapshot without changing any host state. While a slide leave is pending, the
     * coach is reported as leaving, together with its target scene and continuity flag. Quiz
     * content is Absent when no runner is live.
     */
    fun snapshot(): TutorialSnapshot {
        val r = runner
        val leaving = pendingSlideLeave
        val coach = presentedCoach
        val coachScene = if (leaving != null) {
            coach.copy(
                leaving = true,
                leaveToward = leaveTowardScene,
                leavePreserveContinuity = leavePreserveContinuity,
            )
        } else {
            coach
        }
        val quiz = r?.let { tutorialQuizContent(it) } ?: TutorialQuizSnapshot.Absent
        return TutorialSnapshot(
            progress = progress.snapshot(),
            currentLessonId = currentLessonId,
            showsBoard = r?.showsBoard == true,
            lastSpotlight = r?.lastSpotlight,
            quizVisible = quiz.visible,
            coachVisible = coachScene.visible,
            inTutorialSession = sessionKind() == SessionKind.Tutorial,
            coach = coachScene,
            quiz = quiz,
            table = TutorialTableChrome(
                interact = tableInteract,
                highlightLiveWall = tableHighlightLiveWall,
                overlayLeaderActive = tableOverlayLeader,
                revealedSeats = tableRevealedSeats,
                boardHighlight = tableBoardHighlight,
                apply = tableApply,
            ),
        )
    }

    fun showsBoard(): Boolean = runner?.showsBoard == true

    /**
     * Hides the table's turn status only while a coach that shows the board is awaited and is not
     * a preamble to a human wait. With no runner the status is always shown.
     */
    fun showTableTurnStatus(): Boolean {
        val r = runner ?: return true
        if (r.awaitingCoach && r.currentCoachShowsBoard() && !r.isPreambleToHumanWait) {
            return false
        }
        return true
    }

    /**
     * A deal that arrives while no lesson is current is dropped, because deals are keyed by lesson
     * id.
     */
    fun onWallDealCommitted(deal: WallBuildDeal) {
        val id = currentLessonId ?: return
        wallDeals.put(id, deal)
    }

    fun onWallHandoffCommitted(handoff: WallBuildHandoffSnapshot) {
        wallHandoff = handoff
    }

    /**
     * Takes the runner's own snapshot and overlays the current wall deals so that both are
     * restored together. Does nothing when no runner is live.
     */
    fun persistSession() {
        val r = runner ?: return
        sessionSlot.set(
            r.captureSnapshot().copy(
                wallBuildDeals = wallDeals.snapshot(),
            ),
        )
    }

    /**
     * Checks in this order: keep an already live tutorial, then try the saved session, then start
     * the resume target.
     */
    fun requestOpen() {
        gameMenu.hide()
        if (sessionKind() == SessionKind.Tutorial && runner != null) return
        if (tryRestore(sessionSlot.get())) return
        startLesson()
    }

    /**
     * An unknown lessonId falls back to the first lesson, and a null id uses the catalog's resume
     * target for the current progress. Passing atStepIndex keeps the lesson's parked deal, so a
     * jump back into a wall-build step rebuilds the same hands; a plain start forgets it.
     */
    fun startLesson(lessonId: String? = null, atStepIndex: Int? = null) {
        val lesson = if (lessonId != null) {
            TutorialCatalog.lesson(lessonId) ?: TutorialCatalog.first()
        } else {
            TutorialCatalog.resumeTarget(progress)
        }
        pendingSlideLeave = null
        leaveTowardScene = null
        if (atStepIndex == null) wallDeals.forget(lesson.id)
        clearEntryChrome()
        clearCoachMotion()
        closeQuiz()
        stopMcHintSearch()
        boardHandoffStepKey = null

        // Builds a fresh runner each time with a new random source, always blocking on coach
        // steps.
        val scenario = lesson.scenario()
        val newRunner = if (atStepIndex != null) {
            TutorialRunner.startAtStep(scenario, atStepIndex, board, newRandom(), blockOnCoach = true)
        } else {
            TutorialRunner.start(scenario, board, newRandom(), blockOnCoach = true)
        }
        hostRunner(newRunner, lesson.id, restored = false)
    }

    /**
     * Makes the given runner live and records progress. A restored runner may already be
     * Completed, so it is marked completed instead of started.
     */
    private fun hostRunner(runner: TutorialRunner, lessonId: String, restored: Boolean) {
        this.runner = runner
        currentLessonId = lessonId
        if (runner.status == TutorialDirector.Status.Completed) {
            progress.markCompleted(runner.scenario.id)
        } else {
            progress.markStarted(runner.scenario.id)
        }

        routes.showShell()
        routes.showLesson()
        stopMcHintSearch()
        tableBoardHighlight = BoardHighlight.none

        // Restores the free-play picker for non-human turns and pauses the stepper until the next
        // idle, so no AI turn fires while the lesson is still being laid out.
        nonHumanStepper.picker = freePlayPicker()
        nonHumanStepper.pauseUntilNextIdle = true

        // Both branches ask the table to redraw from the runner's state. Wall-deal lessons first
        // rebuild that state from the parked deal (inventing one if needed) when the hands differ.
        if (TutorialSlideNav.usesWallDeal(runner.scenario) && runner.showsBoard) {
            bindWallDealedState(runner, ensureDeal = true)
            publishTableApply(TableApplyKind.Restored)
        } else if (runner.showsBoard) {
            publishTableApply(TableApplyKind.Restored)
        }

        maybeOpenReference(runner)

        logLifecycle(
            "tutorial ${if (restored) "restore" else "start"} id=${runner.scenario.id} " +
                "status=${runner.status} step=${runner.director.stepIndex} coach=${runner.awaitingCoach} " +
                "quiz=${runner.awaitingQuiz} board=${runner.showsBoard} " +
                "wallDeal=${wallDeals.get(lessonId) != null}",
        )

        // A finished lesson with no summary panel goes straight to completion handling, which may
        // start the next lesson. The return skips syncing and persisting this runner, which would
        // then be stale.
        if (runner.status == TutorialDirector.Status.Completed &&
            runner.scenario.completeSummaryKey == null
        ) {
            onUnitCompleted(runner)
            return
        }
        syncLessonUi()
        persistSession()
    }

    /**
     * Returns false and clears the slot when the saved lesson id is unknown or the runner cannot
     * be restored, so the same bad snapshot is not tried again on the next open.
     */
    fun tryRestore(snapshot: TutorialSessionSnapshot?): Boolean {
        if (snapshot == null) return false
        val lesson = TutorialCatalog.lesson(snapshot.lessonId) ?: run {
            sessionSlot.clear()
            return false
        }
        val restored = TutorialRunner.restore(
            lesson.scenario(),
            snapshot,
            board,
            newRandom(),
            blockOnCoach = true,
        ) ?: run {
            sessionSlot.clear()
            return false
        }
        clearFreePlayResidue()
        wallDeals.restore(snapshot.wallBuildDeals)
        hostRunner(restored, lessonId = lesson.id, restored = true)
        return true
    }

    /**
     * Saves before dropping the lesson, because persistSession needs the live runner. Returns
     * early only when the session is not a tutorial and no runner is live.
     */
    fun exit() {
        if (sessionKind() != SessionKind.Tutorial && runner == null) return
        val lessonId = runner?.scenario?.id ?: currentLessonId
        persistSession()
        dropLiveLesson()
        stopMcHintSearch()
        nonHumanStepper.pauseUntilNextIdle = true
        logLifecycle("tutorial exit id=$lessonId")
    }

    /**
     * Calls startLesson without a step index, so the lesson's parked deal is forgotten and a new
     * one is invented when needed.
     */
    fun restart() {
        if (sessionKind() != SessionKind.Tutorial && runner == null) return
        val lessonId = currentLessonId ?: runner?.scenario?.id
        gameMenu.hide()
        startLesson(lessonId)
        logLifecycle("tutorial restart id=$lessonId")
    }

    /**
     * Does nothing when no lesson id is known or the catalog has no next lesson.
     */
    fun startNextLesson() {
        val completed = currentLessonId ?: runner?.scenario?.id ?: return
        val next = TutorialCatalog.nextAfter(completed) ?: return
        gameMenu.hide()
        startLesson(next.id)
        logLifecycle("tutorial next id=${next.id} from=$completed")
    }

    /**
     * A back target in another lesson starts that lesson at once. Within the same lesson, the seek
     * is immediate when a quiz is up or no coach is visible; otherwise the visible coach first
     * animates out toward the target's scene and the seek runs in applySlideLeaveComplete.
     */
    fun applyBack() {
        val r = runner ?: return
        if (sessionKind() != SessionKind.Tutorial) return
        val target = TutorialSlideNav.resolveBack(r) ?: return
        gameMenu.hide()
        if (target.lessonId != r.scenario.id) {
            clearCoachMotion()
            closeQuiz()
            startLesson(target.lessonId, target.stepIndex)
            logLifecycle(
                "tutorial back lesson id=${target.lessonId} step=${target.stepIndex} " +
                    "from=${r.scenario.id} step=${r.director.stepIndex} wallDeal=${wallDeals.get(target.lessonId) != null}",
            )
            return
        }
        if (r.awaitingQuiz || !presentedCoach.visible) {
            applySameLessonSeek(target)
            return
        }
        leaveCurrentSlide(
            PendingSlideLeave.Seek(target),
            TutorialSlideNav.coachSceneAt(r.scenario, target.stepIndex),
        )
    }

    /**
     * Saves the tutorial before free play takes over the board, so requestOpen can later resume
     * it.
     */
    fun clearForFreePlayStart() {
        persistSession()
        dropLiveLesson()
    }

    /**
     * Resets the board gate to identity and the non-human picker, handing the board back with no
     * tutorial filtering. Also forgets every wall deal and the last handoff.
     */
    private fun dropLiveLesson() {
        runner = null
        currentLessonId = null
        forgetAllWallDeals()
        boardHandoffStepKey = null
        clearCoachMotion()
        closeQuiz()
        routes.hideLesson()
        routes.hideShell()
        board.gate = ChoiceGate.identity
        tableBoardHighlight = BoardHighlight.none
        unlockTableInteract()
        nonHumanStepper.picker = freePlayPicker()
    }

    /**
     * Selecting a lesson other than the current one starts it and returns false. For the current
     * lesson it returns true only when the runner has moved past step 0 or is no longer Running.
     */
    fun onNavSelect(lessonId: String): Boolean {
        if (lessonId != currentLessonId) {
            startLesson(lessonId)
            return false
        }
        val r = runner
        return r != null && (r.director.stepIndex > 0 || r.status != TutorialDirector.Status.Running)
    }

    /**
     * Opens the reference page the director reports as pending, if any, and logs it.
     */
    private fun maybeOpenReference(runner: TutorialRunner) {
        val page = runner.director.consumePendingLinkRef() ?: return
        openReference(page)
        logLifecycle("tutorial linkRef page=$page")
    }

    /**
     * The single path after any runner advance. Completed hands off to onUnitCompleted and
     * returns. Failed is only logged, and the following syncLessonUi then shows the complete panel
     * for it.
     */
    fun onDirectorAdvanced(active: TutorialRunner) {
        maybeOpenReference(active)
        when (active.status) {
            TutorialDirector.Status.Completed -> {
                onUnitCompleted(active)
                return
            }
            TutorialDirector.Status.Failed ->
                logLifecycle("tutorial failed id=${active.scenario.id} msg=${active.director.failureMessage}")
            else -> Unit
        }
        syncLessonUi()
        persistSession()
    }

    /**
     * Stays on this lesson when it has a summary panel or is the last lesson; otherwise it moves
     * straight on to the next lesson.
     */
    private fun onUnitCompleted(runner: TutorialRunner) {
        progress.markCompleted(runner.scenario.id)
        val next = TutorialCatalog.nextAfter(runner.scenario.id)
        val hasComplete = runner.scenario.completeSummaryKey != null
        logLifecycle("tutorial complete id=${runner.scenario.id} next=${next?.id} summary=$hasComplete")
        if (hasComplete || next == null) {
            syncLessonUi()
            persistSession()
            return
        }
        startNextLesson()
    }

    /**
     * Chooses one presentation in priority order: nothing, when there is no runner or the session
     * is not a tutorial; then the quiz; then the coach; then the finished panel for Completed or
     * Failed; otherwise plain play with the board unlocked.
     */
    fun syncLessonUi() {
        val r = runner
        if (r == null || sessionKind() != SessionKind.Tutorial) {
            clearCoachMotion()
            closeQuiz()
            unlockTableInteract()
            return
        }
        if (r.awaitingQuiz) {
            clearCoachMotion()
            unlockTableInteract()
            // An awaited quiz with no quiz content closes the quiz route instead of showing an
            // empty quiz.
            if (r.currentQuiz == null) {
                closeQuiz()
                return
            }
            showQuizRoute()
            return
        }
        if (r.awaitingCoach) {
            closeQuiz()
            syncBoardTileHighlight(r)
            syncTableInteract(r)
            // An awaited coach with no key has nothing to show, so any stale coach is cleared.
            val key = r.lastCoachKey ?: run {
                clearCoachMotion()
                return
            }
            presentCoach(r, key)
            return
        }
        if (r.status == TutorialDirector.Status.Completed || r.status == TutorialDirector.Status.Failed) {
            presentCompletePanel(r)
            return
        }
        clearCoachChrome()
        closeQuiz()
        unlockTableInteract()
        syncBoardTileHighlight(r)
    }

    /**
     * slideIn is true only for an overlay coach when no overlay is already live. For example,
     * after an overlay coach A sets lastCoachBoardOverlay, an overlay coach B that follows it does
     * not slide the table in again.
     */
    private fun presentCoach(r: TutorialRunner, key: String) {
        val content = tutorialCoachContent(r)
        if (!content.visible) {
            clearCoachMotion()
            return
        }
        if (presentedCoachKey == content.key && presentedCoach.visible) return
        presentedCoachKey = content.key
        val overlay = content.boardOverlay
        val slideIn = overlay && !tableOverlayLive
        if (overlay) {
            maybeHandoffWallBuildToTable(r)
            tableRevealedSeats = r.revealedSeats ?: emptySet()
        } else {
            // A non-overlay coach resets the handoff key, so the next overlay coach re-runs the
            // handoff as a first visit.
            boardHandoffStepKey = null
            tableHighlightLiveWall = false
            tableRevealedSeats = emptySet()
        }
        lastCoachBoardOverlay = overlay
        presentedCoach = content.copy(
            revealTable = slideIn,
            wallDeal = parkedWallDeal(r, key),
        )
        routes.showCoach()
    }

    /**
     * A wall-build diagram gets the lesson's parked deal unless the coach body's dice policy is
     * ClearRoll. Every other diagram gets none.
     */
    private fun parkedWallDeal(r: TutorialRunner, bodyKey: String): WallBuildDeal? {
        if (r.lastDiagram != TutorialDiagram.WallBuild) return null
        if (wallDicePolicy(bodyKey) == WallBuildBeat.DicePolicy.ClearRoll) return null
        return wallDeals.get(r.scenario.id)
    }

    /**
     * Like presentCoach, but it resets the table chrome and unlocks input, since the finished
     * panel never overlays a live board.
     */
    private fun presentCompletePanel(r: TutorialRunner) {
        val content = tutorialCoachContent(r)
        if (!content.visible) {
            clearCoachMotion()
            return
        }
        if (presentedCoachKey == content.key && presentedCoach.visible) return
        presentedCoachKey = content.key
        closeQuiz()
        unlockTableInteract()
        tableBoardHighlight = BoardHighlight.none
        tableRevealedSeats = emptySet()
        lastCoachBoardOverlay = false
        presentedCoach = content
        routes.showCoach()
    }

    /**
     * Also drops any pending slide leave, so a later applySlideLeaveComplete does nothing.
     */
    private fun clearCoachChrome() {
        pendingSlideLeave = null
        leaveTowardScene = null
        presentedCoach = TutorialCoachSnapshot.absent
        presentedCoachKey = null
        lastCoachBoardOverlay = false
        routes.hideCoach()
    }

    /**
     * Does what clearCoachChrome does and also hides the revealed seats.
     */
    private fun clearCoachMotion() {
        clearCoachChrome()
        tableRevealedSeats = emptySet()
    }

    private fun showQuizRoute() {
        routes.showQuiz()
    }

    private fun closeQuiz() {
        routes.hideQuiz()
    }

    /**
     * True while an overlay coach is shown or a board handoff is recorded for the current layout.
     */
    private val tableOverlayLive: Boolean get() = lastCoachBoardOverlay || boardHandoffStepKey != null

    /**
     * During a board-showing coach that is a preamble to a human discard, lets the discard itself
     * acknowledge the coach, but only when the tile matches the next wait step's payload. The &&
     * ensures acknowledgeCoach runs only on a match.
     */
    fun tryDiscardThroughCoach(tileType: Int): Boolean {
        val r = runner ?: return false
        if (!r.isPreambleToHumanDiscard) return false
        val coach = r.director.currentStep as? TutorialStep.Coach ?: return false
        if (!coach.showsBoard) return false
        val next = r.peekNextWaitChoice() ?: return false
        return next.match.payload == tileType && r.acknowledgeCoach()
    }

    /**
     * The same as tryDiscardThroughCoach for any choice, using the wait step's matcher. It
     * requires a preamble to any human wait, not just to a discard.
     */
    fun tryChoiceThroughCoach(choice: Choice): Boolean {
        val r = runner ?: return false
        if (!r.isPreambleToHumanWait) return false
        val coach = r.director.currentStep as? TutorialStep.Coach ?: return false
        if (!coach.showsBoard) return false
        val next = r.peekNextWaitChoice() ?: return false
        return next.match.matches(choice) && r.acknowledgeCoach()
    }

    /**
     * Returns true only when the runner accepted the discard and the advance was processed. While
     * the director blocks board input, the discard must first pass through the coach.
     */
    fun tryHumanDiscard(tileType: Int): Boolean {
        val r = runner ?: return false
        if (!r.showsBoard || r.status != TutorialDirector.Status.Running) return false
        if (r.director.blocksBoardInput && !tryDiscardThroughCoach(tileType)) return false
        if (!r.submitDiscard(tileType)) return false
        onDirectorAdvanced(r)
        return true
    }

    fun tryHumanChoice(choice: Choice): Boolean {
        val r = runner ?: return false
        if (!r.showsBoard || r.status != TutorialDirector.Status.Running) return false
        if (r.director.blocksBoardInput && !tryChoiceThroughCoach(choice)) return false
        if (!r.submitChoice(choice)) return false
        onDirectorAdvanced(r)
        return true
    }

    /**
     * Locks or unlocks the table according to whether the current coach overlays the board and
     * whether it is a preamble to a human wait. The overlay leader is set only when the preamble
     * is for a discard.
     */
    private fun syncTableInteract(r: TutorialRunner) {
        val overlay = (r.director.currentStep as? TutorialStep.Coach)?.showsBoard == true
        val preamble = r.isPreambleToHumanWait
        tableInteract = TableInteract.forOverlay(boardOverlay = overlay, actionPreamble = preamble)
        tableOverlayLeader = overlay && r.isPreambleToHumanDiscard
    }

    private fun unlockTableInteract() {
        tableInteract = TableInteract.Play
        tableOverlayLeader = false
    }

    private fun markHumanBoardApplied() {
        stopMcHintSearch()
        nonHumanStepper.pauseUntilNextIdle = true
    }

    /**
     * Highlighting follows this precedence: the coach focus while a coach is awaited, then a
     * prompt on the tile a discard wait step expects, then none. A focus target of "wall.live"
     * also lights the live wall.
     */
    private fun syncBoardTileHighlight(r: TutorialRunner) {
        tableRevealedSeats = r.revealedSeats ?: emptySet()
        val focus = if (r.awaitingCoach) r.lastFocus else null
        tableHighlightLiveWall = focus?.targetId == "wall.live"
        if (focus != null) {
            tableBoardHighlight = focus.resolvedHighlight(r.state)
            return
        }
        val wait = r.director.currentStep as? TutorialStep.WaitChoice
        val matchTile = wait?.match?.payload
        if (wait != null && wait.match.kind == ChoiceKind.Discard && matchTile != null) {
            tableBoardHighlight = BoardHighlight.prompt(intArrayOf(matchTile))
            return
        }
        tableBoardHighlight = BoardHighlight.none
    }

    /**
     * Non-wall lessons publish Restored once per layout step. Wall lessons on the same step with
     * matching hands only relight the live wall. Otherwise the board is rebuilt from the parked
     * deal. On a first visit the committed handoff plays when it is non-empty, and Restored is
     * published only when the board had differed; a revisit whose hands had drifted always gets
     * Restored.
     */
    private fun maybeHandoffWallBuildToTable(r: TutorialRunner) {
        val layoutIdx = TutorialSlideNav.activeLayoutIndex(r.scenario, r.director.stepIndex)
        val stepKey = "${r.scenario.id}:$layoutIdx"
        val walled = TutorialSlideNav.usesWallDeal(r.scenario)
        if (!walled) {
            if (boardHandoffStepKey == stepKey) return
            boardHandoffStepKey = stepKey
            publishTableApply(TableApplyKind.Restored)
            logLifecycle(
                "tutorial wall→table keep-state id=${r.scenario.id} layoutIdx=$layoutIdx " +
                    "liveWall=${r.state?.liveWallSize} (no wall deal)",
            )
            return
        }
        ensureParkedDeal(r.scenario.id)
        val boardMatches = boardMatchesParkedDealHands(r)
        val sameStep = boardHandoffStepKey == stepKey
        if (sameStep && boardMatches) {
            tableHighlightLiveWall = true
            return
        }
        bindWallDealedState(r, ensureDeal = false)
        val firstVisit = boardHandoffStepKey != stepKey
        if (firstVisit) {
            boardHandoffStepKey = stepKey
            val handoff = wallHandoff ?: WallBuildHandoffSnapshot.EMPTY
            if (!handoff.isEmpty) {
                publishTableApply(TableApplyKind.WallHandoff, handoff, r.humanSeat)
            } else if (!boardMatches) {
                publishTableApply(TableApplyKind.Restored)
            }
            tableHighlightLiveWall = true
            logLifecycle(
                "tutorial wall→table handoff id=${r.scenario.id} hands=${handoff.hands.size} " +
                    "liveFx=${handoff.residualLive.size} deadFx=${handoff.residualDead.size} " +
                    "liveWall=${r.state?.liveWallSize} deal=1",
            )
        } else {
            publishTableApply(TableApplyKind.Restored)
            tableHighlightLiveWall = true
        }
    }

    /** 코치 본문(i18n 키)에서 임베드 dice 정책을 읽는다. */
    private fun wallDicePolicy(bodyKey: String?): WallBuildBeat.DicePolicy? =
        bodyKey?.let { WallBuildBeats.of(it)?.dice }

    private fun forgetAllWallDeals() {
        wallDeals.forgetAll()
        wallHandoff = null
    }

    /**
     * Invents and stores a deal on first use, so later calls for the same lesson return the same
     * deal.
     */
    private fun ensureParkedDeal(lessonId: String): WallBuildDeal {
        val existing = wallDeals.get(lessonId)
        if (existing != null) return existing
        val fresh = WallBuildDeal.invent()
        wallDeals.put(lessonId, fresh)
        return fresh
    }

    /**
     * Compares concealed hands seat by seat for seats 0 to 3 with contentEquals, so contents are
     * compared rather than array identity. With no board state it reports a mismatch.
     */
    private fun boardMatchesParkedDealHands(r: TutorialRunner): Boolean {
        val board = r.state ?: return false
        val deal = WallBuildToGameState.openingState(ensureParkedDeal(r.scenario.id))
        for (seat in 0 until 4) {
            if (!board.players[seat].concealed.contentEquals(deal.players[seat].concealed)) return false
        }
        return true
    }

    /**
     * With ensureDeal false and no parked deal, it returns false and leaves the state alone. The
     * runner is rematerialized only when the hands differ, which avoids resetting a board that
     * already matches.
     */
    private fun bindWallDealedState(r: TutorialRunner, ensureDeal: Boolean): Boolean {
        val deal = if (ensureDeal) ensureParkedDeal(r.scenario.id) else wallDeals.get(r.scenario.id) ?: return false
        if (!boardMatchesParkedDealHands(r)) {
            r.rematerializeState(WallBuildToGameState.openingState(deal))
        }
        return true
    }

    /**
     * Decides what leaving the finished panel does: a failed lesson restarts, the last lesson
     * exits, a lesson with a summary moves to the next one, and any other case restarts.
     */
    private fun onCompleteSlideExitComplete() {
        val r = runner ?: return
        val currentId = r.scenario.id
        val nextLesson = TutorialCatalog.nextAfter(currentId)
        when {
            r.status == TutorialDirector.Status.Failed -> restart()
            nextLesson == null -> exit()
            r.scenario.completeSummaryKey != null -> startNextLesson()
            else -> restart()
        }
    }

    /**
     * Only records a forward leave, aimed at the scene of the next coach step; the runner advances
     * later in applySlideLeaveComplete. On a finished lesson it records a leave from the complete
     * panel.
     */
    fun applyCoachPrimary() {
        val r = runner ?: return
        if (r.awaitingCoach) {
            val nextPrimary = if (r.isPreambleToHumanWait) {
                TutorialSlideNav.nextCoachAfterPreambleWait(r.scenario.steps, r.director.stepIndex)
            } else {
                TutorialSlideNav.nextContinuousCoachIndex(r.scenario.steps, r.director.stepIndex)
            }
            val towardScene = nextPrimary?.let { idx ->
                TutorialSlideNav.coachSceneAt(r.scenario, idx)
            }
            leaveCurrentSlide(PendingSlideLeave.Forward, towardScene)
            return
        }
        if (r.status == TutorialDirector.Status.Completed || r.status == TutorialDirector.Status.Failed) {
            leaveCurrentSlide(PendingSlideLeave.CompletePrimary, null)
        }
    }

    /**
     * toward.second is the continuity flag for the target scene; a null toward keeps continuity
     * true.
     */
    private fun leaveCurrentSlide(dest: PendingSlideLeave, toward: Pair<SlideScene, Boolean>?) {
        pendingSlideLeave = dest
        leaveTowardScene = toward?.first
        leavePreserveContinuity = toward?.second ?: true
    }

    /**
     * Clears the pending leave before dispatching, so snapshot stops reporting a leaving coach
     * even when the runner refuses the step. Forward completes a preamble wait or acknowledges the
     * coach, and only a successful step reaches onDirectorAdvanced.
     */
    fun applySlideLeaveComplete() {
        val dest = pendingSlideLeave ?: return
        pendingSlideLeave = null
        leaveTowardScene = null
        when (dest) {
            is PendingSlideLeave.Seek -> applySameLessonSeek(dest.target)
            PendingSlideLeave.CompletePrimary -> onCompleteSlideExitComplete()
            PendingSlideLeave.Forward -> {
                val r = runner ?: return
                val acknowledged = if (r.isPreambleToHumanWait) {
                    if (!r.completePreambleWait()) return
                    markHumanBoardApplied()
                    true
                } else {
                    r.acknowledgeCoach()
                }
                if (!acknowledged) return
                onDirectorAdvanced(r)
            }
        }
    }

    /**
     * A seek that fails falls back to starting the lesson at the target step, which keeps its
     * parked deal. A Rebuilt seek rebinds wall-deal state, or publishes Restored when no overlay
     * already owns the table.
     */
    private fun applySameLessonSeek(target: TutorialSlideNav.SlideTarget) {
        val r = runner ?: return
        if (target.lessonId != r.scenario.id) {
            clearCoachMotion()
            closeQuiz()
            startLesson(target.lessonId, target.stepIndex)
            return
        }
        val beforeStep = r.director.stepIndex
        val result = r.seekToUserSlide(target.stepIndex)
        when (result) {
            TutorialRunner.SeekResult.Failed -> {
                clearCoachMotion()
                closeQuiz()
                startLesson(target.lessonId, target.stepIndex)
                return
            }
            TutorialRunner.SeekResult.Rebuilt -> {
                if (TutorialSlideNav.usesWallDeal(r.scenario) && r.showsBoard) {
                    bindWallDealedState(r, ensureDeal = true)
                } else if (r.showsBoard && !tableOverlayLive) {
                    publishTableApply(TableApplyKind.Restored)
                }
            }
            else -> Unit
        }
        closeQuiz()
        syncLessonUi()
        persistSession()
        logLifecycle(
            "tutorial seek ${result.name.lowercase()} id=${r.scenario.id} " +
                "step=$beforeStep→${target.stepIndex} wallDeal=${wallDeals.get(r.scenario.id) != null}",
        )
    }

    /**
     * Ignored unless a quiz is awaited and no confirmed answer is waiting to advance. A wrong
     * answer holds the attempt with the failure shown; an answer that needs confirmation waits for
     * applyQuizNext; otherwise the runner advances.
     */
    fun applyQuizSubmit(answer: QuizAnswer) {
        val r = runner ?: return
        if (!r.awaitingQuiz || r.quizAwaitingAdvance) return
        if (!r.submitQuiz(answer)) {
            r.holdQuizInteraction(QuizInteractionState(answer = answer, failVisible = true))
            persistSession()
            logLifecycle("tutorial quiz wrong id=${r.scenario.id}")
            return
        }
        if (r.quizAwaitingAdvance) {
            persistSession()
            logLifecycle("tutorial quiz confirmed id=${r.scenario.id} fail=${r.quizFeedbackFail}")
            return
        }
        onDirectorAdvanced(r)
    }

    /**
     * Keeps the in-progress quiz attempt on the runner and saves it, so a restored session shows
     * the same attempt.
     */
    fun applyQuizStateChanged(attempt: QuizInteractionState) {
        val r = runner ?: return
        if (!r.awaitingQuiz) return
        r.holdQuizInteraction(attempt)
        persistSession()
    }

    fun applyQuizNext() {
        val r = runner ?: return
        if (!r.advanceQuiz()) return
        onDirectorAdvanced(r)
    }

    /**
     * Reopens the quiz route and saves only when the runner accepts the retry.
     */
    fun applyQuizTryAgain() {
        val r = runner ?: return
        if (!r.retryQuiz()) return
        showQuizRoute()
        persistSession()
        logLifecycle("tutorial quiz retry id=${r.scenario.id}")
    }

    /**
     * App hrefs open settings, catalog pages and sections open the reference view, and external or
     * unresolved hrefs are only logged.
     */
    fun openCatalogHref(href: String) {
        if (CatalogLinkPolicy.isAppHref(href)) {
            openSettings()
            logLifecycle("tutorial href settings")
            return
        }
        when (val target = ReferenceCatalog.resolveHref(href)) {
            is ReferenceCatalog.LinkTarget.Page -> {
                openReference(target.pageId)
                logLifecycle("tutorial href page=${target.pageId} section=${target.section.id}")
            }
            is ReferenceCatalog.LinkTarget.SectionTarget -> {
                openReference(target.section.id)
                logLifecycle("tutorial href section=${target.section.id}")
            }
            is ReferenceCatalog.LinkTarget.External ->
                logLifecycle("tutorial href rejected external=$href")
            null -> {
                if (href.isBlank()) {
                    logLifecycle("tutorial href rejected empty=$href")
                } else {
                    logLifecycle("tutorial href rejected unresolved=$href")
                }
            }
        }
    }

    /**
     * Clears free-play leftovers before a lesson starts: the menu, revealed seats and any open
     * confirmation.
     */
    private fun clearEntryChrome() {
        gameMenu.hide()
        clearFreePlayResidue()
        dismissConfirm()
    }

    /**
     * Hides revealed seats left over from free play.
     */
    private fun clearFreePlayResidue() {
        tableRevealedSeats = emptySet()
    }
}
