package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.platform.newRandom
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.board.ChoiceGate
import kotlin.random.Random

/**
 * Drives a [ScenarioDef] against a [GameState] through coach / quiz / state-asserted steps.
 *
 * **Scripted** steps apply via [board] with [BoardController.gate] temporarily identity so engine
 * legality is enforced without scenario allowlists.
 *
 * **Live play** uses [TutorialStep.Gate] + [KindChoiceGate] / [ChoiceMatchGate] on [WaitChoice].
 */
class TutorialDirector(
    val scenario: ScenarioDef,
    val state: GameState,
    val board: BoardController,
    /**
     * When `true`, stops at each [TutorialStep.Coach] until [acknowledgeCoach] and at each quiz
     * until it is answered. When `false`, pumps through them, auto-answering quizzes.
     */
    var blockOnCoach: Boolean = false,
    var quizRng: Random = newRandom(),
) {
    enum class Status { Running, Completed, Failed }

    var stepIndex: Int = 0
        private set
    var status: Status = Status.Running
        private set
    var failureMessage: String? = null
        private set

    /** Populated when a coach step runs. */
    var lastCoachKey: String? = null
        private set
    var lastFocus: TutorialFocus? = null
        private set

    /** Target id of [lastFocus], if any. */
    val lastSpotlight: String?
        get() = lastFocus?.targetId
    var lastDiagram: TutorialDiagram = TutorialDiagram.None
        private set
    var awaitingCoach: Boolean = false
        private set
    var awaitingQuiz: Boolean = false
        private set
    /**
     * After [submitQuiz] when [TutorialStep.Quiz.retryAfterCorrect] is true: the user picks
     * [advanceQuiz] or [retryQuiz] before anything else happens on this step.
     */
    var quizAwaitingAdvance: Boolean = false
        private set
    /**
     * Materialized quiz for the active [TutorialStep.Quiz].
     */
    var resolvedQuiz: TutorialStep.Quiz? = null
        private set

    /** Quiz shown to the user while [awaitingQuiz]. */
    val currentQuiz: TutorialStep.Quiz?
        get() = if (awaitingQuiz) resolvedQuiz ?: currentStep as? TutorialStep.Quiz else null

    /** Page id from the last [TutorialStep.LinkRef]; taken via [consumePendingLinkRef]. */
    var pendingLinkPageId: String? = null
        private set

    /** Returns [pendingLinkPageId] and clears it. */
    fun consumePendingLinkRef(): String? {
        val id = pendingLinkPageId
        pendingLinkPageId = null
        return id
    }

    val currentStep: TutorialStep?
        get() = scenario.steps.getOrNull(stepIndex)

    val isFinished: Boolean
        get() = status == Status.Completed || status == Status.Failed

    /** Whether board interaction should be disabled (scenario off, coach/quiz block, or finished). */
    val blocksBoardInput: Boolean
        get() =
            awaitingCoach ||
                awaitingQuiz ||
                isFinished ||
                (!scenario.showsBoard && (currentStep as? TutorialStep.Coach)?.showsBoard != true)

    /**
     * When the active quiz uses [TutorialStep.Quiz.contentFactory] and has been materialized, the
     * exact tiles of its options, so a rebuild can restore the same hand instead of re-rolling.
     */
    fun quizHandTiles(): IntArray? {
        val step = currentStep as? TutorialStep.Quiz ?: return null
        if (step.contentFactory == null) return null
        val q = resolvedQuiz ?: return null
        val tiles = q.options.mapNotNull { it.tileType }
        // Any option without a tile type, or none at all, means the hand cannot be rebuilt from
        // tiles, so null is returned and a rebuild draws afresh.
        if (tiles.isEmpty() || tiles.size != q.options.size) return null
        return tiles.toIntArray()
    }

    /**
     * Pump forward until blocked (coach / interactive quiz / interactive wait) or finished.
     * Does not auto-acknowledge coach when [blockOnCoach] is true.
     */
    fun pumpAuto() {
        if (isFinished) return
        if (awaitingCoach) return
        if (awaitingQuiz) return

        while (!isFinished) {
            // Reaching the end without a Complete step is treated as a scenario error, not as
            // success.
            val step = currentStep ?: run {
                fail("ran past end of steps without Complete")
                return
            }
            when (step) {
                is TutorialStep.Coach -> {
                    lastCoachKey = step.bodyKey
                    lastFocus = step.resolvedFocus()
                    lastDiagram = step.diagram
                    // A coach layout replaces the whole game state before the step is shown, so
                    // later scripted choices run against that position.
                    step.layout?.materialize()?.let { w ->
                        state.copyFrom(w)
                    }
                    // In blocking mode the coach stays current; acknowledgeCoach performs the
                    // advance. Otherwise it is skipped straight through.
                    if (blockOnCoach) {
                        awaitingCoach = true
                        return
                    }
                    advance()
                }
                is TutorialStep.Quiz -> {
                    lastFocus = step.spotlight?.takeIf { it.isNotBlank() }?.let { TutorialFocus(it) }
                    lastDiagram = step.diagram
                    // Feedback and the advance prompt are reset on every entry so a previous
                    // quiz's result never carries into this one.
                    quizFeedbackFail = false
                    quizAwaitingAdvance = false
                    resolvedQuiz = materializeQuiz(step)
                    if (blockOnCoach) {
                        awaitingQuiz = true
                        return
                    }
                    // Non-blocking mode answers with the known correct answer; a false result
                    // means the scenario's quiz data is inconsistent, so the run fails instead of
                    // continuing.
                    val q = resolvedQuiz!!
                    val ok = isCorrect(q, autoAnswer(q))
                    if (!ok) {
                        fail("quiz auto-answer invalid for ${step.promptKey}")
                        return
                    }
                    clearQuizUiState()
                    advance()
                }
                is TutorialStep.Gate -> {
                    // An empty allowKinds list means no kind restriction.
                    board.gate = if (step.allowKinds.isEmpty()) ChoiceGate.identity
                    else KindChoiceGate(step.allowKinds)
                    advance()
                }
                is TutorialStep.WaitChoice -> {
                    board.gate = ChoiceMatchGate(step.match)
                    // Pumping stops here; submitChoice or submitDiscard advance once the user
                    // makes a matching move.
                    return
                }
                is TutorialStep.ScriptChoice -> {
                    if (!applyScripted(step.choice)) {
                        fail("scripted choice not legal: ${step.choice}")
                        return
                    }
                    advance()
                }
                is TutorialStep.AssertState -> {
                    if (!step.predicate(state)) {
                        fail(step.message)
                        return
                    }
                    advance()
                }
                is TutorialStep.LinkRef -> {
                    pendingLinkPageId = step.pageId
                    advance()
                }
                is TutorialStep.Complete -> {
                    // Completion lifts every restriction so free play can continue on the board.
                    board.gate = ChoiceGate.identity
                    status = Status.Completed
                    return
                }
            }
        }
    }

    /** User dismissed the current coach message; continue pumping. */
    fun acknowledgeCoach(): Boolean {
        // Returns false when nothing is waiting, so a double tap cannot skip a second step.
        if (status != Status.Running || !awaitingCoach) return false
        awaitingCoach = false
        lastDiagram = TutorialDiagram.None
        lastFocus = null
        // Advance first: pumpAuto would otherwise re-run the same coach step and block again.
        advance()
        pumpAuto()
        return true
    }

    /** Restart from step 0. Does not reseed hands. */
    fun resetToStart() {
        status = Status.Running
        stepIndex = 0
        failureMessage = null
        lastCoachKey = null
        lastFocus = null
        lastDiagram = TutorialDiagram.None
        awaitingCoach = false
        awaitingQuiz = false
        quizAwaitingAdvance = false
        quizFeedbackFail = false
        resolvedQuiz = null
        pendingLinkPageId = null
        board.gate = ChoiceGate.identity
    }

    /**
     * Rewind to a user-facing slide ([TutorialSlideNav.isUserSlide]) so restart returns to:
     * coach waiting on that coach page, a fresh quiz, or a fresh WaitChoice focus.
     * Skips scripted/opponent plumbing. Does not reseed the board.
     */
    fun rewindToUserSlide(targetStepIndex: Int): Boolean {
        val step = scenario.steps.getOrNull(targetStepIndex) ?: return false
        if (!TutorialSlideNav.isUserSlide(step)) return false
        // Goes through the normal restore path so the quiz is freshly drawn and the gate is
        // rebuilt from the steps before the target.
        return applyRestoredProgress(
            restoredStepIndex = targetStepIndex,
            restoredStatus = Status.Running,
            restoredAwaitingCoach = step is TutorialStep.Coach,
            restoredAwaitingQuiz = step is TutorialStep.Quiz,
            restoredQuizFeedbackFail = false,
            restoredLastCoachKey = (step as? TutorialStep.Coach)?.bodyKey,
            restoredLastFocus = when (step) {
                is TutorialStep.Coach -> step.resolvedFocus()
                is TutorialStep.Quiz ->
                    step.spotlight?.takeIf { it.isNotBlank() }?.let { TutorialFocus(it) }
                else -> null
            },
            restoredLastDiagram = when (step) {
                is TutorialStep.Coach -> step.diagram
                is TutorialStep.Quiz -> step.diagram
                else -> TutorialDiagram.None
            },
            restoredFailureMessage = null,
            restoredPendingLinkPageId = null,
            restoredQuizHandTiles = null,
            restoredQuizAwaitingAdvance = false,
        )
    }

    /**
     * Answer the active [TutorialStep.Quiz]. When correct, advances to the next step and pumps.
     * When wrong and [retryAfterCorrect] is false, returns false (caller shows learn message).
     * When [retryAfterCorrect] is true, any answer is recorded and the step waits for
     * [advanceQuiz] or [retryQuiz].
     */
    fun submitQuiz(answer: QuizAnswer): Boolean {
        // While the advance/retry choice is pending further answers are ignored; only advanceQuiz
        // or retryQuiz leave that state.
        if (status != Status.Running || !awaitingQuiz || quizAwaitingAdvance) return false
        val step = currentStep as? TutorialStep.Quiz ?: return false
        // Materializes lazily if no quiz was drawn yet, keeping the drawn content for later
        // checks.
        val q = resolvedQuiz ?: materializeQuiz(step).also { resolvedQuiz = it }
        val ok = isCorrect(q, answer)
        // Retry-enabled quizzes always return true, right or wrong; the result is exposed only
        // through quizFeedbackFail.
        if (step.retryAfterCorrect) {
            quizFeedbackFail = !ok
            quizAwaitingAdvance = true
            return true
        }
        if (!ok) {
            quizFeedbackFail = true
            return false
        }
        quizFeedbackFail = false
        finishQuizAndAdvance()
        return true
    }

    /** True after a wrong answer to the active quiz (user sees mistake reaction). */
    var quizFeedbackFail: Boolean = false
        private set

    /** Leave an answered retry-enabled quiz and continue pumping. */
    fun advanceQuiz(): Boolean {
        if (status != Status.Running || !awaitingQuiz || !quizAwaitingAdvance) return false
        finishQuizAndAdvance()
        return true
    }

    /** Try an answered retry-enabled quiz again: new quiz draw, same step. */
    fun retryQuiz(): Boolean {
        if (status != Status.Running || !awaitingQuiz || !quizAwaitingAdvance) return false
        val step = currentStep as? TutorialStep.Quiz ?: return false
        if (!step.retryAfterCorrect) return false
        quizAwaitingAdvance = false
        quizFeedbackFail = false
        // Null when the quiz has no complete tile set, which skips the redraw loop.
        val previous = resolvedQuiz?.let { quizTileFingerprint(it) }
        var next = materializeQuiz(step)
        if (step.contentFactory != null && previous != null) {
            // Redraw a bounded number of times to avoid showing the same tiles again.
            var attempts = 0
            // Up to 24 redraws; if the factory keeps producing the same tiles the last draw is
            // used anyway, so a factory with a single possible hand cannot loop forever.
            while (quizTileFingerprint(next) == previous && attempts < 24) {
                next = materializeQuiz(step)
                attempts++
            }
        }
        resolvedQuiz = next
        return true
    }

    /** Tile types of all options, or null if any option has none. */
    private fun quizTileFingerprint(quiz: TutorialStep.Quiz): List<Int>? =
        quiz.options.map { it.tileType ?: return null }

    /**
     * Restore progress after constructing a fresh controller.
     * Returns false if [restoredStepIndex] is out of range.
     */
    fun applyRestoredProgress(
        restoredStepIndex: Int,
        restoredStatus: Status,
        restoredAwaitingCoach: Boolean,
        restoredAwaitingQuiz: Boolean,
        restoredQuizFeedbackFail: Boolean,
        restoredLastCoachKey: String?,
        restoredLastFocus: TutorialFocus?,
        restoredLastDiagram: TutorialDiagram,
        restoredFailureMessage: String?,
        restoredPendingLinkPageId: String?,
        restoredQuizHandTiles: IntArray? = null,
        restoredQuizAwaitingAdvance: Boolean = false,
    ): Boolean {
        // Index equal to the step count is accepted only for a finished status, so a completed or
        // failed run restores at one past the last step while a running one must point at a real
        // step.
        if (restoredStepIndex < 0 || restoredStepIndex > scenario.steps.size) return false
        if (restoredStatus == Status.Running && restoredStepIndex >= scenario.steps.size) return false
        stepIndex = restoredStepIndex
        status = restoredStatus
        // Coach and quiz waits only matter while running; a finished restore drops them so input
        // is not blocked by a stale overlay.
        awaitingCoach = restoredAwaitingCoach && restoredStatus == Status.Running
        awaitingQuiz = restoredAwaitingQuiz && restoredStatus == Status.Running
        // Mistake feedback only survives when a quiz is actually awaited and not sitting on the
        // advance/retry choice, where feedback is re-derived below.
        quizFeedbackFail = restoredQuizFeedbackFail && awaitingQuiz && !restoredQuizAwaitingAdvance
        lastCoachKey = restoredLastCoachKey
        lastFocus = restoredLastFocus
        lastDiagram = restoredLastDiagram
        failureMessage = restoredFailureMessage
        pendingLinkPageId = restoredPendingLinkPageId
        quizAwaitingAdvance = false
        // The materialized quiz is never restored directly; it is rebuilt from the step, reusing
        // the saved hand tiles so a content-factory quiz shows the same hand instead of a new
        // roll.
        resolvedQuiz = null
        if (awaitingQuiz) {
            val quiz = currentStep as? TutorialStep.Quiz
            if (quiz != null) {
                resolvedQuiz = materializeQuiz(quiz, handTiles = restoredQuizHandTiles)
                // The advance/retry prompt is only valid for steps with retryAfterCorrect;
                // otherwise a restored flag would lock the quiz, since submitQuiz refuses input
                // while it is set.
                quizAwaitingAdvance = restoredQuizAwaitingAdvance && quiz.retryAfterCorrect
                if (quizAwaitingAdvance) quizFeedbackFail = false
            } else {
                // Saved state claimed a quiz but the step at this index is not one, so the quiz
                // wait is dropped rather than leaving currentQuiz empty while input stays blocked.
                awaitingQuiz = false
            }
        }
        reinstallGateFromHistory()
        return true
    }

    private fun materializeQuiz(
        step: TutorialStep.Quiz,
        handTiles: IntArray? = null,
    ): TutorialStep.Quiz {
        val factory = step.contentFactory ?: return step
        // An empty array is treated like none, giving a fresh random draw.
        val content = if (handTiles != null && handTiles.isNotEmpty()) {
            factory.rematerialize(handTiles)
        } else {
            factory.generate(quizRng)
        }
        return step.withContent(content)
    }

    private fun finishQuizAndAdvance() {
        clearQuizUiState()
        advance()
        pumpAuto()
    }

    private fun clearQuizUiState() {
        awaitingQuiz = false
        quizAwaitingAdvance = false
        quizFeedbackFail = false
        resolvedQuiz = null
        lastDiagram = TutorialDiagram.None
        lastFocus = null
    }

    /**
     * Rebuild [BoardController.gate] for the current step after a rebuild.
     * Walks [steps] up to the current step; each [Gate], [Complete] and earlier [WaitChoice]
     * updates the active gate, the current [WaitChoice] only when [status] is [Status.Running].
     */
    fun reinstallGateFromHistory() {
        // Start from no restriction; a finished run keeps it.
        board.gate = ChoiceGate.identity
        if (isFinished) return
        // stepIndex can equal steps.size after completion; capping at lastIndex keeps the walk
        // inside the list. With an empty list lastIndex is -1 and the loop does nothing.
        val cap = stepIndex.coerceAtMost(scenario.steps.lastIndex)
        for (i in 0..cap) {
            when (val s = scenario.steps[i]) {
                is TutorialStep.Gate ->
                    board.gate = if (s.allowKinds.isEmpty()) ChoiceGate.identity
                    else KindChoiceGate(s.allowKinds)
                is TutorialStep.WaitChoice ->
                    if (i < stepIndex || (i == stepIndex && status == Status.Running)) {
                        board.gate = ChoiceMatchGate(s.match)
                    }
                TutorialStep.Complete -> board.gate = ChoiceGate.identity
                else -> Unit
            }
        }
        if (isFinished) board.gate = ChoiceGate.identity
    }

    /**
     * Human tap path: must match the active [WaitChoice]; applies via [board] and advances.
     */
    fun submitChoice(requested: Choice): Boolean {
        if (status != Status.Running || awaitingCoach || awaitingQuiz) return false
        val step = currentStep as? TutorialStep.WaitChoice ?: return false
        if (!step.match.matches(requested)) return false
        // A matching request can still be rejected by the board; the step then stays current.
        if (!board.tryApply(state, requested)) return false
        advance()
        pumpAuto()
        return true
    }

    /**
     * Submit a Discard for the tapped tile. Requires the active step to be
     * a Discard [WaitChoice]; optionally enforces [ChoiceMatch.payload] if set on the step.
     */
    fun submitDiscard(tileType: Int): Boolean {
        if (status != Status.Running || awaitingCoach || awaitingQuiz) return false
        val step = currentStep as? TutorialStep.WaitChoice ?: return false
        if (step.match.kind != ChoiceKind.Discard) return false
        // A null payload accepts any tile type for the discard.
        if (step.match.payload != null && step.match.payload != tileType) return false
        if (!board.tryApplyDiscard(state, tileType)) return false
        advance()
        pumpAuto()
        return true
    }

    private fun autoAnswer(step: TutorialStep.Quiz): QuizAnswer = correctAnswer(step)

    private fun applyScripted(requested: Choice): Boolean {
        // Scripted moves bypass the live gate so only engine legality applies; the finally
        // restores the gate even when tryApply throws, so a WaitChoice or Gate stays in force.
        val saved = board.gate
        board.gate = ChoiceGate.identity
        try {
            return board.tryApply(state, requested)
        } finally {
            board.gate = saved
        }
    }

    private fun advance() {
        stepIndex++
    }

    /**
     * Clears all waits and the gate so a failed run neither blocks input nor keeps restricting the
     * board.
     */
    private fun fail(message: String) {
        status = Status.Failed
        failureMessage = message
        awaitingCoach = false
        awaitingQuiz = false
        quizAwaitingAdvance = false
        quizFeedbackFail = false
        resolvedQuiz = null
        board.gate = ChoiceGate.identity
    }
}
