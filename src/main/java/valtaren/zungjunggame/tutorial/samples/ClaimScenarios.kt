/*
 * Builds the claim tutorials by taking a prepared game state from ClaimScenarioStates, turning it
 * into the opening board layout, and wrapping it in a ScenarioDef through the private claims
 * helper. Most scenarios run in the same order: a focus slide on the offered tile, a wait for the
 * player's matching claim, and sometimes a scripted pass. An assertion then checks the engine
 * state, and explanatory slides follow before Complete. Some slides swap in a second layout built
 * from a derived state, so the board shows a situation the live game did not reach. The
 * lastDiscard scenario has only one slide and no interaction, and priority asserts right after the
 * player's choice with no scripted step.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.HighlightGroup
import valtaren.zungjunggame.render.table.HighlightWhere
import valtaren.zungjunggame.render.tiles.TileFocusGlow
import valtaren.zungjunggame.tutorial.ChoiceMatch
import valtaren.zungjunggame.tutorial.ScenarioDef
import valtaren.zungjunggame.tutorial.ScenarioLayoutSpec
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialStep
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlidePresentation
import kotlin.random.Random

/**
 * Tutorial scenarios about claiming discards: pung, chow, hu, the last-discard rule and claim priority.
 */
object ClaimScenarios {
    /**
     * Seat indices used to index eng.players and to compare with currentPlayer and meldFrom. For
     * example, the chow assertion requires meldFrom[0] to be LEFT (3), and the priority assertion
     * requires currentPlayer to be RIGHT (1).
     */
    private const val YOU = 0
    private const val RIGHT = 1
    private const val OPPOSITE = 2
    private const val LEFT = 3

    /**
     * Default layout for claims: a factory that deals from SampleScenarios.canonicalWall with a
     * fixed Random(0) seed, so any randomness the wall draws repeats from one build to the next.
     * Every scenario below passes its own layout instead.
     */
    private fun dummyLayout(): ScenarioLayoutSpec = ScenarioLayoutSpec.Factory {
        GameState.fromWallOrder(SampleScenarios.canonicalWall(Random(0)), 0, false)
    }

    /**
     * Fills the fields every claim scenario shares. The positional 0 sits in ScenarioDef's fifth
     * parameter slot, and Kotlin accepts that only while the named arguments before it stay in
     * declaration order. Reordering them therefore breaks the call. showsBoard defaults to false
     * and revealedSeats to no seats.
     */
    private fun claims(
        id: String,
        titleKey: String,
        steps: List<TutorialStep>,
        layout: ScenarioLayoutSpec = dummyLayout(),
        showsBoard: Boolean = false,
        revealedSeats: Set<Int> = emptySet(),
    ) = ScenarioDef(
        id = id,
        titleKey = titleKey,
        layout = layout,
        steps = steps,
        0,
        showsBoard = showsBoard,
        revealedSeats = revealedSeats,
    )

    /**
     * You hold two of the tile and a third is discarded; claim it as a pung.
     */
    fun pung(): ScenarioDef {
        // Live starting state in which you hold two copies of the discard. Its lastDiscarded is
        // the tile the slides target and the tile ChoiceMatch.pung waits for.
        val s = ClaimScenarioStates.pungOfferState()
        // Second state derived only from the offered tile. It is used for nothing except the
        // claimedView layout shown on the final slide.
        val after = ClaimScenarioStates.singletonNoPungState(s.lastDiscarded)
        val layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(s))
        // Shown only on the third_for_two slide through its layout override. The earlier steps run
        // against the live game, whose assertion expects exactly one pung of the discarded tile
        // for YOU, with YOU now acting on the hand (the 14-tile discard decision).
        val claimedView = GameStateLayout.from(after)
        return claims(
            id = "claims-pung",
            titleKey = "tutorial.claims.pung.title",
            layout = layout,
            showsBoard = true,
            steps = listOf(
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.pung.offer",
                    presentation = SlidePresentation.focusBeat,
                    focus = TutorialFocus(TutorialTargets.tile(s.lastDiscarded), CLICK_CALLOUT),
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.pung(s.lastDiscarded)),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("open pung claimed, 14-tile act") { eng ->
                    eng.players[YOU].pungsKongs[s.lastDiscarded] == 1 &&
                        eng.decisionType == DecisionType.ActOnHand &&
                        eng.currentPlayer == YOU
                },
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.pung.reveal",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(TutorialTargets.tile(s.lastDiscarded)),
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.pung.must_discard",
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.pung.skips_left",
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.pung.third_for_two",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus("river.last"),
                    showsBoard = true,
                    layout = ScenarioLayoutSpec.Layout(claimedView),
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Opposite's earlier discard stays in the river but can no longer be claimed.
     */
    fun lastDiscard(): ScenarioDef {
        // State in which the opposite seat's earlier discard is still in the river but is not the
        // pending discard.
        val s = ClaimScenarioStates.staleRiverNoClaimState()
        // single() throws unless the opposite seat's river holds exactly one tile, so the prepared
        // state must keep that seat's river at one entry. toInt turns the stored river element
        // into the tile id that highlights expect.
        val staleDiscard = s.discards[OPPOSITE].single().toInt()
        // The slide's highlight joins two groups on the same tile: a deny group placed in the
        // rivers and a prompt group with no placement given. Both render together because their
        // group lists are concatenated into one BoardHighlight.
        val layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(s))
        return claims(
            id = "claims-last-discard",
            titleKey = "tutorial.claims.last_discard.title",
            layout = layout,
            showsBoard = true,
            steps = listOf(
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.last_discard.only_fresh",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(
                        "river.last",
                        "tutorial.claims.last_discard.callout",
                        BoardHighlight(
                            BoardHighlight.deny(intArrayOf(staleDiscard), HighlightWhere.Rivers).groups +
                                BoardHighlight.prompt(intArrayOf(staleDiscard)).groups,
                        ),
                    ),
                    showsBoard = true,
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * The fresh discard completes a run with two tiles you hold; claim it as a chow.
     * The last step shows a layout where the same claim comes from the opposite seat.
     */
    fun chow(): ScenarioDef {
        // Live state offering a chow of the fresh discard to YOU.
        val s = ClaimScenarioStates.chowOfferState()
        val discarded = s.lastDiscarded
        // Takes the first chow that the engine itself lists as legal, so the run taught always
        // matches the rules. If no chow is offered, first throws NoSuchElementException.
        val chow = s.enumerateChoices().asList().first { it.kind == ChoiceKind.Chow }
        // pick is the lowest tile of the run. ChoiceMatch.chow(pick) waits for that same chow, and
        // the assertion derives the meld index from it.
        val pick = chow.chowFirstTile()
        // Three consecutive tile ids starting at pick. For example, pick 18 gives 18, 19, 20.
        val run = intArrayOf(pick, pick + 1, pick + 2)
        // The tiles you already hold. With a discard of 19 and run 18, 19, 20, this leaves 18 and
        // 20, which the offer slide and the final slide highlight.
        val others = run.filter { it != discarded }
        // Guarantees that the discard lies inside the run. If it does not, nothing is filtered
        // out, others keeps three tiles, and the check fails at build time instead of highlighting
        // wrong tiles.
        check(others.size == 2) { "chow companions for discard $discarded in ${run.contentToString()}" }
        // Derived from s and shown only on the last slide through claimedView. The live game stays
        // on s.
        val offerFromOpposite = ClaimScenarioStates.chowFromOppositeState(s)
        val layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(s))
        val claimedView = GameStateLayout.from(offerFromOpposite)
        return claims(
            id = "claims-chow",
            titleKey = "tutorial.claims.chow.title",
            layout = layout,
            showsBoard = true,
            steps = listOf(
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.chow.offer",
                    presentation = SlidePresentation.focusBeat,
                    focus = TutorialFocus(
                        TutorialTargets.tile(discarded),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(others[0], others[1])),
                    ),
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.chow(pick)),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("open chow claimed, 14-tile act") { eng ->
                    // Chows are indexed per suit by their first rank (7 possible starts per suit).
                    val meldIdx = pick / 9 * 7 + pick % 9
                    // For pick 18, meldIdx is 18/9*7 + 18%9 = 14 + 0 = 14. The checks on index 0
                    // of meldClaimTile and meldFrom hold only because meldCount must be 1, which
                    // makes this chow the player's first meld. The claimed tile must be the
                    // discard, and it must come from LEFT.
                    val p = eng.players[YOU]
                    p.openChows[meldIdx] == 1 &&
                        p.meldCount == 1 &&
                        p.meldClaimTile[0] == discarded &&
                        p.meldFrom[0] == LEFT &&
                        eng.decisionType == DecisionType.ActOnHand &&
                        eng.currentPlayer == YOU
                },
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.chow.reveal",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(
                        TutorialTargets.tile(discarded),
                        highlight = BoardHighlight.prompt(intArrayOf(run[0], run[1], run[2])),
                    ),
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.chow.must_discard",
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.chow.only_left",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(
                        "river.last",
                        highlight = BoardHighlight.denyPendingAndPromptYou(others[0], others[1]),
                    ),
                    showsBoard = true,
                    layout = ScenarioLayoutSpec.Layout(claimedView),
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * The discard completes your pair wait; claim it as hu even though it does not form a set.
     */
    fun hu(): ScenarioDef {
        // Live state in which the discard completes your pair wait. Its assertion expects a
        // positive handScore, YOU as current player and a terminal game, so the hand ends on the
        // claim.
        val s = ClaimScenarioStates.huPairWaitOfferState()
        // The tile is only focused on the slides. ChoiceMatch.hu() takes no tile, so any hu choice
        // satisfies the wait.
        val tile = s.lastDiscarded
        val layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(s))
        return claims(
            id = "claims-hu",
            titleKey = "tutorial.claims.hu.title",
            layout = layout,
            showsBoard = true,
            steps = listOf(
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.hu.offer",
                    presentation = SlidePresentation.focusBeat,
                    focus = TutorialFocus(TutorialTargets.tile(tile), CLICK_CALLOUT),
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on pair wait") { eng ->
                    eng.handScore > 0 && eng.currentPlayer == YOU && eng.isTerminal
                },
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.hu.not_a_set",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(TutorialTargets.tile(tile)),
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.hu.breakdown",
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * You try to chow the discard while the right seat claims it as a pung; the pung takes priority.
     */
    fun priority(): ScenarioDef {
        // Live state in which RIGHT can pung the discard while you can chow it. The slide
        // highlights fixed tiles 18 and 19 in your hand, and the wait expects
        // ChoiceMatch.chow(18), so this state must keep those tiles in your hand and that chow
        // legal.
        val s = ClaimScenarioStates.priorityOfferState()
        val discarded = s.lastDiscarded
        val layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(s))
        // RIGHT is revealed both for the whole scenario and on every slide, so its matching pair
        // stays visible. There is no scripted step after the wait. The assertion right after your
        // chow choice expects RIGHT to hold one pung of the discard and to be acting on its hand.
        return claims(
            id = "claims-priority",
            titleKey = "tutorial.claims.priority.title",
            layout = layout,
            showsBoard = true,
            revealedSeats = setOf(RIGHT),
            steps = listOf(
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.priority.conflict",
                    presentation = SlidePresentation.focusBeat,
                    focus = TutorialFocus(
                        TutorialTargets.tile(discarded),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight(
                            listOf(
                                HighlightGroup(listOf(discarded), TileFocusGlow.Prompt, HighlightWhere.PendingDiscard),
                                HighlightGroup(listOf(18, 19), TileFocusGlow.Secondary, HighlightWhere.YouHand),
                                HighlightGroup(listOf(discarded), TileFocusGlow.Prompt, HighlightWhere.OpponentHand),
                            ),
                        ),
                    ),
                    showsBoard = true,
                    revealedSeats = setOf(RIGHT),
                ),
                TutorialStep.WaitChoice(ChoiceMatch.chow(18)),
                TutorialStep.AssertState("pung overrides chow, tile goes to right") { eng ->
                    eng.players[RIGHT].pungsKongs[discarded] == 1 &&
                        eng.decisionType == DecisionType.ActOnHand &&
                        eng.currentPlayer == RIGHT
                },
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.priority.pung_beats_chow",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(
                        TutorialTargets.tile(discarded),
                        highlight = BoardHighlight(
                            listOf(HighlightGroup(listOf(discarded), TileFocusGlow.Prompt, HighlightWhere.Open)),
                        ),
                    ),
                    showsBoard = true,
                    revealedSeats = setOf(RIGHT),
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.priority.hierarchy",
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                    revealedSeats = setOf(RIGHT),
                ),
                TutorialStep.Coach(
                    bodyKey = "tutorial.claims.priority.multi_win",
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                    revealedSeats = setOf(RIGHT),
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Callout key shared by the offer slides of pung, chow, hu and priority. As a const in the
     * object, it can be used by the functions above even though it is declared last.
     */
    private const val CLICK_CALLOUT = "tutorial.claims.click_callout"
}
