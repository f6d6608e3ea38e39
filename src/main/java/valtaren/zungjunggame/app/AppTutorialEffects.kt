/*
 * Implements the TutorialEffects commands by forwarding each one to the matching TutorialHost
 * call, passing arguments through and returning the host's result unchanged. Every method except
 * openFromRoot is a one-line delegation; openFromRoot first checks the current session kind in the
 * registry.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.render.wallbuild.WallBuildDeal
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot
import valtaren.zungjunggame.session.SessionRegistry
import valtaren.zungjunggame.tutorial.QuizAnswer
import valtaren.zungjunggame.tutorial.QuizInteractionState
import valtaren.zungjunggame.tutorial.TutorialHost
import valtaren.zungjunggame.ui.stack.SessionKind

class AppTutorialEffects(
    private val tutorialHost: TutorialHost,
    private val sessionRegistry: SessionRegistry,
) : TutorialEffects {
    override fun applyPrimary() = tutorialHost.applyCoachPrimary()
    override fun applyBack() = tutorialHost.applyBack()
    /**
     * The Boolean comes straight from onNavSelect, and its meaning is decided there.
     */
    override fun selectLesson(lessonId: String): Boolean = tutorialHost.onNavSelect(lessonId)
    override fun quizSubmit(answer: QuizAnswer) = tutorialHost.applyQuizSubmit(answer)
    override fun quizNext() = tutorialHost.applyQuizNext()
    override fun quizTryAgain() = tutorialHost.applyQuizTryAgain()
    override fun quizStateChanged(attempt: QuizInteractionState) = tutorialHost.applyQuizStateChanged(attempt)
    override fun openHref(href: String) = tutorialHost.openCatalogHref(href)
    override fun openFromRoot() {
        // The tutorial is only requested while the registry's session kind is Menu; from any other
        // session kind the call does nothing.
        if (sessionRegistry.kind !== SessionKind.Menu) return
        tutorialHost.requestOpen()
    }
    override fun slideLeaveComplete() = tutorialHost.applySlideLeaveComplete()
    override fun wallDealCommitted(deal: WallBuildDeal) = tutorialHost.onWallDealCommitted(deal)
    override fun wallHandoffCommitted(handoff: WallBuildHandoffSnapshot) = tutorialHost.onWallHandoffCommitted(handoff)
}
