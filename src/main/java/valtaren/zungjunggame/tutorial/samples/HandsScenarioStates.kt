/*
 * Builds fixed game states in which seat 0 (YOU) holds a chosen hand and must react to one
 * discarded tile, each set up to show one scoring pattern. Each public builder passes its tile
 * counts and open melds to buildDiscardOfferState. That method takes the named tiles from a
 * TileStock built from rng, deals the other three hands and the wall from it, and hands a
 * GameStateLayout to GameState.fromLayout. The offer builders then check that Hu and Pass are the
 * only choice kinds, that the Hu score and chicken flag match, and that the hand has the intended
 * shape. The win builders apply Hu and Pass and check the final handScore.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.engine.PlayerLayout
import kotlin.random.Random

/**
 * Hand-authored [GameState] builders for pedagogical samples that need a specific hand shape.
 * Each builder creates its state through [GameState.fromLayout].
 */
internal object HandsScenarioStates {
    /**
     * Seat indices into players and discards, also stored as calledFrom values; YOU is seat 0, the
     * same index the layout gives as currentPlayer.
     */
    private const val YOU = 0
    private const val RIGHT = 1
    private const val OPPOSITE = 2
    private const val LEFT = 3

    /**
     * Checks run on every call, so a change to scoring or to the tile layout fails here with
     * IllegalStateException, not later in a sample; the message names the pattern, e.g. an open
     * pung of tile 31 that its check message calls the Red dragon.
     */
    fun valueHonorOfferState(rng: Random = Random(0)): GameState {
        val state = buildValueHonorOfferState(rng)
        // Only the set of choice kinds is compared, so the Hu score is checked on its own two
        // lines below.
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 10 / Pass value honor offer, got $kinds"
        }
        check(!state.allowChickenHands) { "value honor offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 10) {
            "value honor Hu score ${state.discardReactionHuScoreOrNegative()}, expected 10"
        }
        val you = state.players[YOU]
        check(you.pungsKongs[31] == 1) { "expected open pung of Red dragon" }
        // concealed[lastDiscarded] == 0 shows the claimed tile is not already in hand, so claiming
        // 13 completes the run 11-12-13 rather than a pair.
        check(you.concealed[state.lastDiscarded] == 0 &&
            you.concealed[11] == 1 && you.concealed[12] == 1) {
            "expected a sequence wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Ten concealed tiles plus the three-tile pung make 13: runs 19-20-21 and 4-5-6, partial run
     * 11-12 waiting on 13, and pair 17-17.
     */
    private fun buildValueHonorOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(19, 20, 21, 4, 5, 6, 11, 12, 17, 17),
            claimTile = 13,
            openPungs = listOf(OpenMeldSpec(tile = 31, calledFrom = OPPOSITE)),
            rng = rng,
        )

    /**
     * YOU holds two open honor pungs (31 and 27) and claims 6 to finish 4-5-6; seven concealed
     * tiles plus six open ones make 13.
     */
    fun twoValueHonorsWinState(rng: Random = Random(0)): GameState {
        val state = buildDiscardOfferState(
            youTiles = intArrayOf(19, 20, 21, 4, 5, 17, 17),
            claimTile = 6,
            openPungs = listOf(
                OpenMeldSpec(tile = 31, calledFrom = OPPOSITE),
                OpenMeldSpec(tile = 27, calledFrom = RIGHT),
            ),
            rng = rng,
        )
        // The Hu is followed by a Pass, and only after both must the state be terminal, with
        // handScore equal to the number given to Choice.hu.
        state.applyChoice(Choice.hu(20))
        state.applyChoice(Choice.pass())
        check(state.isTerminal && state.handScore == 20) {
            "expected two value honors score 20, got ${state.handScore}"
        }
        return state
    }

    /**
     * Offers tile 17 to a hand whose melds are all triplets, and expects a Hu score of 30.
     */
    fun allTripletsOfferState(rng: Random = Random(0)): GameState {
        val state = buildAllTripletsOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 30 / Pass all triplets offer, got $kinds"
        }
        check(!state.allowChickenHands) { "all triplets offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 30) {
            "all triplets Hu score ${state.discardReactionHuScoreOrNegative()}, expected 30"
        }
        val you = state.players[YOU]
        // The three pungs sit on tiles 0, 11 and 23, which the message names 1-man, 3-dot and
        // 6-bamboo, each called from a different seat.
        check(you.pungsKongs[0] == 1 && you.pungsKongs[11] == 1 && you.pungsKongs[23] == 1) {
            "expected three open pungs (1-man, 3-dot, 6-bamboo)"
        }
        check(you.concealed[state.lastDiscarded] == 1) {
            "expected singleton pair wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Concealed 7-7-7 and a single 17, plus three open pungs worth nine tiles, make 13; claiming
     * 17 turns the single into the pair.
     */
    private fun buildAllTripletsOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(7, 7, 7, 17),
            claimTile = 17,
            openPungs = listOf(
                OpenMeldSpec(tile = 0, calledFrom = RIGHT),
                OpenMeldSpec(tile = 11, calledFrom = OPPOSITE),
                OpenMeldSpec(tile = 23, calledFrom = LEFT),
            ),
            rng = rng,
        )

    /**
     * Offers tile 8 so that an open chow and concealed runs together cover one suit from tile 0 to
     * tile 8, and expects a Hu score of 40.
     */
    fun nineTileStraightOfferState(rng: Random = Random(0)): GameState {
        val state = buildNineTileStraightOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 40 / Pass nine-tile straight offer, got $kinds"
        }
        check(!state.allowChickenHands) { "nine-tile straight offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 40) {
            "nine-tile straight Hu score ${state.discardReactionHuScoreOrNegative()}, expected 40"
        }
        val you = state.players[YOU]
        // meldCount == 1 confirms the chow is the only open meld.
        check(you.openChows[0] == 1 && you.meldCount == 1) {
            "expected 1 open chow of 1-2-3 man"
        }
        check(you.concealed[state.lastDiscarded] == 0 &&
            you.concealed[6] == 1 && you.concealed[7] == 1) {
            "expected a sequence wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * chowIndex 0 covers tiles 0, 1 and 2, concealed 3-4-5 follows, and 6-7 waits on the claimed
     * 8; 13-13-13 and the pair 26-26 complete the hand.
     */
    private fun buildNineTileStraightOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(3, 4, 5, 6, 7, 13, 13, 13, 26, 26),
            claimTile = 8,
            openChows = listOf(OpenChowSpec(chowIndex = 0, claimedTile = 0, calledFrom = LEFT)),
            rng = rng,
        )

    /**
     * Offers the last tile of a seven-pairs hand with no open melds, and expects a Hu score of 30.
     */
    fun sevenPairsOfferState(rng: Random = Random(0)): GameState {
        val state = buildSevenPairsOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 30 / Pass seven pairs offer, got $kinds"
        }
        check(!state.allowChickenHands) { "seven pairs offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 30) {
            "seven pairs Hu score ${state.discardReactionHuScoreOrNegative()}, expected 30"
        }
        val you = state.players[YOU]
        check(you.pungsKongs.all { it == 0 } && you.openChows.all { it == 0 }) {
            "expected no open melds for seven pairs"
        }
        check(you.concealed[state.lastDiscarded] == 1) {
            "expected a singleton wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Six concealed pairs plus a single 24 make 13 tiles; the claimed 24 is the seventh pair.
     */
    private fun buildSevenPairsOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(0, 0, 3, 3, 10, 10, 13, 13, 16, 16, 20, 20, 24),
            claimTile = 24,
            rng = rng,
        )

    /**
     * Offers the tile that makes two copies of the same run, and expects a Hu score of 10.
     */
    fun twoIdenticalSequencesOfferState(rng: Random = Random(0)): GameState {
        val state = buildTwoIdenticalSequencesOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 10 / Pass two identical sequences offer, got $kinds"
        }
        check(!state.allowChickenHands) { "two identical sequences offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 10) {
            "two identical sequences Hu score ${state.discardReactionHuScoreOrNegative()}, expected 10"
        }
        val you = state.players[YOU]
        check(you.pungsKongs[13] == 1) { "expected open pung of 5-dot" }
        // Counts are taken before the claim: 19 and 20 twice and 21 once, so the claimed 21
        // completes the second 19-20-21.
        check(you.concealed[19] == 2 && you.concealed[20] == 2 && you.concealed[21] == 1) {
            "expected two identical sequences waiting on second 4-bamboo"
        }
        return state
    }

    /**
     * Two copies of 19-20-21 after the claim, plus 5-6-7, the pair 26-26 and an open pung of 13
     * called from OPPOSITE.
     */
    private fun buildTwoIdenticalSequencesOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(19, 19, 20, 20, 21, 5, 6, 7, 26, 26),
            claimTile = 21,
            openPungs = listOf(OpenMeldSpec(tile = 13, calledFrom = OPPOSITE)),
            rng = rng,
        )

    /**
     * Offers a tile that finishes a run in a hand holding two concealed triplets beside one open
     * chow, and expects a Hu score of 5.
     */
    fun twoConcealedTripletsOfferState(rng: Random = Random(0)): GameState {
        val state = buildTwoConcealedTripletsOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 5 / Pass two concealed triplets offer, got $kinds"
        }
        check(!state.allowChickenHands) { "two concealed triplets offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 5) {
            "two concealed triplets Hu score ${state.discardReactionHuScoreOrNegative()}, expected 5"
        }
        val you = state.players[YOU]
        check(you.openChows[0] == 1 && you.meldCount == 1) {
            "expected open chow of 1-2-3 man"
        }
        check(you.concealed[11] == 3 && you.concealed[23] == 3 &&
            you.concealed[3] == 1 && you.concealed[4] == 1) {
            "expected two concealed triplets waiting on sequence completion"
        }
        return state
    }

    /**
     * Concealed triplets 11 and 23, the run 3-4 waiting on 5, pair 26-26, and an open chow with
     * index 0 (tiles 0-1-2) called from LEFT.
     */
    private fun buildTwoConcealedTripletsOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(11, 11, 11, 23, 23, 23, 3, 4, 26, 26),
            claimTile = 5,
            openChows = listOf(OpenChowSpec(chowIndex = 0, claimedTile = 0, calledFrom = LEFT)),
            rng = rng,
        )

    /**
     * Offers tile 26 to a hand with triplets of tiles 4, 13 and 22, which the check messages name
     * the 5 of each suit, and expects a Hu score of 120.
     */
    fun threeSimilarTripletsOfferState(rng: Random = Random(0)): GameState {
        val state = buildThreeSimilarTripletsOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 120 / Pass three similar triplets offer, got $kinds"
        }
        check(!state.allowChickenHands) { "three similar triplets offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 120) {
            "three similar triplets Hu score ${state.discardReactionHuScoreOrNegative()}, expected 120"
        }
        val you = state.players[YOU]
        check(you.pungsKongs[4] == 1 && you.pungsKongs[13] == 1) {
            "expected two open pungs of 5-man and 5-dot"
        }
        // The 22 triplet stays concealed while 4 and 13 are open pungs, and 24-25 waits on the
        // claimed 26.
        check(you.concealed[22] == 3 && you.concealed[24] == 1 && you.concealed[25] == 1) {
            "expected 5-bamboo triplet and sequence wait on 78 bamboo"
        }
        return state
    }

    /**
     * Seven concealed tiles (triplet 22, run 24-25, pair 0-0) plus two open pungs make 13.
     */
    private fun buildThreeSimilarTripletsOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(22, 22, 22, 24, 25, 0, 0),
            claimTile = 26,
            openPungs = listOf(
                OpenMeldSpec(tile = 4, calledFrom = RIGHT),
                OpenMeldSpec(tile = 13, calledFrom = OPPOSITE),
            ),
            rng = rng,
        )

    /**
     * Uses the same open pungs as the three-similar offer, but only a pair of 22, plus the run
     * 0-1-2; claiming 26 wins, and the final handScore must be 30, not 120.
     */
    fun smallThreeSimilarTripletsWinState(rng: Random = Random(0)): GameState {
        val state = buildDiscardOfferState(
            youTiles = intArrayOf(0, 1, 2, 24, 25, 22, 22),
            claimTile = 26,
            openPungs = listOf(
                OpenMeldSpec(tile = 4, calledFrom = RIGHT),
                OpenMeldSpec(tile = 13, calledFrom = OPPOSITE),
            ),
            rng = rng,
        )
        state.applyChoice(Choice.hu(30))
        state.applyChoice(Choice.pass())
        check(state.isTerminal && state.handScore == 30) {
            "expected small three similar triplets score 30, got ${state.handScore}"
        }
        return state
    }

    /**
     * Offers tile 17 to a hand of one suit plus an honor triplet, and expects a Hu score of 40.
     */
    fun oneSuitOfferState(rng: Random = Random(0)): GameState {
        val state = buildOneSuitOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 40 / Pass mixed one-suit offer, got $kinds"
        }
        check(!state.allowChickenHands) { "mixed one-suit offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 40) {
            "mixed one-suit Hu score ${state.discardReactionHuScoreOrNegative()}, expected 40"
        }
        val you = state.players[YOU]
        check(you.openChows[8] == 1 && you.meldCount == 1) {
            "expected open chow of 2-3-4 dot"
        }
        // Tiles 9 to 17 form the suit the messages call dots, so the claimed 17 is the 9-dot, and
        // tile 29 is the West wind triplet.
        check(you.concealed[9] == 2 && you.concealed[15] == 1 &&
            you.concealed[16] == 1 && you.concealed[29] == 3) {
            "expected mixed one-suit waiting on 9-dot with West wind triplet"
        }
        return state
    }

    /**
     * chowIndex 8 gives lowest = (8 / 7) * 9 + 8 % 7 = 9 + 1 = 10, so the open chow is tiles
     * 10-11-12; with the concealed 9-9, 12-13-14 and 15-16, the claimed 17 finishes a run.
     */
    private fun buildOneSuitOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(9, 9, 12, 13, 14, 15, 16, 29, 29, 29),
            claimTile = 17,
            openChows = listOf(OpenChowSpec(chowIndex = 8, claimedTile = 10, calledFrom = LEFT)),
            rng = rng,
        )

    /**
     * Same as the mixed one-suit hand, but the honor triplet is replaced by 13-13-13, so the
     * concealed hand holds four 13s; claiming 17 wins, with handScore 80.
     */
    fun pureOneSuitWinState(rng: Random = Random(0)): GameState {
        val state = buildDiscardOfferState(
            youTiles = intArrayOf(9, 9, 12, 13, 14, 15, 16, 13, 13, 13),
            claimTile = 17,
            openChows = listOf(OpenChowSpec(chowIndex = 8, claimedTile = 10, calledFrom = LEFT)),
            rng = rng,
        )
        state.applyChoice(Choice.hu(80))
        state.applyChoice(Choice.pass())
        check(state.isTerminal && state.handScore == 80) {
            "expected pure one-suit score 80, got ${state.handScore}"
        }
        return state
    }

    /**
     * Offers tile 25 to a hand with two open kongs, and expects a Hu score of 20.
     */
    fun kongsOfferState(rng: Random = Random(0)): GameState {
        val state = buildKongsOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 20 / Pass kongs offer, got $kinds"
        }
        check(!state.allowChickenHands) { "kongs offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 20) {
            "kongs Hu score ${state.discardReactionHuScoreOrNegative()}, expected 20"
        }
        val you = state.players[YOU]
        // pungsKongs holds 2 for a kong and 1 for a pung, so this line rules out a plain pung.
        check(you.pungsKongs[0] == 2 && you.pungsKongs[13] == 2) {
            "expected two open kongs (1-man and 5-dot)"
        }
        check(you.concealed[state.lastDiscarded] == 0 &&
            you.concealed[23] == 1 && you.concealed[24] == 1) {
            "expected a sequence wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Seven concealed tiles plus two four-tile kongs make 15, so totalDrawn in the builder becomes
     * 15 + 42 = 57.
     */
    private fun buildKongsOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(19, 20, 21, 23, 24, 17, 17),
            claimTile = 25,
            openKongs = listOf(
                OpenMeldSpec(tile = 0, calledFrom = OPPOSITE),
                OpenMeldSpec(tile = 13, calledFrom = OPPOSITE),
            ),
            rng = rng,
        )

    /**
     * Offers tile 25 to a hand whose tiles avoid 0, 8, 9, 17, 18, 26 and the honors, and expects a
     * Hu score of 5.
     */
    fun noTerminalsOfferState(rng: Random = Random(0)): GameState {
        val state = buildNoTerminalsOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 5 / Pass no terminals offer, got $kinds"
        }
        check(!state.allowChickenHands) { "no terminals offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 5) {
            "no terminals Hu score ${state.discardReactionHuScoreOrNegative()}, expected 5"
        }
        val you = state.players[YOU]
        check(you.pungsKongs[13] == 1) { "expected open pung of 5-dot" }
        check(you.concealed[state.lastDiscarded] == 0 &&
            you.concealed[23] == 1 && you.concealed[24] == 1) {
            "expected a sequence wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Concealed runs 1-2-3 and 20-21-22, the run 23-24 waiting on 25, pair 7-7, and an open pung
     * of 13.
     */
    private fun buildNoTerminalsOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(1, 2, 3, 20, 21, 22, 23, 24, 7, 7),
            claimTile = 25,
            openPungs = listOf(OpenMeldSpec(tile = 13, calledFrom = OPPOSITE)),
            rng = rng,
        )

    /**
     * Offers tile 26 to a hand built only of runs with an honor pair, and expects a Hu score of 5.
     */
    fun allSequencesOfferState(rng: Random = Random(0)): GameState {
        val state = buildAllSequencesOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 5 / Pass all sequences offer, got $kinds"
        }
        check(!state.allowChickenHands) { "all sequences offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 5) {
            "all sequences Hu score ${state.discardReactionHuScoreOrNegative()}, expected 5"
        }
        val you = state.players[YOU]
        check(you.openChows[0] == 1 && you.meldCount == 1) {
            "expected 1 open chow of 1-2-3 man"
        }
        check(you.concealed[state.lastDiscarded] == 0 &&
            you.concealed[24] == 1 && you.concealed[25] == 1) {
            "expected a sequence wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Open chow 0-1-2, concealed runs 12-13-14 and 19-20-21, the wait 24-25 on 26, and pair 31-31.
     */
    private fun buildAllSequencesOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(12, 13, 14, 19, 20, 21, 24, 25, 31, 31),
            claimTile = 26,
            openChows = listOf(OpenChowSpec(chowIndex = 0, claimedTile = 0, calledFrom = LEFT)),
            rng = rng,
        )

    /**
     * Offers tile 13 to a fully concealed hand, and expects a Hu score of 5.
     */
    fun concealedOfferState(rng: Random = Random(0)): GameState {
        val state = buildConcealedOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 5 / Pass concealed offer, got $kinds"
        }
        check(!state.allowChickenHands) { "concealed offer requires allowChickenHands false" }
        check(state.discardReactionHuScoreOrNegative() == 5) {
            "concealed Hu score ${state.discardReactionHuScoreOrNegative()}, expected 5"
        }
        val you = state.players[YOU]
        check(you.pungsKongs.all { it == 0 } && you.openChows.all { it == 0 }) {
            "expected no open melds for concealed hand"
        }
        // Holding 12 and 14 but no 13 makes the claim fill the middle of a run.
        check(you.concealed[state.lastDiscarded] == 0 &&
            you.concealed[12] == 1 && you.concealed[14] == 1) {
            "expected a mid-sequence wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Thirteen concealed tiles: triplet 0, the gapped 12-14, runs 19-20-21 and 24-25-26, and pair
     * 32-32.
     */
    private fun buildConcealedOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(0, 0, 0, 12, 14, 19, 20, 21, 24, 25, 26, 32, 32),
            claimTile = 13,
            rng = rng,
        )

    /**
     * Only builder that sets allowChickenHands true, so its expected Hu score is 1 instead of a
     * pattern score.
     */
    fun chickenOfferState(rng: Random = Random(0)): GameState {
        val state = buildChickenOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu 1 / Pass chicken offer, got $kinds"
        }
        check(state.allowChickenHands) { "chicken offer requires allowChickenHands" }
        check(state.discardReactionHuScoreOrNegative() == 1) {
            "chicken Hu score ${state.discardReactionHuScoreOrNegative()}, expected 1"
        }
        check(state.players[YOU].pungsKongs[0] == 1) { "expected open pung of 1-man" }
        check(state.players[YOU].concealed[state.lastDiscarded] == 1) {
            "expected a singleton wait on ${state.lastDiscarded}"
        }
        return state
    }

    /**
     * Three concealed runs plus a single 32 and an open pung of 0; claiming 32 makes the pair.
     */
    private fun buildChickenOfferState(rng: Random): GameState =
        buildDiscardOfferState(
            youTiles = intArrayOf(12, 13, 14, 19, 20, 21, 24, 25, 26, 32),
            claimTile = 32,
            openPungs = listOf(OpenMeldSpec(tile = 0, calledFrom = RIGHT)),
            allowChickenHands = true,
            rng = rng,
        )

    /**
     * Assembles one discard-reaction moment: YOU's hand and open melds as given, one tile in YOU's
     * river and one in RIGHT's, claimTile as the last discard, and random 13-tile hands for the
     * other seats. Only YOU receives open melds. The meld arrays have four slots, so more than
     * four specs in total throw ArrayIndexOutOfBoundsException. No caller shown overrides
     * discarder or eastSeat.
     */
    private fun buildDiscardOfferState(
        youTiles: IntArray,
        claimTile: Int,
        openChows: List<OpenChowSpec> = emptyList(),
        openPungs: List<OpenMeldSpec> = emptyList(),
        openKongs: List<OpenMeldSpec> = emptyList(),
        discarder: Int = OPPOSITE,
        eastSeat: Int = YOU,
        allowChickenHands: Boolean = false,
        rng: Random = Random(0),
    ): GameState {
        // Every public builder defaults rng to Random(0), so each sample gets the same seed unless
        // a caller passes another.
        val stock = TileStock(rng)
        // Each chow and pung counts 3 tiles and each kong 4; e.g. seven concealed tiles and two
        // pungs give 7 + 3 + 3 = 13.
        val youTilesTotal =
            youTiles.size + openChows.size * 3 + openPungs.size * 3 + openKongs.size * 4
        // Three dealt hands of 13 plus both river tiles and the claimed tile.
        val totalDrawn = youTilesTotal + 42

        // Open-meld tiles and then YOU's concealed tiles are taken from the stock before either
        // random river draw or any dealt hand.
        for (spec in openChows) {
            val chowIndex = spec.chowIndex
            // Seven chows per suit, nine tiles per suit.
            val lowest = (chowIndex / 7) * 9 + (chowIndex % 7)
            stock.take(lowest)
            stock.take(lowest + 1)
            stock.take(lowest + 2)
        }
        for (spec in openPungs) {
            val tile = spec.tile
            repeat(3) { stock.take(tile) }
        }
        for (spec in openKongs) {
            val tile = spec.tile
            repeat(4) { stock.take(tile) }
        }

        // Per-tile counts over 34 tile kinds; a repeated entry raises the count, e.g. 17, 17 gives
        // you[17] = 2.
        val you = IntArray(34)
        for (tile in youTiles) {
            stock.take(tile)
            you[tile] += 1
        }

        // YOU's river tile comes from takeRandom with YOU's counts passed in, RIGHT's from
        // takeRandom with a count array holding only claimTile.
        val youRiver = stock.takeRandom(you)
        val claimOnly = IntArray(34)
        claimOnly[claimTile] = 1
        val rightRiver = stock.takeRandom(claimOnly)

        // The claimed tile is taken only after both river tiles and before the three opposing
        // hands are dealt.
        stock.take(claimTile)

        val right = stock.dealConcealed(13)
        val opposite = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)
        // completeWall receives totalDrawn, the number of tiles placed outside the wall.
        val wall = stock.completeWall(totalDrawn)

        // Per tile kind, pungsKongs holds 1 for a pung and 2 for a kong, and calledFrom holds the
        // supplying seat, or -1 where there is no open set.
        val pungsKongs = IntArray(34)
        val calledFrom = IntArray(34) { -1 }
        for (spec in openPungs) {
            val tile = spec.tile
            val from = spec.calledFrom
            pungsKongs[tile] = 1
            calledFrom[tile] = from
        }
        for (spec in openKongs) {
            val tile = spec.tile
            val from = spec.calledFrom
            pungsKongs[tile] = 2
            calledFrom[tile] = from
        }

        // Open chows are counted by chowIndex in 21 slots (7 per suit across 3 suits), while the
        // four meld slots list chows first, then pungs, then kongs.
        val chowsArray = IntArray(7 * 3)
        val meldKind = IntArray(4)
        val meldValue = IntArray(4)
        val meldClaimTile = IntArray(4)
        val meldFrom = IntArray(4)
        for ((slot, c) in openChows.withIndex()) {
            // += lets two specs with the same chowIndex count 2 in one slot.
            chowsArray[c.chowIndex] += 1
            // meldKind 0 marks a chow, and meldValue holds its chowIndex rather than a tile.
            meldKind[slot] = 0
            meldValue[slot] = c.chowIndex
            meldClaimTile[slot] = c.claimedTile
            meldFrom[slot] = c.calledFrom
        }
        for ((slot, m) in openPungs.withIndex()) {
            val index = openChows.size + slot
            // Pungs and kongs share meldKind 1, and meldValue is the tile; the kong/pung
            // difference is carried only by pungsKongs.
            meldKind[index] = 1
            meldValue[index] = m.tile
        }
        for ((slot, m) in openKongs.withIndex()) {
            val index = openChows.size + openPungs.size + slot
            meldKind[index] = 1
            meldValue[index] = m.tile
        }

        // E.g. one chow and two pungs give meldCount 3, the same count used to offset the pung and
        // kong slots above.
        val meldCount = openChows.size + openPungs.size + openKongs.size

        // Seat order in this array matches YOU, RIGHT, OPPOSITE, LEFT; the other seats get
        // concealed tiles only.
        val players = arrayOf(
            PlayerLayout(
                concealed = you,
                openChows = chowsArray,
                pungsKongs = pungsKongs,
                pungKongCalledFrom = calledFrom,
                meldCount = meldCount,
                meldKind = meldKind,
                meldValue = meldValue,
                meldClaimTile = meldClaimTile,
                meldFrom = meldFrom,
            ),
            PlayerLayout(concealed = right),
            PlayerLayout(concealed = opposite),
            PlayerLayout(concealed = left),
        )

        // Rivers by seat: one tile each for YOU and RIGHT, none for OPPOSITE and LEFT.
        val discards = arrayOf(
            listOf(youRiver),
            listOf(rightRiver),
            emptyList(),
            emptyList(),
        )

        // Only LEFT is flagged as having a pending reaction, every stored reaction starts as Pass,
        // and currentPlayer 0 gives YOU the decision.
        val hasPending = BooleanArray(4).apply { set(LEFT, true) }
        val pending = Array(4) { Choice.pass() }
        // The live wall is BASE_WALL_SIZE minus however many tiles the stock records as drawn.
        val liveWallSize = BASE_WALL_SIZE - stock.drawn.size

        // ReactToDiscard with lastDiscarded = claimTile is what makes the enumerated choices a
        // Hu-or-Pass offer for YOU; no tile has been drawn, so both draw fields are -1.
        val layout = GameStateLayout(
            wall = wall,
            liveWallSize = liveWallSize,
            players = players,
            unknownTileCountsByPlayer = ScenarioStateKit.unseenCounts(players, discards, claimTile),
            discards = discards,
            lastDiscarder = discarder,
            lastDiscarded = claimTile,
            lastDrawnTile = -1,
            lastDrawnPlayer = -1,
            eastSeat = eastSeat,
            currentPlayer = 0,
            decisionType = DecisionType.ReactToDiscard,
            allowChickenHands = allowChickenHands,
            pendingReactions = pending,
            hasPendingReaction = hasPending,
        )
        return GameState.fromLayout(layout)
    }

    private const val BASE_WALL_SIZE = 122

    /**
     * chowIndex picks the lowest tile through the suit formula, claimedTile is copied into
     * meldClaimTile, and calledFrom defaults to LEFT, the seat a chow is called from in every
     * builder shown.
     */
    private data class OpenChowSpec(
        val chowIndex: Int,
        val claimedTile: Int,
        val calledFrom: Int = LEFT,
    )

    /**
     * Shared by pungs and kongs; the list a spec is passed in decides whether pungsKongs stores 1
     * or 2 for its tile.
     */
    private data class OpenMeldSpec(
        val tile: Int,
        val calledFrom: Int,
    )
}
