/*
 * Declares the tutorial actions the shell forwards: opening and back/primary navigation, quiz
 * submit, retry, advance and state changes, slide-leave and link events, and the wall-build deal
 * and handoff commits.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot
import valtaren.zungjunggame.tutorial.QuizAnswer
import valtaren.zungjunggame.tutorial.QuizInteractionState

/**
 * The tutorial effect boundary the shell invokes.
 */
interface TutorialEffects {
    fun openFromRoot()
    fun applyBack()
    fun applyPrimary()
    fun quizSubmit(answer: QuizAnswer)
    fun quizTryAgain()
    fun quizNext()
    fun quizStateChanged(attempt: QuizInteractionState)
    fun slideLeaveComplete()
    fun openHref(href: String)
    fun wallDealCommitted(deal: WallBuildDeal)
    fun wallHandoffCommitted(handoff: WallBuildHandoffSnapshot)
    /**
     * Unlike every other method in this interface, it returns a Boolean to its caller.
     */
    fun selectLesson(lessonId: String): Boolean
}
