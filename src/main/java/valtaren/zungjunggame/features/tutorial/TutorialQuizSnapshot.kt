/*
 * Holds what the tutorial quiz panel shows; the all-default Absent instance stands for a hidden
 * quiz with no prompt.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.tutorial.TutorialStep

data class TutorialQuizSnapshot(
    val visible: Boolean = false,
    val titleKey: String = "",
    val quiz: TutorialStep.Quiz? = null,
    val offersBack: Boolean = false,
    val failVisible: Boolean = false,
    val passed: Boolean = false,
    val attempt: QuizInteractionState = QuizInteractionState.fresh,
) {
    /**
     * Prompt key plus the option fingerprint, or "none" without a quiz, so any change to the
     * question or its options gives a new key.
     */
    val contentKey: String
        get() = quiz?.let { "${it.promptKey}|${quizOptionsFingerprint(it)}" } ?: "none"

    companion object {
        val Absent = TutorialQuizSnapshot()
    }
}
