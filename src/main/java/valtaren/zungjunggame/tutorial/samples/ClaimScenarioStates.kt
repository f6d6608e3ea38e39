/*
 * Builds hand-made GameState fixtures in which seat 0 (You) must react to another seat's discard,
 * each shaped so that a chosen set of claim options is offered: Chow, Pung, Hu, or only Pass.
 * Every builder draws its tiles through one TileStock, so that hands, rivers, the pending discard
 * and the wall stay consistent copy for copy. It then packs them into a GameStateLayout with
 * DecisionType.ReactToDiscard and turns that into a GameState. The public functions ask the state
 * for enumerateChoices and check the offered kinds; the random builders are retried up to 32 times
 * and throw if no attempt matches. chowFromOppositeState takes an existing Left-discard offer as
 * input and reuses its layout rather than drawing new tiles.
 */
package valtaren.zungjunggame.tutorial.samples

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.GameStateLayout
import valtaren.zungjunggame.engine.PlayerLayout
import valtaren.zungjunggame.platform.newRandom
import kotlin.random.Random

/**
 * The code treats tile indices 0..26 as three numbered suits of nine, with rank tile % 9, and
 * 27..33 as honors; the 136-slot wall implies four copies of each of the 34 tiles.
 */
object ClaimScenarioStates {

    /**
     * These are seat indices into players, discards, pendingReactions and hasPendingReaction;
     * every layout lists the seats in this order and makes You the current player.
     */
    private const val YOU = 0
    private const val RIGHT = 1
    private const val OPPOSITE = 2
    private const val LEFT = 3

    /** Left discards a tile You can chow while Right already holds a pending Pung on it. */
    fun priorityOfferState(rng: Random = Random(42)): GameState {
        // Tile 20 has rank 2, so You's 18 and 19 (ranks 0 and 1 of the same suit) complete the
        // sequence 18-19-20.
        val claimTile = 20
        val stock = TileStock(rng)
        // Reserves the copy Left discards before anything else is drawn, so no hand or river can
        // receive it.
        stock.take(claimTile)

        val you = IntArray(34)
        stock.take(18)
        you[18] = 1
        stock.take(19)
        you[19] = 1
        // Excluding 21 as well as the claim tile and You's held pair blocks both 19-20-21 and
        // 20-21-22, leaving 18-19-20 as You's only chow; 11 of the remaining 30 tiles fill the
        // hand to 13.
        val candidates = (0 until 34)
            .filter { it != claimTile && it != 21 &&
                it != 18 && it != 19 }
            .shuffled(rng)
        for (tile in candidates.take(11)) {
            stock.take(tile)
            you[tile] = 1
        }

        val right = IntArray(34)
        // Right's pair matches the Pung stored for Right in pending; with the reserved copy, three
        // of the claim tile's four copies are now placed.
        repeat(2) { stock.take(claimTile) }
        right[claimTile] = 2
        // Right's singles use only tiles with copies left and skip the claim tile, so Right keeps
        // exactly the pair of it.
        val rightCandidates = (0 until 34)
            .filter { it != claimTile && stock.remaining(it) > 0 }
            .shuffled(rng)
        for (tile in rightCandidates.take(11)) {
            stock.take(tile)
            right[tile] = 1
        }

        // Each river tile is the lowest honor with a copy left, so two or all three rivers can
        // show the same honor. You and Right hold at most one copy of any honor, so at least two
        // copies of each honor remain and first always finds one. The value named opposite is
        // Opposite's river tile, not a hand.
        val youRiver = stock.take((27 until 34).first { stock.remaining(it) > 0 })
        val rightRiver = stock.take((27 until 34).first { stock.remaining(it) > 0 })
        val opposite = stock.take((27 until 34).first { stock.remaining(it) > 0 })
        val opp = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)
        // 56 equals the tiles taken so far: the claim tile, You's 13, Right's 13, three river
        // tiles, and 13 each for Opposite and Left.
        val wall = stock.completeWall(56)
        val players = arrayOf(
            PlayerLayout(you),
            PlayerLayout(right),
            PlayerLayout(opp),
            PlayerLayout(left),
        )
        // Left's river stays empty; the claim tile Left just discarded goes in as lastDiscarded
        // and into unseenCounts instead of a river.
        val discards = arrayOf(listOf(youRiver), listOf(rightRiver), listOf(opposite), emptyList<Int>())
        // Right and Opposite are flagged; Right's pending entry is the Pung on the claim tile and
        // Opposite's is a pass, so You's offer sits beside a competing Pung.
        val awaiting = BooleanArray(4).also { arr -> arr[RIGHT] = true; arr[OPPOSITE] = true }
        val pending = Array(4) { Choice.pass() }.also { arr -> arr[RIGHT] = Choice.pung(claimTile) }
        // liveWallSize is 122 minus the tiles taken, here 122 - 56 = 66.
        val layout = GameStateLayout(
            players = players,
            wall = wall,
            liveWallSize = 122 - stock.drawn.size,
            discards = discards,
            unknownTileCountsByPlayer = ScenarioStateKit.unseenCounts(players, discards, claimTile),
            lastDiscarder = LEFT,
            lastDiscarded = claimTile,
            lastDrawnTile = -1,
            lastDrawnPlayer = -1,
            eastSeat = 0,
            decisionType = DecisionType.ReactToDiscard,
            pendingReactions = pending,
            hasPendingReaction = awaiting,
            currentPlayer = YOU,
        )
        val state = GameState.fromLayout(layout)
        // Only requires Chow to be among the kinds; others may appear too. The default Random(42)
        // repeats the same sequence on each call.
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(ChoiceKind.Chow in kinds) { "expected Chow choice for You, got $kinds" }
        return state
    }

    /** You hold a singleton wait on the tile Opposite discarded; the offer is Hu or Pass. */
    fun huPairWaitOfferState(rng: Random = newRandom()): GameState {
        // There is no retry loop: You's hand is fixed and only rivers and the other hands vary, so
        // any failed check throws at once.
        val state = buildHuPairWaitOfferState(rng)
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Hu, ChoiceKind.Pass)) {
            "could not build a Hu/Pass pair-wait offer, got $kinds"
        }
        // The score is computed again in the message only when the check fails.
        check(state.discardReactionHuScoreOrNegative() > 0) {
            "pair-wait Hu score ${state.discardReactionHuScoreOrNegative()}"
        }
        check(state.players[YOU].concealed[state.lastDiscarded] == 1) {
            "expected a singleton wait on ${state.lastDiscarded}"
        }
        return state
    }

    /** You hold a pair of the tile Opposite discarded; the offer is Pung or Pass. */
    fun pungOfferState(rng: Random = newRandom()): GameState =
        claimDiscardOfferState(2, setOf(ChoiceKind.Pung, ChoiceKind.Pass),
            "could not build a Pung/Pass offer (exactly one pair, Opposite discarded it)", rng)

    /** You hold one copy of Opposite's discard, which differs from avoidClaimTile; only Pass is offered. */
    fun singletonNoPungState(avoidClaimTile: Int, rng: Random = newRandom()): GameState {
        // Builds with one held copy directly, because claimDiscardOfferState's require rejects
        // heldCopies 1. Each attempt draws a new claim tile, and return@repeat skips to the next
        // attempt when that tile equals avoidClaimTile, so the contrast never reuses it.
        repeat(32) {
            val state = buildClaimDiscardOfferState(1, rng)
            if (state.lastDiscarded == avoidClaimTile) return@repeat
            val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
            // A Pass-only offer with exactly one copy in hand shows that a single copy gives no
            // claim; the check then confirms the count.
            if (kinds == setOf(ChoiceKind.Pass)) {
                check(state.players[YOU].concealed[state.lastDiscarded] == 1) {
                    "expected one copy of ${state.lastDiscarded}"
                }
                return state
            }
        }
        // This is reached after 32 attempts that either hit avoidClaimTile or offered more than
        // Pass; it throws IllegalStateException.
        error("could not build a singleton contrast (one copy, Pass-only)")
    }

    /** Left discarded a tile You can chow in exactly one way; the offer is Chow or Pass. */
    fun chowOfferState(rng: Random = newRandom()): GameState =
        chowDiscardOfferState(LEFT, OPPOSITE, setOf(ChoiceKind.Chow, ChoiceKind.Pass), true,
            "could not build a Chow/Pass offer (exactly one sequence, Left discarded it)", rng)

    /** The same offer, but with Opposite as the discarder, so only Pass remains. */
    fun chowFromOppositeState(offer: GameState): GameState {
        // Expects an offer built from Left's discard, such as chowOfferState's result.
        check(offer.lastDiscarder == LEFT) { "expected Left's discard, got ${offer.lastDiscarder}" }
        // Hands, rivers, wall and claim tile are copied unchanged; only the discarder becomes
        // Opposite, so any change in the offered kinds comes from the discarding seat alone.
        val src = GameStateLayout.from(offer)
        // Left is the one flagged seat, and every pending entry is reset to a pass, replacing the
        // offer's reaction state.
        val awaiting = BooleanArray(4).also { it[LEFT] = true }
        val state = GameState.fromLayout(GameStateLayout(
            wall = src.wall,
            liveWallSize = src.liveWallSize,
            players = src.players,
            unknownTileCountsByPlayer = src.unknownTileCountsByPlayer,
            handRevisions = src.handRevisions,
            discards = src.discards,
            lastDiscarder = OPPOSITE,
            lastDiscarded = src.lastDiscarded,
            lastDrawnTile = src.lastDrawnTile,
            lastDrawnPlayer = src.lastDrawnPlayer,
            eastSeat = src.eastSeat,
            currentPlayer = YOU,
            decisionType = DecisionType.ReactToDiscard,
            handScore = src.handScore,
            allowChickenHands = src.allowChickenHands,
            pendingReactions = Array(4) { Choice.pass() },
            hasPendingReaction = awaiting,
            declinedConcealedKong = src.declinedConcealedKong,
        ))
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        // The identical hand and tile must now get no Chow, only Pass.
        check(kinds == setOf(ChoiceKind.Pass)) {
            "Opposite discard of a chow tile should be Pass-only, got $kinds"
        }
        return state
    }

    /** Opposite's river holds a tile You have a pair of, but the pending discard is another tile — Pass only. */
    fun staleRiverNoClaimState(rng: Random = newRandom()): GameState {
        val state = buildStaleRiverOfferState(rng)
        // single() throws unless Opposite's river holds exactly one tile, which
        // buildStaleRiverOfferState always supplies.
        val stale = state.discards[OPPOSITE].single()
        val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
        check(kinds == setOf(ChoiceKind.Pass)) { "stale-river contrast should be Pass-only, got $kinds" }
        check(state.players[YOU].concealed[stale] == 2) { "expected a pair of $stale in hand" }
        check(state.lastDiscarded != stale) { "pending discard should not be the stale river tile" }
        check(state.lastDiscarder == OPPOSITE) { "expected Opposite's discard, got ${state.lastDiscarder}" }
        return state
    }

    private fun claimDiscardOfferState(heldCopies: Int, expectedKinds: Set<ChoiceKind>, failMsg: String,
                                       rng: Random): GameState {
        // Only pungOfferState calls this, with 2; one held copy is handled by
        // singletonNoPungState's own loop.
        require(heldCopies in 2..3) { "heldCopies $heldCopies, expected 2 (pung) or 3 (kong)" }
        // Each attempt is a fresh random build; the kind set must equal expectedKinds exactly, so
        // any extra kind rejects the attempt.
        repeat(32) {
            val state = buildClaimDiscardOfferState(heldCopies, rng)
            val kinds = state.enumerateChoices().asList().map { it.kind }.toSet()
            if (kinds == expectedKinds) return state
        }
        error(failMsg)
    }

    /** Opposite discards the tile that completes the pair You wait on. */
    private fun buildHuPairWaitOfferState(rng: Random): GameState {
        val stock = TileStock(rng)
        // Index 33 is an honor and cannot join a sequence, so the discard can only fit You's hand
        // as the pair.
        val claimTile = 33
        // Four sequences plus a single claimTile: You wait on claimTile to form the pair.
        val youTiles = intArrayOf(0, 1, 2, 12, 13, 14, 19, 20, 21, 24, 25, 26, claimTile)
        val you = IntArray(34)
        for (t in youTiles) { stock.take(t); you[t]++ }
        check(you.sum() == 13) { "pair-wait hand ${you.sum()}, expected 13" }

        // You's river avoids every tile You hold, 33 included, and Right's avoids 33, so neither
        // river shows the claim tile.
        val youRiver = stock.takeRandom(you)
        val rightRiver = stock.takeRandom(IntArray(34).also { it[claimTile] = 1 })
        // This copy is Opposite's discard; with You's single, two of the four copies are placed.
        stock.take(claimTile)

        val right = stock.dealConcealed(13)
        val opposite = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)
        // 55 = You's 13, two river tiles, the discard, and 39 for the other three hands.
        val wall = stock.completeWall(55)

        val players = arrayOf(
            PlayerLayout(you),
            PlayerLayout(right),
            PlayerLayout(opposite),
            PlayerLayout(left),
        )
        val discards = arrayOf(listOf(youRiver), listOf(rightRiver), emptyList(), emptyList())
        // Left is flagged and every pending entry is a pass, so no competing claim is recorded.
        val awaiting = BooleanArray(4).also { it[LEFT] = true }
        val pending = Array(4) { Choice.pass() }
        val layout = GameStateLayout(
            players = players,
            wall = wall,
            liveWallSize = 122 - stock.drawn.size,
            discards = discards,
            unknownTileCountsByPlayer = ScenarioStateKit.unseenCounts(players, discards, claimTile),
            lastDiscarder = OPPOSITE,
            lastDiscarded = claimTile,
            lastDrawnTile = -1,
            lastDrawnPlayer = -1,
            eastSeat = 0,
            decisionType = DecisionType.ReactToDiscard,
            pendingReactions = pending,
            hasPendingReaction = awaiting,
            currentPlayer = YOU,
        )
        return GameState.fromLayout(layout)
    }

    /** Opposite discarded staleTile earlier and now discards a fresh honor; You hold a pair of staleTile. */
    private fun buildStaleRiverOfferState(rng: Random): GameState {
        val stock = TileStock(rng)
        // staleTile may be any of the 34 tiles, honors included.
        val staleTile = rng.nextInt(34)

        val you = IntArray(34)
        repeat(2) { stock.take(staleTile) }
        you[staleTile] = 2
        // Eleven singletons besides the pair.
        val singles = (0 until 34).filter { it != staleTile }.shuffled(rng)
        for (s in singles.take(11)) { stock.take(s); you[s] = 1 }
        // A third copy of staleTile is taken for Opposite's river.
        stock.take(staleTile)

        // The pending discard must be an honor You don't hold, differ from staleTile and have a
        // copy left. With no copy in hand and honors unable to form sequences, it leaves You
        // nothing to claim.
        val honorOptions = ArrayList<Int>(7)
        for (t in 27..33) {
            if (you[t] == 0 && t != staleTile && stock.remaining(t) > 0) honorOptions.add(t)
        }
        // This throws IllegalStateException when no honor qualifies, for example when You's eleven
        // singles cover every honor other than staleTile; staleRiverNoClaimState does not retry.
        if (honorOptions.isEmpty()) error("no free honor for pending discard")
        val freshTile = stock.take(honorOptions[rng.nextInt(honorOptions.size)])

        // The rivers avoid everything You hold (staleTile included, with count 2) plus freshTile,
        // so Opposite's river shows the only visible staleTile and no river shows the pending
        // discard.
        val avoidRivers = you.copyOf()
        avoidRivers[freshTile] = 1
        val youRiver = stock.takeRandom(avoidRivers)
        val rightRiver = stock.takeRandom(avoidRivers)
        val leftRiver = stock.takeRandom(avoidRivers)

        val right = stock.dealConcealed(13)
        val opposite = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)
        // 57 = You's 13, the third staleTile, freshTile, three river tiles, and 39 for the other
        // hands.
        val wall = stock.completeWall(57)

        val players = arrayOf(
            PlayerLayout(you),
            PlayerLayout(right),
            PlayerLayout(opposite),
            PlayerLayout(left),
        )
        val discards = arrayOf(
            listOf(youRiver),
            listOf(rightRiver),
            listOf(staleTile),
            listOf(leftRiver),
        )
        val awaiting = BooleanArray(4).also { it[LEFT] = true }
        val pending = Array(4) { Choice.pass() }
        val layout = GameStateLayout(
            players = players,
            wall = wall,
            liveWallSize = 122 - stock.drawn.size,
            discards = discards,
            unknownTileCountsByPlayer = ScenarioStateKit.unseenCounts(players, discards, freshTile),
            lastDiscarder = OPPOSITE,
            lastDiscarded = freshTile,
            lastDrawnTile = -1,
            lastDrawnPlayer = -1,
            eastSeat = 0,
            decisionType = DecisionType.ReactToDiscard,
            pendingReactions = pending,
            hasPendingReaction = awaiting,
            currentPlayer = YOU,
        )
        return GameState.fromLayout(layout)
    }

    /** Opposite discards claimTile, of which You hold heldCopies copies. */
    private fun buildClaimDiscardOfferState(heldCopies: Int, rng: Random): GameState {
        val stock = TileStock(rng)
        // The claim tile ranges over all 34 indices, honors included.
        val claimTile = rng.nextInt(34)

        val you = IntArray(34)
        repeat(heldCopies) { stock.take(claimTile) }
        you[claimTile] = heldCopies

        // For example, heldCopies 2 gives 11 singles and heldCopies 1 gives 12, so the hand is
        // always 13 tiles.
        val singleCount = 13 - heldCopies
        // The singles skip claimTile, so You hold exactly heldCopies of it.
        val singles = (0 until 34).filter { it != claimTile }.shuffled(rng)
        for (s in singles.take(singleCount)) { stock.take(s); you[s] = 1 }

        // The mask is You's whole hand, claimTile included, so You's river never repeats a held
        // tile.
        val youRiver = stock.takeRandom(you)
        val rightRiver = stock.takeRandom(IntArray(34).also { it[claimTile] = 1 })
        stock.take(claimTile)

        val right = stock.dealConcealed(13)
        val opposite = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)

        // 55 = You's 13, two river tiles, the discard, and three 13-tile hands; the check guards
        // this count before the wall is laid out.
        val needLive = 55
        val wall = IntArray(136)
        check(stock.drawn.size == needLive) { "drawn ${stock.drawn.size}, expected $needLive" }
        var w = 0
        // The wall begins with the taken tiles in their drawn order, followed by every copy still
        // in stock.
        for (tile in stock.drawn) wall[w++] = tile
        val rest = ArrayList<Int>(136 - stock.drawn.size)
        // The leftovers fill the remaining slots exactly, which check(w == 136) asserts.
        for (t in 0 until 34) repeat(stock.remaining(t)) { rest.add(t) }
        rest.shuffle(rng)
        // The next wall tile after the drawn ones is one You don't hold.
        val uniqueIdx = rest.indexOfFirst { you[it] == 0 }
        if (uniqueIdx > 0) {
            val swap = rest[0]; rest[0] = rest[uniqueIdx]; rest[uniqueIdx] = swap
        }
        for (tile in rest) wall[w++] = tile
        check(w == 136)

        val players = arrayOf(
            PlayerLayout(you),
            PlayerLayout(right),
            PlayerLayout(opposite),
            PlayerLayout(left),
        )
        val discards = arrayOf(listOf(youRiver), listOf(rightRiver), emptyList(), emptyList())
        val awaiting = BooleanArray(4).also { it[LEFT] = true }
        val pending = Array(4) { Choice.pass() }
        // Here liveWallSize is 122 - 55 = 67.
        val layout = GameStateLayout(
            players = players,
            wall = wall,
            liveWallSize = 122 - stock.drawn.size,
            discards = discards,
            unknownTileCountsByPlayer = ScenarioStateKit.unseenCounts(players, discards, claimTile),
            lastDiscarder = OPPOSITE,
            lastDiscarded = claimTile,
            lastDrawnTile = -1,
            lastDrawnPlayer = -1,
            eastSeat = 0,
            decisionType = DecisionType.ReactToDiscard,
            pendingReactions = pending,
            hasPendingReaction = awaiting,
            currentPlayer = YOU,
        )
        return GameState.fromLayout(layout)
    }

    /** Retries chow offers until the offered kinds match expectedKinds (and, if required, exactly one Chow). */
    private fun chowDiscardOfferState(lastDiscarder: Int, alreadyPassed: Int,
                                      expectedKinds: Set<ChoiceKind>, requireSingleChow: Boolean,
                                      failMsg: String, rng: Random): GameState {
        repeat(32) {
            val state = buildChowDiscardOfferState(lastDiscarder, alreadyPassed, rng)
            val choices = state.enumerateChoices().asList()
            val kinds = choices.map { it.kind }.toSet()
            // With requireSingleChow set, a hand offering two Chow choices is rejected even when
            // the kind set matches.
            val chowOk = !requireSingleChow || choices.count { it.kind == ChoiceKind.Chow } == 1
            if (kinds == expectedKinds && chowOk) return state
        }
        error(failMsg)
    }

    private fun buildChowDiscardOfferState(lastDiscarder: Int, alreadyPassed: Int, rng: Random): GameState {
        // The discarder and the flagged seat must both be seats other than You and must differ;
        // chowOfferState passes Left and Opposite.
        require(lastDiscarder in 1..3) { "lastDiscarder $lastDiscarder" }
        require(alreadyPassed in 1..3 && alreadyPassed != lastDiscarder) { "alreadyPassed $alreadyPassed" }
        val stock = TileStock(rng)

        val claimTile = rng.nextInt(27) // numbered suits only
        // The two held tiles form a sequence with claimTile within its suit.
        val held = pickChowHeldTiles(claimTile, rng)

        val you = IntArray(34)
        for (t in held) { stock.take(t); you[t] = 1 }

        // Eleven singletons that don't form another chow with claimTile.
        val skip = BooleanArray(34)
        skip[claimTile] = true
        // Partners You don't hold are skipped. For example, claimTile 4 with held 2 and 3 has
        // partners 3, 2, 5 and 6, so 5 and 6 are skipped and only 2-3-4 can form. claimTile itself
        // is skipped, so You never hold a copy to pung.
        for (partner in chowPartners(claimTile)) if (you[partner] == 0) skip[partner] = true
        val singles = (0 until 34).filter { !skip[it] && you[it] == 0 }.shuffled(rng)
        for (s in singles.take(11)) { stock.take(s); you[s] = 1 }

        // River tiles avoid the tiles You hold and, for Right, the claim tile.
        val youRiver = stock.takeRandom(you)
        val rightRiver = stock.takeRandom(IntArray(34).also { it[claimTile] = 1 })
        // This copy is the discard being reacted to.
        stock.take(claimTile)

        val right = stock.dealConcealed(13)
        val opposite = stock.dealConcealed(13)
        val left = stock.dealConcealed(13)
        // 55 counts the same tiles as in buildClaimDiscardOfferState.
        val wall = stock.completeWall(55)

        val players = arrayOf(
            PlayerLayout(you),
            PlayerLayout(right),
            PlayerLayout(opposite),
            PlayerLayout(left),
        )
        val discards = arrayOf(listOf(youRiver), listOf(rightRiver), emptyList(), emptyList())
        // Only the alreadyPassed seat is flagged, and every pending entry is a pass.
        val awaiting = BooleanArray(4).also { it[alreadyPassed] = true }
        val pending = Array(4) { Choice.pass() }
        val layout = GameStateLayout(
            players = players,
            wall = wall,
            liveWallSize = 122 - stock.drawn.size,
            discards = discards,
            unknownTileCountsByPlayer = ScenarioStateKit.unseenCounts(players, discards, claimTile),
            lastDiscarder = lastDiscarder,
            lastDiscarded = claimTile,
            lastDrawnTile = -1,
            lastDrawnPlayer = -1,
            eastSeat = 0,
            decisionType = DecisionType.ReactToDiscard,
            pendingReactions = pending,
            hasPendingReaction = awaiting,
            currentPlayer = YOU,
        )
        return GameState.fromLayout(layout)
    }

    private fun pickChowHeldTiles(claimTile: Int, rng: Random): IntArray {
        // Each rank admits the held pairs that stay inside claimTile's suit. For example,
        // claimTile 9 (rank 0) allows only 10-11, while 13 (rank 4) allows 11-12, 12-14 and 14-15.
        // Every rank 0..8 meets rank >= 2 or rank <= 6, so options is never empty for tiles 0..26.
        val rank = claimTile % 9
        val options = ArrayList<IntArray>(3)
        if (rank >= 2) options.add(intArrayOf(claimTile - 2, claimTile - 1))
        if (rank in 1..7) options.add(intArrayOf(claimTile - 1, claimTile + 1))
        if (rank <= 6) options.add(intArrayOf(claimTile + 1, claimTile + 2))
        check(options.isNotEmpty()) { "no chow shape for $claimTile" }
        return options[rng.nextInt(options.size)]
    }

    private fun chowPartners(claimTile: Int): List<Int> {
        // The result is the tiles within two steps of claimTile in its suit. For example,
        // claimTile 1 gives 0, 2 and 3, and claimTile 8 gives 7 and 6.
        val rank = claimTile % 9
        val out = ArrayList<Int>(4)
        if (rank >= 1) out.add(claimTile - 1)
        if (rank >= 2) out.add(claimTile - 2)
        if (rank <= 7) out.add(claimTile + 1)
        if (rank <= 6) out.add(claimTile + 2)
        return out
    }
}
