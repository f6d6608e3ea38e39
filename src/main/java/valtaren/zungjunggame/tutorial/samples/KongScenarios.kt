/*
 * Builds three kong lessons as ScenarioDef values: a kong claimed on a discard, a concealed kong
 * from hand, and an open pung promoted to a kong. Each public builder gets a sample GameState from
 * a private offer-state function and records its tile and live wall size. It then lists coach
 * slides, a wait for the player's matching choice, and an assertion on the state that follows. The
 * offer states come from two dealers that take fixed tiles from a seeded TileStock and deal the
 * rest: buildDiscardOfferState for reacting to a discard and buildActOnHandState for acting after
 * a draw. The concealed, promoted and already-melded states also check the engine's enumerated
 * choices and throw IllegalStateException if the expected offer is wrong.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.engine.PlayerLayout
import valtaren.zungjunggame.render.table.BoardHighlight
import valtaren.zungjunggame.render.table.HighlightWhere
import valtaren.zungjunggame.tutorial.ChoiceMatch
import valtaren.zungjunggame.tutorial.ScenarioDef
import valtaren.zungjunggame.tutorial.ScenarioLayoutSpec
import valtaren.zungjunggame.tutorial.TutorialFocus
import valtaren.zungjunggame.tutorial.TutorialStep
import valtaren.zungjunggame.tutorial.TutorialTargets
import valtaren.zungjunggame.tutorial.slide.SlidePresentation
import kotlin.random.Random

/**
 * Tutorial scenarios for melded, concealed and promoted kongs, each built on
 * a seeded sample [GameState] at the decision point.
 */
object KongScenarios {

    /**
     * Callout key attached to the focus on the discarded tile; only the melded kong offer slide
     * passes it.
     */
    private const val CLICK_CALLOUT = "tutorial.claims.click_callout"

    /**
     * Seat indices into the players and discards arrays: 0 is your hand and 2 is the seat across.
     * Seat 2 discards the claimable tile and is recorded as the source of open pungs.
     */
    private const val OPPOSITE = 2
    private const val YOU = 0

    fun meldedKong(): ScenarioDef {
        val state = meldedKongOfferState()
        // The tile is read back from the built state, so the offer, wait, assertion and focus
        // targets all follow the claim tile used by meldedKongOfferState, which is 25.
        val tile = state.lastDiscarded
        // Captured before any choice is made, so the assertion can require exactly one supplement
        // tile to have left the live wall.
        val liveBefore = state.liveWallSize
        // Passing the kong tile makes the pung in this second layout use a different tile (13 when
        // tile is 25). The final slide then shows a discard that gives no kong.
        val alreadyMelded = alreadyMeldedNoKongState(tile)
        // The assertion expects pungsKongs code 2 for your exposed kong, where the builders write
        // 1 for an open pung. It also expects the turn back with you and a drawn tile. The
        // scripted pass runs after your kong choice and before this check.
        return ScenarioDef(
            id = "kongs-melded",
            titleKey = "tutorial.kongs.melded.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach("tutorial.kongs.melded.offer",
                    presentation = SlidePresentation.focusBeat,
                    focus = TutorialFocus(TutorialTargets.tile(tile), CLICK_CALLOUT),
                ),
                TutorialStep.WaitChoice(ChoiceMatch.kong(tile)),
                TutorialStep.ScriptChoice(Choice.pass()),
                TutorialStep.AssertState("open kong claimed, supplement drawn") { s ->
                    s.players[YOU].pungsKongs[tile] == 2 &&
                        s.decisionType == DecisionType.ActOnHand &&
                        s.currentPlayer == YOU &&
                        s.lastDrawnPlayer == YOU &&
                        s.lastDrawnTile >= 0 &&
                        s.liveWallSize == liveBefore - 1
                },
                TutorialStep.Coach("tutorial.kongs.melded.reveal",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(TutorialTargets.tile(tile)),
                ),
                TutorialStep.Coach("tutorial.kongs.melded.one_kong",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(TutorialTargets.tile(tile)),
                ),
                TutorialStep.Coach("tutorial.kongs.melded.compensation",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus("wall.live"),
                ),
                TutorialStep.Coach("tutorial.kongs.melded.must_discard",
                    presentation = SlidePresentation.standard,
                ),
                TutorialStep.Coach("tutorial.kongs.melded.already_melded",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus("river.last"),
                    layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(alreadyMelded)),
                ),
                TutorialStep.Complete,
            ),
            0,
            true,
        )
    }

    /**
     * The literal 24 must match the four copies dealt in concealedKongOfferState; changing one
     * without the other makes the wait and the assertion target a tile you cannot kong.
     */
    fun concealedKong(): ScenarioDef {
        val state = concealedKongOfferState()
        val tile = 24
        // Used by the assertion: declaring the kong draws one supplement, so the live wall must
        // shrink by exactly 1.
        val liveBefore = state.liveWallSize
        // The assertion expects pungsKongs code 3 for a concealed kong. The arrangement slide
        // moves the highlight to HighlightWhere.YouMelds because the declared tiles now sit among
        // your melds.
        return ScenarioDef(
            id = "kongs-concealed",
            titleKey = "tutorial.kongs.concealed.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach("tutorial.kongs.concealed.offer",
                    presentation = SlidePresentation.focusBeat,
                    focus = TutorialFocus(
                        TutorialTargets.tile(tile),
                        highlight = BoardHighlight.prompt(intArrayOf(tile)),
                    ),
                ),
                TutorialStep.WaitChoice(ChoiceMatch.concealedKong(tile)),
                TutorialStep.AssertState("concealed kong declared, supplement drawn") { s ->
                    s.players[YOU].pungsKongs[tile] == 3 &&
                        s.decisionType == DecisionType.ActOnHand &&
                        s.currentPlayer == YOU &&
                        s.lastDrawnPlayer == YOU &&
                        s.lastDrawnTile >= 0 &&
                        s.liveWallSize == liveBefore - 1
                },
                TutorialStep.Coach("tutorial.kongs.concealed.arrangement",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(
                        TutorialTargets.tile(tile),
                        highlight = BoardHighlight.prompt(intArrayOf(tile), HighlightWhere.YouMelds),
                    ),
                ),
                TutorialStep.Coach("tutorial.kongs.concealed.scoring",
                    presentation = SlidePresentation.standard,
                ),
                TutorialStep.Coach("tutorial.kongs.concealed.compensation",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus("wall.live"),
                ),
                TutorialStep.Complete,
            ),
            0,
            true,
        )
    }

    /**
     * The literal 13 must match the open pung and drawn tile in promotedKongOfferState.
     */
    fun promotedKong(): ScenarioDef {
        val state = promotedKongOfferState()
        val tile = 13
        val liveBefore = state.liveWallSize
        // Promotion turns the pung's code 1 into 2, the same code the melded kong assertion
        // expects. The live wall again drops by one for the supplement.
        return ScenarioDef(
            id = "kongs-promoted",
            titleKey = "tutorial.kongs.promoted.title",
            layout = ScenarioLayoutSpec.Layout(GameStateLayout.from(state)),
            steps = listOf(
                TutorialStep.Coach("tutorial.kongs.promoted.offer",
                    presentation = SlidePresentation.focusBeat,
                    focus = TutorialFocus(
                        TutorialTargets.tile(tile),
                        highlight = BoardHighlight.prompt(intArrayOf(tile)),
                    ),
                ),
                TutorialStep.WaitChoice(ChoiceMatch.promoteKong(tile)),
                TutorialStep.AssertState("open pung promoted to kong, supplement drawn") { s ->
                    s.players[YOU].pungsKongs[tile] == 2 &&
                        s.decisionType == DecisionType.ActOnHand &&
                        s.currentPlayer == YOU &&
                        s.lastDrawnPlayer == YOU &&
                        s.lastDrawnTile >= 0 &&
                        s.liveWallSize == liveBefore - 1
                },
                TutorialStep.Coach("tutorial.kongs.promoted.upgraded",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus(
                        TutorialTargets.tile(tile),
                        highlight = BoardHighlight.prompt(intArrayOf(tile)),
                    ),
                ),
                TutorialStep.Coach("tutorial.kongs.promoted.robbing",
                    presentation = SlidePresentation.standard,
                ),
                TutorialStep.Coach("tutorial.kongs.promoted.compensation",
                    presentation = SlidePresentation.standard,
                    focus = TutorialFocus("wall.live"),
                ),
                TutorialStep.Complete,
            ),
            0,
            true,
        )
    }

    /* ------------------------------------------------------------------ */
    /*  Sample game states                                                */
    /* ------------------------------------------------------------------ */

    /**
     * You hold three copies of tile 25; opposite discards the fourth.
     */
    private fun meldedKongOfferState(rng: Random = Random(0)): GameState {
        // Thirteen tiles in hand. The three 25s plus the discarded 25 make four copies, and the
        // other ten tiles complete the hand.
        return buildDiscardOfferState(
            youTiles = intArrayOf(
                25, 25, 25, 10, 11, 12, 0, 1, 2, 6, 7, 33, 33,
            ),
            claimTile = 25,
            discarderVisual = OPPOSITE,
            rng = rng,
        )
    }

    /**
     * Opposite discards the fourth copy of a tile you already melded as an
     * open pung; no Kong may be offered for it.
     */
    private fun alreadyMeldedNoKongState(
        avoidClaimTile: Int,
        rng: Random = Random(0),
    ): GameState {
        // Uses 13 unless the avoided tile is 13, in which case it uses 19, so this pung never
        // shares a tile with the melded kong lesson. The three pung copies plus the discarded
        // claim tile make four.
        val meldTile = if (avoidClaimTile == 13) 19 else 13
        val state = buildDiscardOfferState(
            youTiles = intArrayOf(
                10, 11, 12, 0, 1, 2, 6, 7, 33, 33,
            ),
            claimTile = meldTile,
            youOpenPungs = listOf(OpenMeldSpec(meldTile, calledFrom = OPPOSITE)),
            discarderVisual = OPPOSITE,
            rng = rng,
        )
        // Fails with IllegalStateException if the engine offers Kong for the fourth copy, so the
        // slide can never show a layout that contradicts its text.
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(ChoiceKind.Kong !in kinds) {
            "already melded pung should not offer Kong on discard"
        }
        return state
    }

    /**
     * Four copies of tile 24 held in hand after your draw. Offer: Concealed Kong / Keep.
     */
    private fun concealedKongOfferState(rng: Random = Random(0)): GameState {
        // Fourteen concealed tiles with no open pungs, which satisfies the 14-tile check. Four of
        // them are 24, and lastDrawnTile marks one of those as the fresh draw.
        val state = buildActOnHandState(
            youConcealedTiles = intArrayOf(
                24, 24,
                24, 24,
                10, 11, 12, 3, 4, 5, 7, 8, 9, 9,
            ),
            lastDrawnTile = 24,
            rng = rng,
        )
        // Compares whole sets: an extra choice fails the check just as a missing one does.
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.ConcealedKong, ChoiceKind.Keep)) {
            "expected ConcealedKong / Keep offer, got $kinds"
        }
        return state
    }

    /**
     * Open pung of tile 13 with the drawn fourth copy in hand. Offer includes
     * PromoteKong and Discard.
     */
    private fun promotedKongOfferState(rng: Random = Random(0)): GameState {
        // Eleven concealed tiles plus three in the pung make 14. The single 13 in hand plus the
        // three in the pung are the four copies.
        val state = buildActOnHandState(
            youConcealedTiles = intArrayOf(
                13,
                19, 20, 21,
                0, 1, 2, 6, 7, 33, 33,
            ),
            lastDrawnTile = 13,
            openPungs = listOf(OpenMeldSpec(13, calledFrom = OPPOSITE)),
            rng = rng,
        )
        // Only requires these two kinds to be present, so any other choices the engine adds are
        // accepted.
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(ChoiceKind.PromoteKong in kinds && ChoiceKind.Discard in kinds) {
            "expected PromoteKong and Discard choices, got $kinds"
        }
        return state
    }

    /**
     * A tile index and the seat it was called from. The builders destructure only the first
     * component to take the pung's copies from the stock.
     */
    private data class OpenMeldSpec(
        val tile: Int,
        val calledFrom: Int,
    )

    /**
     * Deal a ReactToDiscard state where [discarderVisual] has just discarded
     * [claimTile]; you hold [youTiles] plus the open pungs in [youOpenPungs].
     */
    private fun buildDiscardOfferState(
        youTiles: IntArray,
        claimTile: Int,
        youOpenPungs: List<OpenMeldSpec> = emptyList(),
        discarderVisual: Int = OPPOSITE,
        rng: Random = Random(0),
    ): GameState {
        /**
         * A seeded Random, Random(0) by default, makes the dealt hands and wall repeat on every
         * run.
         */
        val stock = TileStock(rng)
        val youConcealedTotal = youTiles.size
        val youMeldTileCount = youOpenPungs.size * 3
        /**
         * Worked totals: meldedKong has 13 + 0 tiles and already-melded has 10 + 3, so both reach
         * 55 drawn once 42 is added.
         */
        val youTilesTotal = youConcealedTotal + youMeldTileCount
        // Your tiles, three 13-tile hands, two river tiles and the claim tile.
        val totalDrawn = youTilesTotal + 42

        /**
         * Pung copies are taken before any random river pick or deal, three per spec.
         */
        for ((tile) in youOpenPungs) {
            repeat(3) { stock.take(tile) }
        }

        /**
         * Per-tile counts over indices 0..33; repeated tiles in youTiles increment the same slot.
         */
        val you = IntArray(34)
        for (t in youTiles) {
            stock.take(t)
            you[t]++
        }

        /**
         * A count array with a single 1 at the claim tile, passed to takeRandom when drawing the
         * right seat's river tile.
         */
        val claimCounts = IntArray(34)
        claimCounts[claimTile]++

        val youDiscards = stock.takeRandom(you)
        val rightDiscards = stock.takeRandom(claimCounts)
        /**
         * The claim tile itself is taken only after both river tiles have been picked.
         */
        stock.take(claimTile)

        /**
         * Hands are dealt in seat order right, across, left, and then the wall is completed from
         * what remains.
         */
        val right = stock.dealConcealed(13)
        val across = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)
        val wall = stock.completeWall(totalDrawn)

        /**
         * Meld encoding: pungsKongs holds 1 for each open pung tile and calledFrom keeps -1 where
         * there is no meld. kindOpen and valPrimary are indexed by meld order and sized 4, so a
         * fifth spec would throw ArrayIndexOutOfBoundsException.
         */
        val pungsKongs = IntArray(34)
        val calledFrom = IntArray(34) { -1 }
        val kindOpen = IntArray(4)
        val valPrimary = IntArray(4)
        for ((i, spec) in youOpenPungs.withIndex()) {
            pungsKongs[spec.tile] = 1
            calledFrom[spec.tile] = spec.calledFrom
            kindOpen[i] = 1
            valPrimary[i] = spec.tile
        }

        /**
         * Only your layout carries melds; the other three seats are built from concealed counts
         * alone.
         */
        val players = arrayOf(
            PlayerLayout(
                concealed = you,
                pungsKongs = pungsKongs,
                pungKongCalledFrom = calledFrom,
                meldCount = youOpenPungs.size,
                meldKind = kindOpen,
                meldValue = valPrimary,
            ),
            PlayerLayout(right),
            PlayerLayout(across),
            PlayerLayout(left),
        )
        /**
         * You and the right seat each have one river tile; the across and left rivers start empty.
         */
        val discards = arrayOf<List<Int>>(
            listOf(youDiscards),
            listOf(rightDiscards),
            emptyList(),
            emptyList(),
        )

        /**
         * The claim tile goes into the slot that meldedKong reads back as lastDiscarded and is
         * also passed to unseenCounts. The discarding seat's flag is set and the decision is
         * ReactToDiscard.
         */
        return GameState.fromLayout(
            GameStateLayout(
                wall,
                122 - stock.drawn.size,
                players,
                ScenarioStateKit.unseenCounts(players, discards, claimTile),
                IntArray(4) { 1 },
                discards,
                discarderVisual,
                claimTile,
                -1,
                -1,
                0,
                0,
                DecisionType.ReactToDiscard,
                -1,
                false,
                Array(4) { Choice.pass() },
                BooleanArray(4).also { it[discarderVisual] = true },
                1,
                BooleanArray(34),
            )
        )
    }

    /**
     * Deal an ActOnHand state where you have just drawn [lastDrawnTile]; your
     * concealed tiles plus open pungs must total 14.
     */
    private fun buildActOnHandState(
        youConcealedTiles: IntArray,
        lastDrawnTile: Int,
        openPungs: List<OpenMeldSpec> = emptyList(),
        eastSeat: Int = 0,
        rng: Random = Random(0),
    ): GameState {
        val stock = TileStock(rng)
        val youConcealedTotal = youConcealedTiles.size
        val youMeldTileCount = openPungs.size * 3
        val youTilesTotal = youConcealedTotal + youMeldTileCount
        // Fails fast unless concealed tiles plus three per open pung total 14. With that check, 14
        // plus three 13-card hands gives the fixed 53.
        check(youTilesTotal == 14) {
            "ActOnHand requires 14 tiles for active player, got $youTilesTotal"
        }
        // Your 14 tiles plus three 13-tile hands.
        val totalDrawn = 53

        // As in the discard builder, pung copies come out of the stock before your concealed tiles
        // and the deals.
        for ((tile) in openPungs) {
            repeat(3) { stock.take(tile) }
        }
        val you = IntArray(34)
        for (t in youConcealedTiles) {
            stock.take(t)
            you[t]++
        }

        // The same right, across, left deal order, with no river picks or claim tile taken
        // beforehand.
        val right = stock.dealConcealed(13)
        val across = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)
        val wall = stock.completeWall(totalDrawn)

        // Same meld encoding as buildDiscardOfferState: code 1 per open pung tile, -1 called-from
        // elsewhere, at most four melds.
        val pungsKongs = IntArray(34)
        val calledFrom = IntArray(34) { -1 }
        val kindOpen = IntArray(4)
        val valPrimary = IntArray(4)
        for ((i, spec) in openPungs.withIndex()) {
            pungsKongs[spec.tile] = 1
            calledFrom[spec.tile] = spec.calledFrom
            kindOpen[i] = 1
            valPrimary[i] = spec.tile
        }

        val players = arrayOf(
            PlayerLayout(
                concealed = you,
                pungsKongs = pungsKongs,
                pungKongCalledFrom = calledFrom,
                meldCount = openPungs.size,
                meldKind = kindOpen,
                meldValue = valPrimary,
            ),
            PlayerLayout(right),
            PlayerLayout(across),
            PlayerLayout(left),
        )
        // All rivers are empty because no one has discarded yet in this state.
        val discards = Array<List<Int>>(4) { emptyList() }

        // There is no discarder or discarded tile (-1). lastDrawnTile and eastSeat are filled in,
        // the decision is ActOnHand, all four flags stay false, and unseenCounts is called without
        // a claim tile.
        return GameState.fromLayout(
            GameStateLayout(
                wall,
                122 - stock.drawn.size,
                players,
                ScenarioStateKit.unseenCounts(players, discards),
                IntArray(4) { 1 },
                discards,
                -1,
                -1,
                lastDrawnTile,
                0,
                eastSeat,
                0,
                DecisionType.ActOnHand,
                -1,
                false,
                Array(4) { Choice.pass() },
                BooleanArray(4),
                0,
                BooleanArray(34),
            )
        )
    }
}
