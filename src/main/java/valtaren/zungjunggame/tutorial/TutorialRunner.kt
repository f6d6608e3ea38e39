package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.persist.TutorialSessionSnapshot
import valtaren.zungjunggame.session.LiveHand
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.board.ChoiceGate
import kotlin.random.Random

/** 튜토리얼 세션 핸들. 시나리오 진행([TutorialDirector])과 [BoardController], 살아 있는 [GameState]를 묶어
 *  슬라이드 이동·퀴즈 제출·스냅샷 저장/복원을 제공한다. */
class TutorialRunner private constructor(
	override val scenario: ScenarioDef,
	/** 진행 중 분기를 담는 살아 있는 [GameState]. 슬라이드 이동 시 [GameState.copyFrom] 으로 내용만 교체한다. */
	private val gameState: GameState,
	/** 사람 좌석. */
	override val humanSeat: Int,
	val board: BoardController,
	val director: TutorialDirector,
	override val choiceRng: Random,
) : LiveHand, SlideCursor {

	override val stepIndex: Int get() = director.stepIndex
	/** 호스트가 보관한 퀴즈 상호작용 상태. 스냅샷 저장·복원에 쓴다. */
	private var heldQuizInteraction: QuizInteractionState? = null

	fun heldQuizInteractionOrNull(): QuizInteractionState? = heldQuizInteraction

	fun holdQuizInteraction(state: QuizInteractionState?) {
		heldQuizInteraction = state
	}

	/** 현재 슬라이드 기준 보드를 표시할지. */
	val showsBoard: Boolean get() = scenario.showsBoard || currentCoachShowsBoard()

	/** 현재 슬라이드 기준 상대 패 공개 좌석. Coach 가 지정하면 시나리오 값보다 우선한다. */
	val revealedSeats: Set<Int>? get() =
		(director.currentStep as? TutorialStep.Coach)?.revealedSeats ?: scenario.revealedSeats

	fun currentCoachShowsBoard(): Boolean = (director.currentStep as? TutorialStep.Coach)?.showsBoard == true

	/** 화면이 렌더할 살아 있는 상태. 보드를 안 여는 슬라이드면 null. */
	override val state: GameState? get() = if (showsBoard) gameState else null

	/** [gameState] 내용을 [source] 로 교체한다(같은 [GameState] 인스턴스 재사용). */
	fun rematerializeState(source: GameState) {
		gameState.copyFrom(source)
	}

	override val active: Boolean get() = !director.isFinished

	val status: TutorialDirector.Status get() = director.status
	val awaitingCoach: Boolean get() = director.awaitingCoach
	val awaitingQuiz: Boolean get() = director.awaitingQuiz

	/** 코치를 넘기면 곧바로 사람 버림([ChoiceKind.Discard]) 차례인지. */
	val isPreambleToHumanDiscard: Boolean
		get() = isPreambleToHumanWait &&
			peekNextWaitChoice()?.match?.kind == ChoiceKind.Discard

	/** 대기 중인 코치 뒤에 곧바로 사람 [TutorialStep.WaitChoice] 가 오는지. */
	val isPreambleToHumanWait: Boolean
		get() = awaitingCoach && peekNextWaitChoice() != null

	/** 현재 단계 뒤로 [TutorialStep.Gate] 를 건너뛰어 바로 오는 [TutorialStep.WaitChoice]. 다른 단계가 먼저 오면 null. */
	fun peekNextWaitChoice(): TutorialStep.WaitChoice? {
		val steps = scenario.steps
		var i = director.stepIndex + 1
		while (i < steps.size) {
			when (val s = steps[i]) {
				is TutorialStep.Gate -> i++
				is TutorialStep.WaitChoice -> return s
				else -> return null
			}
		}
		return null
	}

	/** 코치를 넘기고 이어지는 사람 선택까지 한 번에 처리한다. */
	fun completePreambleWait(): Boolean {
		// The match is read before acknowledging the coach because acknowledging moves stepIndex,
		// and after that peekNextWaitChoice would look past the wait step.
		val match = peekNextWaitChoice()?.match ?: return false
		if (!isPreambleToHumanWait) return false
		if (!acknowledgeCoach()) return false
		return if (match.kind == ChoiceKind.Discard) {
			// A Discard match without a payload has no tile to submit, so it returns false after
			// the coach has already been acknowledged.
			submitDiscard(match.payload ?: return false)
		} else {
			val choice = board.allowedChoices(gameState).firstOrNull { match.matches(it) } ?: return false
			submitChoice(choice)
		}
	}

	/** 화면용 코치·퀴즈 상태 읽기 전용 접근자. */
	val lastCoachKey: String? get() = director.lastCoachKey
	val lastSpotlight: String? get() = director.lastSpotlight
	val lastFocus: TutorialFocus? get() = director.lastFocus
	val lastDiagram: TutorialDiagram get() = director.lastDiagram

	val currentQuiz: TutorialStep.Quiz? get() = director.currentQuiz
	val quizFeedbackFail: Boolean get() = director.quizFeedbackFail
	val quizAwaitingAdvance: Boolean get() = director.quizAwaitingAdvance

	fun pumpAuto() = director.pumpAuto()
	fun submitChoice(choice: Choice): Boolean = director.submitChoice(choice)
	fun submitDiscard(tileType: Int): Boolean = director.submitDiscard(tileType)
	fun acknowledgeCoach(): Boolean = director.acknowledgeCoach()

	/** 슬라이드 이동 결과. */
	enum class SeekResult {
		/** 이미 대상 슬라이드에서 대기 중이라 아무것도 하지 않음. */
		Stayed,
		/** 보드 재구축 없이 뒤로 이동. 진행 중 분기 보존. */
		Rewound,
		/** 재구축 없이 앞으로 진행. 진행 중 분기 보존. */
		Advanced,
		/** 시작부터 다시 재생해 도달. 진행 중 분기 폐기. */
		Rebuilt,
		/** 사람 슬라이드가 아니거나 도달 실패. */
		Failed,
	}

	/** 사람 슬라이드 [targetStepIndex] 로 이동해 코치/퀴즈 대기에서 멈춘다. */
	fun seekToUserSlide(targetStepIndex: Int): SeekResult {
		val steps = scenario.steps
		if (targetStepIndex !in steps.indices) return SeekResult.Failed
		if (!TutorialSlideNav.isUserSlide(steps[targetStepIndex])) return SeekResult.Failed

		val current = director.stepIndex
		// 이미 같은 슬라이드에서 대기 중이면 아무것도 하지 않는다.
		if (targetStepIndex == current &&
			director.status == TutorialDirector.Status.Running &&
			(awaitingCoach || awaitingQuiz)) return SeekResult.Stayed

		// 뒤로 가는 구간에 보드 변경이 없으면 재구축 없이 되감는다.
		val backwardOk = (
			director.status == TutorialDirector.Status.Running ||
				director.status == TutorialDirector.Status.Completed
			) && targetStepIndex <= current &&
			!TutorialSlideNav.mutatesBoardBetween(steps, targetStepIndex, current)
		if (backwardOk) {
			heldQuizInteraction = null
			// 활성 레이아웃이 다르면 보드를 대상 레이아웃으로 교체한다. 레이아웃 이후 대상까지 보드 변경이 있으면
			// 처음부터 다시 재생한다.
			val targetLayoutIdx = TutorialSlideNav.activeLayoutIndex(scenario, targetStepIndex)
			val currentLayoutIdx = TutorialSlideNav.activeLayoutIndex(scenario, current)
			// The seek keeps the live board only when both slides share a layout; crossing a
			// layout boundary means the target layout must be materialized fresh, and if anything
			// between that layout and the target changes the board, the materialized layout alone
			// would be wrong, so the whole scenario is replayed instead.
			if (targetLayoutIdx != currentLayoutIdx) {
				// The range starts one past the layout step because the layout step itself is what
				// gets materialized; a targetLayoutIdx of -1 makes this check start at step 0.
				if (TutorialSlideNav.mutatesBoardBetween(steps, targetLayoutIdx + 1, targetStepIndex)) {
					return replayFromStart(targetStepIndex)
				}
				gameState.copyFrom(
					TutorialSlideNav.activeLayout(scenario, targetStepIndex).materialize(),
				)
			}
			return if (director.rewindToUserSlide(targetStepIndex)) SeekResult.Rewound
			else SeekResult.Failed
		}

		// 앞으로: 코치 게이트를 켠 채 현재 상태에서 대상까지 전진한다.
		if (targetStepIndex > current && director.status == TutorialDirector.Status.Running) {
			// blockOnCoach is forced on so the director stops at each coach instead of running
			// past the target, and it is restored in finally even when seeking throws, so the
			// caller's gate setting is never lost.
			val prevBlock = director.blockOnCoach
			director.blockOnCoach = true
			try {
				seekForwardTo(targetStepIndex)
			} finally {
				director.blockOnCoach = prevBlock
			}
			heldQuizInteraction = null
			// The held interaction is cleared even on failure because the quiz the runner may have
			// answered along the way is no longer the one on screen.
			return if (landedOn(targetStepIndex)) SeekResult.Advanced else SeekResult.Failed
		}

		// 그 밖의 경우는 시작부터 다시 재생한다.
		return replayFromStart(targetStepIndex)
	}

	/** 시작 레이아웃으로 되돌리고 [targetStepIndex] 까지 다시 진행한다. */
	private fun replayFromStart(targetStepIndex: Int): SeekResult {
		gameState.copyFrom(
			TutorialSlideNav.activeLayout(scenario, 0).materialize(),
		)
		val prevBlock = director.blockOnCoach
		// The board is reset to the start layout before the director, so the director's first auto
		// steps run against layout 0 and not against the abandoned branch.
		director.resetToStart()
		director.blockOnCoach = true
		try {
			// Auto steps at the very start are pumped first, so seekForwardTo begins from the
			// first point where input would be needed.
			pumpAuto()
			seekForwardTo(targetStepIndex)
		} finally {
			director.blockOnCoach = prevBlock
		}
		heldQuizInteraction = null
		return if (landedOn(targetStepIndex)) SeekResult.Rebuilt else SeekResult.Failed
	}

	/** [targetStepIndex] 에서 코치/퀴즈 대기 중인지. */
	private fun landedOn(targetStepIndex: Int): Boolean =
		director.stepIndex == targetStepIndex &&
			director.status == TutorialDirector.Status.Running &&
			(awaitingCoach || awaitingQuiz)

	/** [targetStepIndex] 까지 전진한다. 코치는 넘기고, 퀴즈는 정답을 내고, 사람 선택은 자동으로 푼다(최대 512회). */
	private fun seekForwardTo(targetStepIndex: Int) {
		// The 512 bound keeps a scenario that never reaches the target from looping forever; each
		// pass handles one coach, quiz, wait or auto step, so a target more than 512 of these away
		// reports Failed through landedOn.
		repeat(512) {
			if (director.isFinished || (director.stepIndex == targetStepIndex &&
					(awaitingCoach || awaitingQuiz))) return
			// 대상을 지나쳤으면 멈춘다.
			if (director.stepIndex > targetStepIndex) return
			when {
				director.awaitingCoach -> {
					if (!acknowledgeCoach()) return
				}
				awaitingQuiz -> {
					val quiz = currentQuiz ?: return
					// The forward seek always answers with the correct answer so it moves past the
					// quiz; a quiz that then waits for advance needs a second call before the step
					// index moves.
					if (!submitQuiz(correctAnswer(quiz))) return
					if (quizAwaitingAdvance && !advanceQuiz()) return
				}
				director.currentStep is TutorialStep.WaitChoice -> {
					if (!autoSolveWait(this)) return
				}
				else -> {
					val before = director.stepIndex
					pumpAuto()
					// 진전 없이 대기도 아니면 더 진행할 수 없으니 멈춘다.
					if (director.stepIndex == before && !awaitingCoach && !awaitingQuiz &&
						director.currentStep !is TutorialStep.WaitChoice) return
				}
			}
		}
	}

	/** 현재 [TutorialStep.WaitChoice] 에 맞는 선택을 허용 목록(비면 합법 목록)에서 골라 제출한다. 없으면 false. */
	private fun autoSolveWait(runner: TutorialRunner): Boolean {
		val wait = runner.director.currentStep as? TutorialStep.WaitChoice ?: return false
		val state = runner.state ?: return false
		val match = wait.match
		// When the gate allows nothing, an empty allowed list falls back to the legal list, so a
		// wait can still be solved while the choice filter is identity or empty.
		val pool = runner.board.allowedChoices(state).ifEmpty { runner.board.legalChoices(state) }
		val picked = pool.firstOrNull { match.matches(it) } ?: return false
		return if (picked.kind == ChoiceKind.Discard) {
			runner.submitDiscard(picked.tile())
		} else {
			runner.submitChoice(picked)
		}
	}

	/** 퀴즈 답을 제출한다. 다음 진행 대기 상태가 되면 상호작용 상태를 보관한다. */
	fun submitQuiz(answer: QuizAnswer): Boolean {
		val ok = director.submitQuiz(answer)
		if (ok) {
			heldQuizInteraction = if (director.quizAwaitingAdvance) {
				QuizInteractionState(
					answer = answer,
					failVisible = director.quizFeedbackFail,
					passed = true,
					answerRevealed = true,
				)
			} else {
				null
			}
		}
		return ok
	}

	fun advanceQuiz(): Boolean {
		val ok = director.advanceQuiz()
		if (ok) heldQuizInteraction = null
		return ok
	}

	fun retryQuiz(): Boolean {
		val ok = director.retryQuiz()
		if (ok) heldQuizInteraction = null
		return ok
	}

	/** 현재 세션 상태의 스냅샷. [quizInteraction] 이 주어지면 보관본보다 우선한다. */
	fun captureSnapshot(quizInteraction: QuizInteractionState? = null): TutorialSessionSnapshot {
		// An explicit interaction replaces the held one, but when no quiz is pending it is cleared
		// on the next line, so a snapshot taken outside a quiz always records a null interaction.
		quizInteraction?.let { heldQuizInteraction = it }
		if (!director.awaitingQuiz) heldQuizInteraction = null
		val quiz = if (!director.awaitingQuiz) {
			null
		} else {
			quizInteraction ?: heldQuizInteraction
			?: QuizInteractionState(
				failVisible = director.quizFeedbackFail && !director.quizAwaitingAdvance,
				answerRevealed = director.quizAwaitingAdvance,
			)
		}
		return TutorialSessionSnapshot(
			lessonId = scenario.id,
			stepIndex = director.stepIndex,
			status = director.status,
			awaitingCoach = director.awaitingCoach,
			awaitingQuiz = director.awaitingQuiz,
			quizFeedbackFail = director.quizFeedbackFail,
			lastCoachKey = director.lastCoachKey,
			lastFocus = director.lastFocus,
			lastDiagram = director.lastDiagram,
			failureMessage = director.failureMessage,
			pendingLinkPageId = director.pendingLinkPageId,
			game = gameState.copy(),
			quizHandTiles = director.quizHandTiles(),
			quizAwaitingAdvance = director.quizAwaitingAdvance,
			quizInteraction = quiz,
		)
	}

	companion object {
		/** 시나리오 시작 레이아웃에서 세션을 만들고 자동 단계를 진행한다. */
		fun start(
			scenario: ScenarioDef,
			board: BoardController = headlessBoard(),
			choiceRng: Random = Random(0),
			blockOnCoach: Boolean = false,
		): TutorialRunner {
			val state = TutorialSlideNav.activeLayout(scenario, 0).materialize()
			// 보드의 선택 필터를 identity 로 초기화한다.
			board.gate = ChoiceGate.identity
			val director = TutorialDirector(
				scenario = scenario,
				state = state,
				board = board,
				blockOnCoach = blockOnCoach,
				quizRng = choiceRng,
			)
			val runner = TutorialRunner(
				scenario = scenario,
				gameState = state,
				humanSeat = scenario.humanSeat,
				board = board,
				director = director,
				choiceRng = choiceRng,
			)
			runner.pumpAuto()
			return runner
		}

		/** [start] 후 [seekToUserSlide] 로 사람 슬라이드 [targetStepIndex] 에 세운다.
		 *  범위 밖이거나 사람 슬라이드가 아니거나 이동에 실패하면 [IllegalArgumentException]. */
		fun startAtStep(
			scenario: ScenarioDef,
			targetStepIndex: Int,
			board: BoardController = headlessBoard(),
			choiceRng: Random = Random(0),
			blockOnCoach: Boolean = true,
		): TutorialRunner {
			require(targetStepIndex in scenario.steps.indices) {
				"targetStepIndex $targetStepIndex out of range for ${scenario.id}"
			}
			require(TutorialSlideNav.isUserSlide(scenario.steps[targetStepIndex])) {
				"target step $targetStepIndex is not a user slide (${scenario.steps[targetStepIndex]::class.simpleName})"
			}
			// 이동 중에는 코치 게이트를 켜 둔다.
			val runner = start(scenario, board, choiceRng, blockOnCoach = true)
			val seek = runner.seekToUserSlide(targetStepIndex)
			require(seek != SeekResult.Failed) { "seekToUserSlide($targetStepIndex) failed for ${scenario.id}" }
			// The seek always runs gated, and only the finished runner gets the caller's setting;
			// with the gate off, pumping afterward keeps a non-waiting runner from stalling.
			runner.director.blockOnCoach = blockOnCoach
			// 게이트를 끈 세션이 대기 중이 아니면 자동 진행을 이어간다.
			if (!blockOnCoach && !runner.director.isFinished &&
				!runner.awaitingCoach && !runner.awaitingQuiz
			) {
				runner.pumpAuto()
			}
			return runner
		}

		/** 스냅샷에서 세션을 복원한다. 강의 id 가 다르거나 진행 상태 적용에 실패하면 null. */
		fun restore(
			scenario: ScenarioDef,
			snapshot: TutorialSessionSnapshot,
			board: BoardController = headlessBoard(),
			choiceRng: Random = Random(0),
			blockOnCoach: Boolean = true,
		): TutorialRunner? {
			if (scenario.id != snapshot.lessonId) return null
			// 활성 Coach 레이아웃을 스냅샷 보드로 바꾼 시나리오 사본을 쓴다.
			val activeIdx = TutorialSlideNav.activeLayoutIndex(scenario, snapshot.stepIndex)
			// The active Coach layout is replaced with the snapshot's board so that a later rewind
			// or layout swap inside this layout rebuilds the saved board and not the scenario's
			// original one.
			val effectiveScenario =
				if (activeIdx >= 0) {
					val step = scenario.steps[activeIdx] as? TutorialStep.Coach
					if (step?.layout != null) {
						val promoted = ScenarioLayoutSpec.Layout(
							GameStateLayout.from(snapshot.game),
						)
						val steps = scenario.steps.toMutableList()
						steps[activeIdx] = step.copy(layout = promoted)
						scenario.copy(steps = steps)
					} else {
						scenario
					}
				} else {
					scenario
				}
			// The state is copied so the director and runner never mutate the snapshot's own game.
			val state = snapshot.game.copy()
			// 보드의 선택 필터를 identity 로 초기화한다.
			board.gate = ChoiceGate.identity
			val director = TutorialDirector(
				scenario = effectiveScenario,
				state = state,
				board = board,
				blockOnCoach = blockOnCoach,
				quizRng = choiceRng,
			)
			val templateQuiz = scenario.steps.getOrNull(snapshot.stepIndex) as? TutorialStep.Quiz
			val rawInteraction = snapshot.quizInteraction
			val restoredInteraction = when {
				rawInteraction != null && templateQuiz != null -> rawInteraction.normalized(
					quiz = templateQuiz,
					directorAwaitingAdvance = snapshot.quizAwaitingAdvance || rawInteraction.passed,
					directorFail = snapshot.quizFeedbackFail,
				)
				rawInteraction == null -> when {
					snapshot.quizAwaitingAdvance -> QuizInteractionState(
						passed = true,
						answerRevealed = true,
					)
					snapshot.quizFeedbackFail -> QuizInteractionState(
						failVisible = true,
					)
					else -> null
				}
				else -> rawInteraction
			}
			// 통과가 기록되었으면 실패 표시는 끈다.
			val quizPassed = restoredInteraction?.passed == true || snapshot.quizAwaitingAdvance
			// Pass wins over fail: for example, passed=true with quizFeedbackFail=true restores
			// quizFail=false and quizAwaitingAdvance=true.
			val quizFail = !quizPassed && (restoredInteraction?.failVisible == true || snapshot.quizFeedbackFail)
			if (!director.applyRestoredProgress(
					restoredStepIndex = snapshot.stepIndex,
					restoredStatus = snapshot.status,
					restoredAwaitingCoach = snapshot.awaitingCoach,
					restoredAwaitingQuiz = snapshot.awaitingQuiz,
					restoredQuizFeedbackFail = quizFail,
					restoredLastCoachKey = snapshot.lastCoachKey,
					restoredLastFocus = snapshot.lastFocus,
					restoredLastDiagram = snapshot.lastDiagram,
					restoredFailureMessage = snapshot.failureMessage,
					restoredPendingLinkPageId = snapshot.pendingLinkPageId,
					restoredQuizHandTiles = snapshot.quizHandTiles,
					restoredQuizAwaitingAdvance = quizPassed,
				)
			) {
				return null
			}
			val runner = TutorialRunner(
				scenario = effectiveScenario,
				gameState = state,
				humanSeat = effectiveScenario.humanSeat,
				board = board,
				director = director,
				choiceRng = choiceRng,
			)
			// This is set after the progress is applied so that a null from applyRestoredProgress
			// leaves no runner holding a stale interaction.
			runner.heldQuizInteraction = restoredInteraction
			// 대기 중이 아니면 자동 진행을 재개한다.
			if (!director.isFinished && !director.awaitingCoach && !director.awaitingQuiz) {
				director.pumpAuto()
			}
			return runner
		}

		private fun headlessBoard(): BoardController = BoardController()
	}
}
