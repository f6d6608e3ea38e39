/*
 * Builds tutorial scenario definitions about seat order and discarding, each pairing a list of
 * coaching, scripted and checked steps with a wall layout. Layouts come from a hand-built fixed
 * wall, a seeded canonical wall, or a search over random canonical walls that keeps a wall only
 * when the engine's enumerated choices suit the lesson. The turn-order search plays discards and
 * auto-passes reaction windows on a copied GameState, then records the wall and the tile ids it
 * used. The counterclockwise scenario later replays those same tiles. Every scenario is assembled
 * through moves.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.platform.newRandom
import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.HighlightWhere
import valtaren.zungjunggame.tutorial.ChoiceMatch
import valtaren.zungjunggame.tutorial.ScenarioDef
import valtaren.zungjunggame.tutorial.ScenarioLayoutSpec
import valtaren.zungjunggame.tutorial.TutorialDiagram
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialStep
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlidePresentation
import kotlin.random.Random

/** Tutorial scenarios on play order: the East seat, discarding, and counterclockwise turns. */
object MoveOrderScenarios {

    /**
     * Default layout for scenarios without a layout of their own; seeding Random(0) gives the same
     * canonical wall on every call.
     */
    private fun dummyLayout(): ScenarioLayoutSpec =
        ScenarioLayoutSpec.Factory { GameState.fromWallOrder(SampleScenarios.canonicalWall(Random(0)), 0, false) }

    /** Fixed wall dealing East the hand from [blessingOfHeavenChickenWall]. */
    private fun blessingOfHeavenChickenLayout(): ScenarioLayoutSpec =
        ScenarioLayoutSpec.WallOrder(blessingOfHeavenChickenWall(), 0)

    /**
     * Returns a 136-entry wall, so the tile ids here range over 34 types with four copies each.
     */
    private fun blessingOfHeavenChickenWall(): IntArray {
        // East's 14 tiles: the first 13 go to the front of the wall, the 14th to index 52;
        // every other slot is filled with the remaining tiles in tile order.
        val eastStart = intArrayOf(
            22, 23, 24,
            2, 2, 2,
            3, 4, 5,
            19, 20, 21,
            31, 31,
        )
        // Counts how many copies of each tile type East's hand takes from the set.
        val used = IntArray(34)
        for (t in eastStart) used[t]++
        val remaining = ArrayList<Int>(136 - eastStart.size)
        // Each type contributes its leftover copies. Type 2 appears three times in East's hand, so
        // one copy is left; type 31 appears twice, so two are left. That gives 136 - 14 = 122
        // tiles in ascending type order.
        for (t in 0 until 34) {
            repeat(4 - used[t]) { remaining.add(t) }
        }

        val wall = IntArray(136)
        for (i in 0 until 13) wall[i] = eastStart[i]
        wall[52] = eastStart[13]
        var idx = 0
        // The skipped slots are 0 to 12 and 52, which leaves exactly 122 slots, so idx consumes
        // every tile in remaining once.
        for (i in wall.indices) {
            if (i !in 0 until 13 && i != 52) {
                wall[i] = remaining[idx]
                idx += 1
            }
        }
        return wall
    }

    /**
     * Coaching-only lesson built around the seat-wind diagram; it keeps the default layout and
     * board setting.
     */
    fun eastPlayer(): ScenarioDef = moves(
        id = "moves-east-player",
        titleKey = "tutorial.moves.east_player.title",
        steps = listOf(
            TutorialStep.Coach(
                "tutorial.moves.east_player.four",
                diagram = TutorialDiagram.SeatWinds,
                presentation = SlidePresentation.diagramIntro,
            ),
            TutorialStep.Coach("tutorial.moves.east_player.pass", diagram = TutorialDiagram.SeatWinds, presentation = SlidePresentation.standard),
            TutorialStep.Complete,
        ),
    )

    /**
     * Starts on East's Blessing of Heaven hand; the must-discard step switches to a
     * random opening where East has to discard.
     */
    fun discarding(): ScenarioDef = moves(
        id = "moves-discarding",
        titleKey = "tutorial.moves.discarding.title",
        steps = listOf(
            TutorialStep.Coach("tutorial.moves.discarding.east_14"),
            TutorialStep.Coach("tutorial.moves.discarding.east_hu", presentation = SlidePresentation.standard, showsBoard = true),
            TutorialStep.Coach("tutorial.moves.discarding.east_hu_odds", presentation = SlidePresentation.standard, showsBoard = true),
            TutorialStep.Coach(
                "tutorial.moves.discarding.must_discard",
                layout = randomOpeningLayout(),
                presentation = SlidePresentation.standard,
                showsBoard = true,
            ),
            TutorialStep.Coach("tutorial.moves.discarding.least_useful", presentation = SlidePresentation.standard, showsBoard = true),
            TutorialStep.Coach("tutorial.moves.discarding.others_claim", presentation = SlidePresentation.standard, showsBoard = true),
            TutorialStep.Complete,
        ),
        layout = blessingOfHeavenChickenLayout(),
        showsBoard = false,
    )

    /**
     * The opening is searched afresh on each call, so the tile ids baked into the steps vary
     * between calls. Each group of three scripted passes after a discard stands for the other
     * seats' reactions. The asserts then expect the same outcome the search already confirmed on a
     * copied state.
     */
    fun counterclockwise(): ScenarioDef {
        val opening = turnOrderOpening()
        val eastTile = opening.eastDiscard
        val rightTile = opening.rightDiscard
        val layout = opening.layout
        return moves(
            id = "moves-counterclockwise",
            titleKey = "tutorial.moves.counterclockwise.title",
            layout = layout,
            steps = listOf(
                TutorialStep.Coach(
                    "tutorial.moves.counterclockwise.this_tile",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(eastTile),
                        calloutKey = "tutorial.moves.counterclockwise.click_callout",
                    ),
                    presentation = SlidePresentation.focusBeat,
                    showsBoard = true,
                ),
                TutorialStep.WaitChoice(ChoiceMatch.discard(eastTile)),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("unclaimed discard passed to the right") { s ->
                    s.lastDiscarder == 0 && s.discards[0].lastOrNull() == eastTile && s.currentPlayer == 1
                },
                TutorialStep.Coach("tutorial.moves.counterclockwise.if_nobody", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach(
                    "tutorial.moves.counterclockwise.the_river",
                    focus = TutorialFocus(
                        targetId = TutorialTargets.tile(eastTile),
                        highlight = BoardHighlight.prompt(intArrayOf(eastTile), HighlightWhere.Rivers),
                    ),
                    presentation = SlidePresentation.standard,
                    showsBoard = true,
                ),
                TutorialStep.Coach("tutorial.moves.counterclockwise.to_the_right", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Coach("tutorial.moves.counterclockwise.right_next", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.ScriptChoice(Choice.discard(rightTile)),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("Right discarded and turn passed to Opposite") { s ->
                    s.lastDiscarder == 1 && s.discards[1].lastOrNull() == rightTile &&
                        s.currentPlayer == 2 && s.decisionType == DecisionType.ActOnHand &&
                        s.lastDrawnPlayer == 2
                },
                TutorialStep.Coach("tutorial.moves.counterclockwise.right_discards", presentation = SlidePresentation.standard, showsBoard = true),
                TutorialStep.Complete,
            ),
            showsBoard = true,
        )
    }

    /**
     * Carries the accepted wall together with the two discards chosen during the search, so the
     * scenario's steps use exactly the tiles that were tried.
     */
    private data class TurnOrderOpening(
        val layout: ScenarioLayoutSpec,
        val eastDiscard: Int,
        val rightDiscard: Int,
    )

    /**
     * Searches random walls for an opening where East and then Right can each discard
     * without a Hu on offer, and after the passes the turn moves on to the next seat.
     */
    private fun turnOrderOpening(rng: Random = newRandom()): TurnOrderOpening {
        /**
         * Tries up to 256 walls; every rejection uses return@repeat to move on to the next wall.
         */
        repeat(256) {
            val wall = SampleScenarios.canonicalWall(rng)
            val state = GameState.fromWallOrder(wall, 0, false)
            val eastDiscard = pickDiscardTile(state) ?: return@repeat
            // The trial moves are played on a copy; only the wall and the two tile ids leave this
            // loop.
            val trial = state.copy()
            trial.applyChoice(Choice.discard(eastDiscard))
            passRemainingReactions(trial)
            // After East's discard and the passes, seat 1 must be acting on its own hand; any
            // other seat or decision type rejects the wall.
            if (trial.currentPlayer != 1 || trial.decisionType != DecisionType.ActOnHand) return@repeat
            val rightDiscard = pickDiscardTile(trial) ?: return@repeat
            trial.applyChoice(Choice.discard(rightDiscard))
            passRemainingReactions(trial)
            // The same check for seat 2, matching the scenario's second AssertState.
            if (trial.currentPlayer != 2 || trial.decisionType != DecisionType.ActOnHand) return@repeat
            return TurnOrderOpening(ScenarioLayoutSpec.WallOrder(wall, 0), eastDiscard, rightDiscard)
        }
        /**
         * Reached only if all 256 walls are rejected; error throws IllegalStateException.
         */
        error("could not find a turn-order opening (East discard, then Right discard)")
    }

    /**
     * Returns null when a Hu is offered, because the lesson needs a plain discard, and also when
     * no discard is available.
     */
    private fun pickDiscardTile(state: GameState): Int? {
        val choices = state.enumerateChoices().asList()
        if (choices.any { it.kind == ChoiceKind.Hu }) return null
        val discards = choices.filter { it.kind == ChoiceKind.Discard }
        if (discards.isEmpty()) return null
        // Concealed counts are indexed by tile type. A tile held exactly once is preferred. For
        // example, if the first discard option is held twice and a later one once, the later one
        // is returned. With no singleton, the first discard option is used.
        val conc = state.players[state.currentPlayer].concealed
        return discards.firstOrNull { conc[it.tile()] == 1 }?.tile()
            ?: discards.first().tile()
    }

    /**
     * Applies the first Pass choice for as long as a discard reaction is pending, capped at 8
     * rounds. If no Pass is offered, it returns early and leaves the state mid-reaction, and the
     * caller's seat and decision checks then reject that wall.
     */
    private fun passRemainingReactions(state: GameState) {
        var guard = 0
        while (state.decisionType == DecisionType.ReactToDiscard && guard < 8) {
            guard++
            val pass = state.enumerateChoices().asList().firstOrNull { it.kind == ChoiceKind.Pass } ?: return
            state.applyChoice(pass)
        }
    }

    /**
     * Assembles a ScenarioDef, always passing 0 as its fifth argument. Without an explicit layout
     * it uses the seeded dummy wall.
     */
    private fun moves(
        id: String,
        titleKey: String,
        steps: List<TutorialStep>,
        layout: ScenarioLayoutSpec = dummyLayout(),
        showsBoard: Boolean = false,
    ) = ScenarioDef(id, titleKey, layout, steps, 0, showsBoard)

    /** Random opening where East can discard and has no Hu available. */
    private fun randomOpeningLayout(rng: Random = newRandom()): ScenarioLayoutSpec =
        ScenarioLayoutSpec.WallOrder(randomOpeningWall(rng), 0)

    /**
     * Tries up to 128 walls and keeps the first whose opening choices include a discard but no Hu.
     * If none qualifies, it returns a fresh random wall without checking it.
     */
    private fun randomOpeningWall(rng: Random = newRandom()): IntArray {
        repeat(128) {
            val wall = SampleScenarios.canonicalWall(rng)
            val state = GameState.fromWallOrder(wall, 0, false)
            val choices = state.enumerateChoices().asList()
            if (!choices.any { it.kind == ChoiceKind.Discard }) return@repeat
            if (choices.any { it.kind == ChoiceKind.Hu }) return@repeat
            return wall
        }
        return SampleScenarios.canonicalWall(rng)
    }
}
