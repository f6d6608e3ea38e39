/*
 * Defines the hand-pattern lessons of the tutorial as ScenarioDef values, with one public factory
 * per lesson and no mutable state in the object. Explanation-only lessons go through hands, which
 * uses a seeded placeholder layout and hides the board. Live lessons take a prepared GameState
 * from HandsScenarioStates, freeze it into a layout with GameStateLayout.from, and go through
 * liveHands with the board shown. Every live lesson except chickenHand follows one step order: a
 * focus beat on the last discarded tile, a wait for the player's hu, a scripted pass, an
 * exact-score assertion, then coaching slides, some of which carry their own layout.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.tutorial.ChoiceMatch
import valtaren.zungjunggame.tutorial.ScenarioDef
import valtaren.zungjunggame.tutorial.ScenarioLayoutSpec
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialStep
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlidePresentation
import kotlin.random.Random

/**
 * 패 튜토리얼: 설명만 있는 시나리오와, 실전 1장 화료로 점수를 검증하는 시나리오.
 */
object HandsScenarios {
    /**
     * Seat index of the learner. The claim assertions compare currentPlayer against it, and
     * dummyLayout passes it to GameState.fromWallOrder, so changing it affects both the
     * placeholder game and the seat every claim lesson expects after the win.
     */
    private const val YOU = 0
    /**
     * Message key for every offer focus beat. It is passed by position as the second argument of
     * TutorialFocus, after the named targetId. Kotlin allows that only while the callout parameter
     * stays second, so reordering TutorialFocus would either fail to compile or silently shift
     * this key at each call.
     */
    private const val CLICK_CALLOUT = "tutorial.claims.click_callout"

    /**
     * Placeholder layout for the explanation-only lessons, which hide the board anyway. The
     * Factory wraps a lambda that builds a GameState, rather than taking a fixed layout snapshot
     * like the live lessons do.
     */
    private fun dummyLayout() = ScenarioLayoutSpec.Factory {
        // Random(0) is seeded, so the canonical wall comes out in the same order whenever this
        // lambda runs, and the placeholder game is reproducible.
        GameState.fromWallOrder(SampleScenarios.canonicalWall(Random(0)), YOU, false)
    }

    /**
     * Builds an explanation-only scenario with showsBoard = false. The bare 0 is passed by
     * position after named arguments, which Kotlin accepts only while it stays in the fifth
     * parameter slot of ScenarioDef. Reordering that constructor would silently shift it.
     * liveHands passes the same 0.
     */
    private fun hands(id: String, titleKey: String, steps: List<TutorialStep>): ScenarioDef =
        ScenarioDef(
            id = id,
            titleKey = titleKey,
            layout = dummyLayout(),
            steps = steps,
            0,
            showsBoard = false,
        )

    /** 설명만 — 맨 앞 개요부터 */
    fun winningHand(): ScenarioDef = hands(
        id = "hands-winning",
        titleKey = "tutorial.hands.win.title",
        steps = listOf(
            TutorialStep.Coach("tutorial.hands.win.hand_size"),
            TutorialStep.Coach("tutorial.hands.win.patterns", diagram = TutorialDiagram.RegularHand, presentation = SlidePresentation.diagramIntro),
            TutorialStep.Coach("tutorial.hands.win.all_in_groups", diagram = TutorialDiagram.RegularHand, presentation = SlidePresentation.standard),
            TutorialStep.Coach("tutorial.hands.win.set_kinds", diagram = TutorialDiagram.SetKinds, presentation = SlidePresentation.diagramIntro),
            TutorialStep.Coach(
                "tutorial.hands.win.kong_size",
                diagram = TutorialDiagram.RegularHand,
                focus = TutorialFocus(
                    targetId = TutorialTargets.tile(25),
                ),
                presentation = SlidePresentation.focusBeat,
            ),
            TutorialStep.Complete,
        ),
    )

    /**
     * Live lesson that only coaches, with the board shown on every slide. Unlike the other live
     * lessons it has no offer focus, no hu wait and no score assertion, so the prepared state is
     * only displayed and never scored.
     */
    fun chickenHand(): ScenarioDef {
        // The state is used only to derive the fixed layout. Its lastDiscarded is never read here,
        // in contrast with the claim lessons that focus the offered tile.
        val state = HandsScenarioStates.chickenOfferState()
        return liveHands(
            id = "hands-chicken",
            titleKey = "tutorial.hands.chicken.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach("tutorial.hands.chicken.one", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.chicken.tournament", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.chicken.next", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 5 points. The step order carries the lesson: the focus beat points at
     * the discard, WaitChoice expects a choice matching hu, and ScriptChoice then feeds a pass.
     * Only after both does AssertState read the resulting state, followed by four coaching slides
     * on that same board.
     */
    fun concealedHand(): ScenarioDef {
        val state = HandsScenarioStates.concealedOfferState()
        // The focus target comes from the same state that builds the layout, so if
        // HandsScenarioStates changes which tile is discarded, the focus follows it. The highlight
        // ids below are literals, however, and have to be updated by hand.
        val offer = state.lastDiscarded
        // Each claim lesson repeats this liveHands call shape. Only the id, keys, state source,
        // highlight ids, expected score and trailing coaching keys differ between them.
        return liveHands(
            id = "hands-concealed",
            titleKey = "tutorial.hands.concealed.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.concealed.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(12, 14)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on concealed hand (5 pts)") {
                    // True only when all three checks hold. For example, a hu scoring 5 that
                    // leaves seat 0 current and the game terminal passes, while the same win
                    // scoring 4 or 6, or a game still running, fails. The description string is a
                    // separate literal, so changing the expected score means editing both.
                    it.handScore == 5 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach("tutorial.hands.concealed.points", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.concealed.concealed_rule", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.concealed.discard_win", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.concealed.kongs", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson for the all-sequences pattern, expecting 5 points with the same step order as
     * concealedHand. The offer highlight marks ids 24 and 25 next to the focused discard.
     */
    fun allSequences(): ScenarioDef {
        val state = HandsScenarioStates.allSequencesOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-all-sequences",
            titleKey = "tutorial.hands.all_sequences.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.all_sequences.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(24, 25)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on all sequences (5 pts)") {
                    // The comparison is strict equality, not a minimum. A prepared state that
                    // scores above 5 fails exactly as one that scores below it.
                    it.handScore == 5 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach("tutorial.hands.all_sequences.points", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.all_sequences.open_allowed", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.all_sequences.unrestricted", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson for a hand with no terminals, expecting 5 points. It ends with four coaching
     * slides, one more than allSequences, all drawn on the claim board.
     */
    fun noTerminals(): ScenarioDef {
        val state = HandsScenarioStates.noTerminalsOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-no-terminals",
            titleKey = "tutorial.hands.no_terminals.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.no_terminals.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(23, 24)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on no terminals (5 pts)") {
                    // This is the third lesson in a row asserting exactly 5. Each lesson checks
                    // only its own prepared state, so a scorer change can break one of them
                    // without touching the others.
                    it.handScore == 5 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach("tutorial.hands.no_terminals.terminals_def", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.no_terminals.points", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.no_terminals.flexibility", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.no_terminals.stacking", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 20 points. Its highlight ids 23 and 24 happen to match noTerminals,
     * because each lesson's highlight is written out independently of its state.
     */
    fun kongs(): ScenarioDef {
        val state = HandsScenarioStates.kongsOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-kongs",
            titleKey = "tutorial.hands.kongs.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.kongs.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(23, 24)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on two kongs (20 pts)") {
                    // Exactly 20 is required. None of the three coaching slides that follow
                    // overrides the layout, so all of them show the board the claim was made on.
                    it.handScore == 20 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach("tutorial.hands.kongs.two_kongs", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.kongs.hand_size", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.kongs.ladder", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 10 points. Its last coaching slide supplies its own layout built from
     * twoValueHonorsWinState, so that one slide shows a different hand from the claim board while
     * focusing id 31 and highlighting 31 and 27.
     */
    fun valueHonor(): ScenarioDef {
        val state = HandsScenarioStates.valueHonorOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-value-honor",
            titleKey = "tutorial.hands.value_honor.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.value_honor.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(11, 12)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on value honor (10 pts)") {
                    // The check runs earlier, on the claim state. The second state shown on the
                    // stacking slide is never scored by any assertion in this lesson.
                    it.handScore == 10 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach("tutorial.hands.value_honor.dragons", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.value_honor.seat_winds", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach(
                    "tutorial.hands.value_honor.stacking",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(31),
                        highlight = BoardHighlight.prompt(intArrayOf(31, 27)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                    layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(HandsScenarioStates.twoValueHonorsWinState())),
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 30 points. Here the offer highlight is the offered id itself, so the
     * prompt follows the prepared state rather than a literal.
     */
    fun allTriplets(): ScenarioDef {
        val state = HandsScenarioStates.allTripletsOfferState()
        val offer = state.lastDiscarded
        // Built once from the offer state and used only as the scenario layout. No step in this
        // lesson replaces it.
        val diagramLayoutSpec = ScenarioLayoutSpec.Layout(GameStateLayout.from(state))
        return liveHands(
            id = "hands-all-triplets",
            titleKey = "tutorial.hands.all_triplets.title",
            layout = diagramLayoutSpec,
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.all_triplets.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(offer)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on all triplets (30 pts)") {
                    // Exactly 30 is required. All three coaching slides after it keep the scenario
                    // layout and set no focus or highlight.
                    it.handScore == 30 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach("tutorial.hands.all_triplets.pattern", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.all_triplets.settlement_cap", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.all_triplets.self_draw", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 40 points. After the claim, the pattern slide focuses id 0 and
     * highlights the nine consecutive ids 0 through 8, and the composition slide focuses 13 and
     * highlights 13 and 26. All of these are literals drawn over the claim layout, not derived
     * from the state.
     */
    fun nineTileStraight(): ScenarioDef {
        val state = HandsScenarioStates.nineTileStraightOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-nine-tile-straight",
            titleKey = "tutorial.hands.nine_tile_straight.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.nine_tile_straight.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(6, 7)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on nine-tile straight (40 pts)") {
                    // The check reads only the claim state. The focus and highlight slides that
                    // follow change what is marked on the board, not the state being asserted.
                    it.handScore == 40 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach(
                    "tutorial.hands.nine_tile_straight.pattern",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(0),
                        highlight = BoardHighlight.prompt(intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    "tutorial.hands.nine_tile_straight.composition",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(13),
                        highlight = BoardHighlight.prompt(intArrayOf(13, 26)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach("tutorial.hands.nine_tile_straight.settlement", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 30 points. Like allTriplets, it highlights only the offered id taken
     * from lastDiscarded, so the prompt cannot drift from the prepared state.
     */
    fun sevenPairs(): ScenarioDef {
        val state = HandsScenarioStates.sevenPairsOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-seven-pairs",
            titleKey = "tutorial.hands.seven_pairs.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.seven_pairs.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(offer)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on seven pairs (30 pts)") {
                    // Reading handScore only makes sense once the hu has been taken, which is why
                    // this step sits after WaitChoice and ScriptChoice rather than before them.
                    it.handScore == 30 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach("tutorial.hands.seven_pairs.pattern", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.seven_pairs.concealed_only", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.hands.seven_pairs.four_of_a_kind", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 10 points. The offer highlight and the later pattern slide both mark
     * ids 19, 20 and 21, but the pattern slide moves the focus from the discard to 19.
     */
    fun twoIdenticalSequences(): ScenarioDef {
        val state = HandsScenarioStates.twoIdenticalSequencesOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-two-identical-sequences",
            titleKey = "tutorial.hands.two_identical_sequences.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.two_identical_sequences.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(19, 20, 21)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on two identical sequences (10 pts)") {
                    // Exactly 10 is required, the same value valueHonor asserts. The text before
                    // the lambda is a separate literal from the number checked here.
                    it.handScore == 10 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach(
                    "tutorial.hands.two_identical_sequences.pattern",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(19),
                        highlight = BoardHighlight.prompt(intArrayOf(19, 20, 21)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach("tutorial.hands.two_identical_sequences.ladder", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 5 points. The offer highlight marks ids 3 and 4, and the pattern
     * slide then focuses 11 and highlights 11 and 23.
     */
    fun twoConcealedTriplets(): ScenarioDef {
        val state = HandsScenarioStates.twoConcealedTripletsOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-two-concealed-triplets",
            titleKey = "tutorial.hands.two_concealed_triplets.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.two_concealed_triplets.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(3, 4)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on two concealed triplets (5 pts)") {
                    // Exactly 5 is required. The pattern slide afterwards keeps the scenario
                    // layout, so its highlight is drawn on the same board the claim was made on.
                    it.handScore == 5 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach(
                    "tutorial.hands.two_concealed_triplets.pattern",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(11),
                        highlight = BoardHighlight.prompt(intArrayOf(11, 23)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach("tutorial.hands.two_concealed_triplets.ladder", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 120 points, the highest value asserted in these lessons. Both
     * follow-up slides focus id 22 and highlight 4, 13 and 22. The second one supplies
     * smallThreeSimilarTripletsWinState as its own layout, so the same highlight ids are drawn
     * over a different hand.
     */
    fun threeSimilarTriplets(): ScenarioDef {
        val state = HandsScenarioStates.threeSimilarTripletsOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-three-similar-triplets",
            titleKey = "tutorial.hands.three_similar_triplets.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.three_similar_triplets.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(24, 25)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on three similar triplets (120 pts)") {
                    // The value 120 is checked on the claim state only. The small-triplets hand
                    // shown later through its own layout is not scored by any assertion in this
                    // lesson.
                    it.handScore == 120 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach(
                    "tutorial.hands.three_similar_triplets.pattern",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(22),
                        highlight = BoardHighlight.prompt(intArrayOf(4, 13, 22)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    "tutorial.hands.three_similar_triplets.small_triplets",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(22),
                        highlight = BoardHighlight.prompt(intArrayOf(4, 13, 22)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                    layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(HandsScenarioStates.smallThreeSimilarTripletsWinState())),
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Claim lesson expecting 40 points. The mixed slide uses promptAndSecondary to mark ids 9 to
     * 17 as prompt and 29 as secondary on the claim board. The pure slide drops the secondary mark
     * and switches to the layout of pureOneSuitWinState.
     */
    fun oneSuit(): ScenarioDef {
        val state = HandsScenarioStates.oneSuitOfferState()
        val offer = state.lastDiscarded
        return liveHands(
            id = "hands-one-suit",
            titleKey = "tutorial.hands.one_suit.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.hands.one_suit.offer",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(offer),
                        CLICK_CALLOUT,
                        highlight = BoardHighlight.prompt(intArrayOf(15, 16)),
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.hu()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("hu claimed on mixed one-suit (40 pts)") {
                    // The label names the mixed variant, so the value 40 is asserted on the mixed
                    // claim state. The pure hand shown afterwards is only displayed, never
                    // checked.
                    it.handScore == 40 && it.currentPlayer == YOU && it.isTerminal
                },
                TutorialStep.Coach(
                    "tutorial.hands.one_suit.mixed",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(29),
                        highlight = BoardHighlight.promptAndSecondary(
                            promptTypes = intArrayOf(9, 10, 11, 12, 13, 14, 15, 16, 17),
                            secondaryTypes = intArrayOf(29),
                        ),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach(
                    "tutorial.hands.one_suit.pure",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(13),
                        highlight = BoardHighlight.prompt(intArrayOf(9, 10, 11, 12, 13, 14, 15, 16, 17)),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                    layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(HandsScenarioStates.pureOneSuitWinState())),
                ),
                TutorialStep.Complete,
            ),
        )
    }

    /**
     * Explanation-only closing lesson with two coaching slides. Neither slide sets showsBoard, a
     * diagram or a focus, and the layout comes from dummyLayout through hands.
     */
    fun morePatterns(): ScenarioDef = hands(
        id = "hands-more-patterns",
        titleKey = "tutorial.hands.more_patterns.title",
        steps = listOf(
            TutorialStep.Coach("tutorial.hands.more_patterns.rarer", presentation = SlidePresentation.standard),
            TutorialStep.Coach("tutorial.hands.more_patterns.practice", presentation = SlidePresentation.standard),
            TutorialStep.Complete,
        ),
    )

    /**
     * Differs from hands only in taking the layout from the caller and setting showsBoard to true.
     * Every live lesson goes through it, whether or not it includes a claim.
     */
    private fun liveHands(
        id: String,
        titleKey: String,
        layout: ScenarioLayoutSpec,
        steps: List<TutorialStep>,
    ): ScenarioDef = ScenarioDef(
        id = id,
        titleKey = titleKey,
        layout = layout,
        steps = steps,
        0,
        showsBoard = true,
    )
}
