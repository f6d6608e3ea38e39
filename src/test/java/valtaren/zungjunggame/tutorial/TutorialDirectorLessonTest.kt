/*
 * Runs scripted tutorial lessons against a real BoardController and GameState to check how the
 * director gates choices and reports its status. Each director shares its state and board with the
 * test, so checks on them read what the director's steps did. pumpAuto advances the lesson until
 * it waits or ends, and a successful submitChoice carries the rest through without another pump.
 * The last test drives GameState directly, with no director, to check claim priority on a laid-out
 * board.
 */
package valtaren.zungjunggame.tutorial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.tutorial.samples.ClaimScenarioStates
import valtaren.zungjunggame.tutorial.samples.HandsScenarios

class TutorialDirectorLessonTest {
    @Test
    fun concealedHandLessonRunsToCompleteThroughItsGatedHu() {
        val scenario = HandsScenarios.concealedHand()
        val board = BoardController()
        // The director changes this same state object, so the score and choice checks below see
        // its effects.
        val state = TutorialSlideNav.activeLayout(scenario, 0).materialize()
        val director = TutorialDirector(scenario, state, board)
        director.pumpAuto()
        // The lesson stops on its WaitChoice, and the gate lets through only the Hu it asks for.
        assertTrue(director.currentStep is TutorialStep.WaitChoice)
        val allowed = board.allowedChoices(state)
        assertEquals(listOf(ChoiceKind.Hu), allowed.map { it.kind })
        assertFalse(director.submitChoice(Choice.pass()))
        assertTrue(director.submitChoice(allowed.single()))
        // The scripted pass, the score assertion and the closing slides all run through.
        assertEquals(TutorialDirector.Status.Completed, director.status)
        assertEquals(TutorialStep.Complete, director.currentStep)
        assertEquals(5, state.handScore)
        // After completion the gate no longer narrows anything: the allowed choices equal every
        // legal choice.
        assertEquals(board.legalChoices(state), board.allowedChoices(state))
    }

    @Test
    fun failedAssertionStopsTheLessonWithItsMessage() {
        val base = HandsScenarios.concealedHand()
        // copy keeps the rest of the scenario but swaps in an assertion that always fails, while
        // the state still comes from base's first layout.
        val scenario = base.copy(
            steps = listOf(TutorialStep.AssertState("never true") { false }, TutorialStep.Complete),
        )
        val director = TutorialDirector(scenario, TutorialSlideNav.activeLayout(base, 0).materialize(), BoardController())
        director.pumpAuto()
        assertEquals(TutorialDirector.Status.Failed, director.status)
        // The failure message is the label given to the failing AssertState.
        assertEquals("never true", director.failureMessage)
    }

    @Test
    fun aPendingPungLaidIntoTheLayoutOutranksTheLearnersChow() {
        // The priority lesson's board: Right has already bid Pung on Left's discard, You may Chow.
        val state = GameState.fromLayout(GameStateLayout.from(ClaimScenarioStates.priorityOfferState()))
        assertEquals(0, state.currentPlayer)
        assertEquals(2, state.pendingReactionCount)
        val chow = state.enumerateChoices().asList().first { it.kind == ChoiceKind.Chow }
        // The Chow is offered and legal to apply, yet applying it hands the turn to player 1 with
        // that player's pungsKongs entry 20 set to 1 and no reactions left pending.
        state.applyChoice(chow)
        assertEquals(1, state.currentPlayer)
        assertEquals(DecisionType.ActOnHand, state.decisionType)
        assertEquals(1, state.players[1].pungsKongs[20])
        assertEquals(0, state.pendingReactionCount)
    }
}
