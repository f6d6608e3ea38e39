/*
 * Gathers a tutorial session's lesson position, coach and quiz flags, last shown focus and
 * diagram, pending link page and game state into one value object.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialDirector
import valtaren.zungjunggame.tutorial.TutorialFocus

/**
 * Only the last four properties have defaults, so every other property must be passed; the
 * generated equals and hashCode compare quizHandTiles by array reference, not by contents.
 */
data class TutorialSessionSnapshot(
    val lessonId: String,
    val stepIndex: Int,
    val status: TutorialDirector.Status,
    val awaitingCoach: Boolean,
    val awaitingQuiz: Boolean,
    val quizFeedbackFail: Boolean,
    val lastCoachKey: String?,
    val lastFocus: TutorialFocus?,
    val lastDiagram: TutorialDiagram,
    val failureMessage: String?,
    val pendingLinkPageId: String?,
    val game: GameState,
    /** 키별 벽 생성 배치. */
    val wallBuildDeals: Map<String, WallBuildDeal> = emptyMap(),
    /** 퀴즈 손패 타일 코드. */
    val quizHandTiles: IntArray? = null,
    val quizAwaitingAdvance: Boolean = false,
    val quizInteraction: QuizInteractionState? = null,
)
