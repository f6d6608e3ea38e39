/*
 * Builds the quiz panel snapshot from a running tutorial: it returns Absent unless a quiz is both
 * awaited and present, and otherwise fills in the title, back navigation, fail feedback and a
 * normalized attempt state.
 */
@file:JvmName("TutorialQuizSnapshotKt")

package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.tutorial.TutorialRunner
import valtaren.zungjunggame.tutorial.TutorialSlideNav
import valtaren.zungjunggame.tutorial.TutorialStep

/**
 * Each option becomes "id:tileType:labelKey", joined with "|"; for example, two options give
 * "a:X:k1|b:Y:k2".
 */
fun quizOptionsFingerprint(quiz: TutorialStep.Quiz): String =
    quiz.options.joinToString("|") { "${it.id}:${it.tileType}:${it.labelKey}" }

fun tutorialQuizContent(active: TutorialRunner): TutorialQuizSnapshot {
    val quiz = active.currentQuiz
    if (!active.awaitingQuiz || quiz == null) return TutorialQuizSnapshot.Absent

    // A quiz waiting to advance counts as passed, which also hides the fail feedback below.
    val passed = active.quizAwaitingAdvance
    val attempt = (active.heldQuizInteractionOrNull() ?: QuizInteractionState())
        .normalized(quiz, passed, active.quizFeedbackFail)

    return TutorialQuizSnapshot(
        visible = true,
        titleKey = active.scenario.titleKey,
        quiz = quiz,
        offersBack = TutorialSlideNav.canGoBack(active),
        failVisible = active.quizFeedbackFail && !passed,
        passed = passed,
        attempt = attempt,
    )
}
