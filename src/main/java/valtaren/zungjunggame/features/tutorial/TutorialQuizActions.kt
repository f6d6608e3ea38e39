/*
 * Maps the quiz overlay's pointer-up verdict to a ComponentAction, and later maps that action back
 * to an Intent. The action id is one of the string constants, and any href, attempt or answer
 * rides in the payload under a KEY_ constant. actionFor and toIntent share these ids and keys, so
 * an id or key renamed in one function alone makes toIntent return null.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.tutorial.QuizAnswer
import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/** Route actions for the tutorial quiz overlay. */
internal object TutorialQuizActions : RouteActions {
    const val LINK = "tutorialQuiz.link"
    const val STATE_CHANGED = "tutorialQuiz.stateChanged"
    const val SUBMIT = "tutorialQuiz.submit"
    const val NEXT = "tutorialQuiz.next"
    const val TRY_AGAIN = "tutorialQuiz.tryAgain"
    const val BACK = "tutorialQuiz.back"

    const val KEY_HREF = "href"
    const val KEY_ATTEMPT = "attempt"
    const val KEY_ANSWER = "answer"

    /**
     * linkHref is checked before any flag, so a verdict with both a link and submit set yields
     * only the LINK action.
     */
    fun actionFor(verdict: TutorialQuizOverlay.PointerUpResult): ComponentAction? {
        verdict.linkHref?.let { href ->
            return ComponentAction(LINK, mapOf(KEY_HREF to href))
        }
        // The first true flag wins, in the order selectionChanged, submit, next, tryAgain, back.
        // If selectionChanged is true but attempt is null, the result is null and submit is never
        // tried.
        return when {
            verdict.selectionChanged -> {
                verdict.attempt?.let {
                    ComponentAction(STATE_CHANGED, mapOf(KEY_ATTEMPT to it))
                }
            }

            verdict.submit -> {
                verdict.answer?.let { ComponentAction(SUBMIT, mapOf(KEY_ANSWER to it)) }
            }

            verdict.next -> ComponentAction(NEXT)

            verdict.tryAgain -> ComponentAction(TRY_AGAIN)

            verdict.back -> ComponentAction(BACK)

            else -> null
        }
    }

    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? =
        when (action.id) {
            // Every payload read uses a safe cast, so a missing or wrongly typed value yields null
            // instead of an intent.
            LINK ->
                (action.payload[KEY_HREF] as? String)?.let(Intent::TutorialOpenHref)

            STATE_CHANGED ->
                (action.payload[KEY_ATTEMPT] as? QuizInteractionState)
                    ?.let(Intent::TutorialQuizStateChanged)

            SUBMIT ->
                (action.payload[KEY_ANSWER] as? QuizAnswer)
                    ?.let(Intent::TutorialQuizSubmit)

            NEXT -> Intent.TutorialQuizNext

            TRY_AGAIN -> Intent.TutorialQuizTryAgain

            BACK -> Intent.TutorialBack

            else -> null
        }
}
