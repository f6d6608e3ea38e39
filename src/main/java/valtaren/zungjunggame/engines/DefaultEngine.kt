/*
 * Ranks the legal choices of a tile-game turn and returns the indices of every choice tied for
 * best. Any Hu choice short-circuits the rest. Otherwise, reacting to a discard goes through
 * rankReact, and acting on one's own hand goes through rankActOnHand (full GameState) or
 * rankActOnHandObservation (a SeatObservation). Each path first scores every candidate by hand
 * deficiency alone, then runs the costlier acceptance, shape-value and locked-pattern scoring only
 * on candidates at the minimum deficiency. The instance owns scratch hands, count arrays, a
 * deficiency cache and a GameState copy that the helpers overwrite, so one instance must not rank
 * two positions at the same time.
 */
package valtaren.zungjunggame.engines

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.engine.Deficiency
import valtaren.zungjunggame.engine.DeficiencyFast
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.PlayerState
import kotlin.math.max

/**
 * Configurable reference engine. It ranks moves lexicographically on hand
 * deficiency first, then on a weighted utility of tile acceptance, locked
 * pattern points and a value layer that favors:
 *
 *  1. our own seat wind;
 *  2. dragons; and
 *  3. a single committed suit plus honors, instead of a mixed-suit hand.
 *
 * With no config it uses DefaultEngineConfig.defaults() and is named
 * "default"; any other config lists its knobs in the engine name.
 *
 * Calls on a discard are only taken when they do not make the hand worse than
 * passing: while the hand is still closed and the wall is not late, a call
 * must lower deficiency by at least minDefGainToOpen (or, when enabled, tie it
 * while locking a value honor set); once the hand is open or the wall is late,
 * any call that does not raise deficiency is allowed.
 */
class DefaultEngine(
    private val config: DefaultEngineConfig = DefaultEngineConfig.defaults(),
) : PlayingEngine {

    /**
     * Computed once from the config, so the name is fixed for the life of the instance.
     */
    private val engineName: String = rebuildName(config)

    // Per-instance scratch. The deficiency cache is cleared at the start of
    // every rank call.
    private val rankCache = HashMap<Long, Int>(256)
    /**
     * Overwritten by every trial (call projection, discard trial, kong trial), so its contents
     * mean something only until the next helper call.
     */
    private val trialHand = PlayerState()
    /**
     * Per-suit totals written by accumulateTilePresence, indexed tile / 9 for tiles 0..26.
     */
    private val suitCounts = IntArray(3)
    /**
     * Honor totals indexed tile - 27, so slots 0..3 hold tiles 27..30 and slots 4..6 hold tiles
     * 31..33.
     */
    private val honorCounts = IntArray(7)
    /**
     * Receives extrasAfterDiscard's three results: shape value, pattern floor and locked
     * value-honor points, in that order.
     */
    private val extrasOut = IntArray(3)
    // One reusable game copy for apply/undo trials of kong choices.
    private val kongWork = GameState()

    override fun name(): String = engineName

    /**
     * An empty choice list throws IllegalStateException here, while the observation overload
     * answers index 0 instead.
     */
    override fun rank(state: GameState, choices: ChoiceList): IntArray {
        check(!choices.isEmpty())
        // If any Hu is offered, only Hu choices are ranked (by huScore) and every other choice is
        // ignored.
        for (c in choices) if (c.kind == ChoiceKind.Hu) return allBestHuIndices(choices)
        // Emptied here so the cache only ever holds results computed for the position being
        // ranked.
        rankCache.clear()
        return if (state.decisionType == DecisionType.ReactToDiscard) {
            rankReact(
                hand = state.players[state.currentPlayer],
                remaining = state.unknownTileCountsByPlayer[state.currentPlayer],
                discarded = state.lastDiscarded,
                seatWind = state.seatWindTile(state.currentPlayer),
                liveWallSize = state.liveWallSize,
                choices = choices,
                cache = rankCache,
                cfg = config,
                trialHand = trialHand, suitCounts = suitCounts, honorCounts = honorCounts,
            )
        } else {
            // Own-hand decisions take the full GameState so kong choices can be tried with
            // applyChoiceWithUndo on a copy.
            rankActOnHand(
                state = state,
                actor = state.currentPlayer,
                choices = choices,
                cache = rankCache, cfg = config, trialHand = trialHand,
                suitCounts = suitCounts, honorCounts = honorCounts, extrasOut = extrasOut,
                kongWork = kongWork,
            )
        }
    }

    /**
     * Same ranking from one seat's view: the hand, unknown-tile counts, last discard, seat wind
     * and wall size come from obs rather than from a shared game state.
     */
    fun rank(obs: SeatObservation, decisionType: DecisionType, choices: ChoiceList): IntArray {
        // An empty list yields index 0 rather than throwing.
        if (choices.isEmpty()) return intArrayOf(0)
        for (c in choices) if (c.kind == ChoiceKind.Hu) return allBestHuIndices(choices)
        rankCache.clear()
        return if (decisionType == DecisionType.ReactToDiscard) {
            rankReact(
                hand = obs.player,
                remaining = obs.remainingTiles,
                discarded = obs.lastDiscarded,
                seatWind = obs.seatWind,
                liveWallSize = obs.liveWallSize,
                choices = choices,
                cache = rankCache, cfg = config,
                trialHand = trialHand, suitCounts = suitCounts, honorCounts = honorCounts,
            )
        } else {
            // Without a GameState, kong choices on this path are judged by a local projection onto
            // the hand rather than by applying them to a game copy.
            rankActOnHandObservation(
                obs = obs,
                choices = choices,
                cache = rankCache, cfg = config, trialHand = trialHand,
                suitCounts = suitCounts, honorCounts = honorCounts, extrasOut = extrasOut,
            )
        }
    }

    /**
     * A new instance with the same config but its own scratch buffers and cache, so clones can
     * rank independently of each other.
     */
    override fun clone(): PlayingEngine = DefaultEngine(config)

    // ---- internals ----------------------------------------------------

    private data class ScoredIndex(
        var index: Int = 0,
        var deficiency: Int = 0,
        var acceptance: Int = 0,
        var value: Int = 0,
        var patternValue: Int = 0,
        var lockedPoints: Int = 0,
    )

    /**
     * Helpers keep no state of their own; every mutable buffer they touch is passed in by the
     * caller.
     */
    companion object {
        private fun rebuildName(cfg: DefaultEngineConfig): String {
            val base = DefaultEngineConfig.defaults()
            // All eight knobs are compared against defaults. Example: a config equal to defaults
            // except lateWallLiveTiles yields "default:" followed by seven colon-separated values.
            val atDefaults = cfg.minDefGainToOpen == base.minDefGainToOpen &&
                cfg.lateWallLiveTiles == base.lateWallLiveTiles &&
                cfg.suitWeight == base.suitWeight &&
                cfg.offsuitPenalty == base.offsuitPenalty &&
                cfg.honorWeight == base.honorWeight &&
                cfg.acceptanceWeight == base.acceptanceWeight &&
                cfg.patternWeight == base.patternWeight &&
                cfg.allowValueHonorOpenOnTie == base.allowValueHonorOpenOnTie
            return if (atDefaults) "default" else "default:" +
                "${cfg.minDefGainToOpen}:${cfg.lateWallLiveTiles}:" +
                "${cfg.suitWeight}:${cfg.offsuitPenalty}:${cfg.honorWeight}:" +
                "${cfg.acceptanceWeight}:${cfg.patternWeight}"
        }

        // ---- value layer (field) -------------------------------------

        // +10 per pung/kong of our seat wind or of a dragon.
        internal fun lockedValueHonorPoints(ps: PlayerState, seatWind: Int): Int {
            // Counts melds, not tiles. The seat-wind entry and each of tiles 31..33 add one when
            // their pungsKongs entry is nonzero. Example: a seat-wind pung plus a pung of tile 32
            // gives 2 * 10 = 20.
            var locked = 0
            if (ps.pungsKongs[seatWind] != 0) locked++
            for (t in 31..33) {
                if (ps.pungsKongs[t] != 0) locked++
            }
            return locked * 10
        }

        // +5 while the hand has no exposed meld.
        internal fun closedHandCredit(ps: PlayerState): Int =
            if (Deficiency.countExposedMelds(ps) == 0) 5 else 0

        // Points for repeated identical open chows (chow indexes are suit*7 + start).
        private fun identicalSequencesLocked(chowCounts: IntArray): Int {
            // chowCounts holds how many open chows of each kind exist. The largest count and the
            // number of disjoint pairs pick the tier, checked from highest. Example: two kinds
            // with count 2 each give 60 rather than 10; one kind with count 3 gives 120 even
            // though pairGroups is only 1.
            var maxIdentical = 0
            var pairGroups = 0
            for (count in chowCounts) {
                maxIdentical = max(maxIdentical, count)
                pairGroups += count / 2
            }
            return when {
                maxIdentical >= 4 -> 480
                maxIdentical == 3 -> 120
                pairGroups >= 2 -> 60
                maxIdentical == 2 -> 10
                else -> 0
            }
        }

        private fun hasThreeSimilarSequencesLocked(chowCounts: IntArray): Boolean {
            // Kinds k, k+7 and k+14 have the same start in suits 0, 1 and 2, so this asks for one
            // chow of a common start in every suit.
            for (kind in 0 until 7) {
                if (chowCounts[kind] > 0 && chowCounts[kind + 7] > 0 && chowCounts[kind + 14] > 0) return true
            }
            return false
        }

        private fun hasNineTileStraightLocked(chowCounts: IntArray): Boolean =
            (0 until 3).any { suit ->
                val b = suit * 7
                // Starts 0, 3 and 6 of one suit cover all nine ranks of that suit between them.
                chowCounts[b] > 0 && chowCounts[b + 3] > 0 && chowCounts[b + 6] > 0
            }

        private fun threeSimilarTripletsLocked(tripletPresent: IntArray): Int {
            // tripletPresent is indexed suit * 9 + rank, so rank, rank+9 and rank+18 are the same
            // rank in the three suits.
            for (rank in 0 until 9) {
                if (tripletPresent[rank] > 0 && tripletPresent[rank + 9] > 0 && tripletPresent[rank + 18] > 0) return 120
            }
            return 0
        }

        private fun consecutiveTripletsLocked(tripletPresent: IntArray): Int {
            // Runs are counted within one suit only, because run restarts at zero for each suit.
            // Example: triplets at ranks 2, 3 and 4 of one suit give maxRun 3 and 100 points,
            // while rank 8 of suit 0 and rank 0 of suit 1 never join.
            var maxRun = 0
            for (suit in 0 until 3) {
                var run = 0
                for (rank in 0 until 9) {
                    if (tripletPresent[suit * 9 + rank] > 0) {
                        run += 1
                        maxRun = max(maxRun, run)
                    } else {
                        run = 0
                    }
                }
            }
            return when {
                maxRun >= 4 -> 200
                maxRun == 3 -> 100
                else -> 0
            }
        }

        // Tiered on the total kong count, open and concealed together.
        private fun kongsSeriesLocked(kongCount: Int): Int = when {
            kongCount >= 4 -> 480
            kongCount == 3 -> 120
            kongCount == 2 -> 20
            kongCount == 1 -> 5
            else -> 0
        }

        // Concealed kongs only. A single one scores nothing here, though it still counts in
        // kongsSeriesLocked.
        private fun concealedTripletsSeriesLocked(concealedKongCount: Int): Int = when {
            concealedKongCount >= 4 -> 125
            concealedKongCount == 3 -> 30
            concealedKongCount == 2 -> 5
            else -> 0
        }

        // Strict pattern points using ONLY sets already locked into the
        // player's melds (pungs, kongs and open chows). Concealed tiles do NOT
        // contribute.
        internal fun strictLockedPatternPoints(ps: PlayerState, seatWind: Int): Int {
            // Bonuses are independent sums, so one meld can score several times: a dragon pung
            // adds 10 through lockedValueHonorPoints and also counts toward the 130 for three
            // dragon sets.
            var score = 0
            score += lockedValueHonorPoints(ps, seatWind)
            var dragonSets = 0
            for (t in 31..33) if (ps.pungsKongs[t] != 0) dragonSets++
            if (dragonSets >= 3) score += 130
            var windSets = 0
            // Every wind set counts here, the seat wind included, whatever seatWind is.
            for (t in 27..30) if (ps.pungsKongs[t] != 0) windSets++
            score += when {
                windSets >= 4 -> 400
                windSets >= 3 -> 120
                else -> 0
            }
            var kongCount = 0
            var concealedKongCount = 0
            // Marks each suited tile that has any pung or kong, so the triplet patterns treat
            // pungs and kongs alike.
            val suitedTripletPresent = IntArray(27)
            for (t in 0 until 34) {
                // Codes 2 and 3 count as kongs, and 3 also as concealed. These match the last
                // argument this file passes to recordMeldExposure for called and concealed kongs.
                // Any other nonzero code counts as a pung.
                when (ps.pungsKongs[t]) {
                    2, 3 -> {
                        kongCount++
                        if (ps.pungsKongs[t] == 3) concealedKongCount++
                        if (t < 27) suitedTripletPresent[t] = 1
                    }
                    0 -> Unit
                    else -> if (t < 27) suitedTripletPresent[t] = 1
                }
            }
            score += concealedTripletsSeriesLocked(concealedKongCount)
            score += kongsSeriesLocked(kongCount)
            score += identicalSequencesLocked(ps.openChows)
            if (hasThreeSimilarSequencesLocked(ps.openChows)) score += 35
            if (hasNineTileStraightLocked(ps.openChows)) score += 40
            score += threeSimilarTripletsLocked(suitedTripletPresent)
            score += consecutiveTripletsLocked(suitedTripletPresent)
            return score
        }

        // Locked pattern points plus the closed-hand credit.
        internal fun patternFloorPoints(ps: PlayerState, seatWind: Int): Int =
            strictLockedPatternPoints(ps, seatWind) + closedHandCredit(ps)

        // Total tile presence: in-hand tiles plus committed meld tiles
        // (a chow counts 3 tiles, a pung 3 and any kong 4). Writes the three
        // suit totals and seven honor counts into the scratch arrays.
        private fun accumulateTilePresence(ps: PlayerState, suitCounts: IntArray, honorCounts: IntArray) {
            // Counts are rebuilt from zero because the same scratch arrays are reused for every
            // trial hand. Example: concealed tiles 0, 1 and 2, one open chow in suit 1 and a kong
            // of tile 31 give suitCounts [3,3,0] and honorCounts[4] = 4.
            suitCounts[0] = 0; suitCounts[1] = 0; suitCounts[2] = 0
            honorCounts.fill(0)
            for (t in 0 until 34) {
                val n = ps.concealed[t]
                if (n <= 0) continue
                if (t < 27) suitCounts[t / 9] += n else honorCounts[t - 27] += n
            }
            for (kind in 0 until 21) {
                val n = ps.openChows[kind]
                if (n > 0) suitCounts[kind / 7] += n * 3
            }
            for (t in 0 until 34) {
                val meld = ps.pungsKongs[t]
                if (meld == 0) continue
                // Kong codes 2 and 3 add four tiles, and any other nonzero code adds three.
                val size = when (meld) { 2, 3 -> 4; else -> 3 }
                if (t < 27) suitCounts[t / 9] += size else honorCounts[t - 27] += size
            }
        }

        // The fewer copies of the tile remain unseen, the larger the penalty;
        // zero when no tile counts are known.
        private fun honorSingletonScarcityPenalty(remaining: IntArray?, tile: Int): Int {
            // Yields 0..3 because remaining is clamped to 0..3. With one copy unseen the penalty
            // is 2; with three or more unseen it is 0.
            if (remaining == null) return 0
            val left = remaining[tile].coerceIn(0, 3)
            return 3 - left
        }

        // The value layer: rewards concentration in one suit and pairs/sets of
        // value honors, penalizes off-suit tiles and isolated honors, measured
        // on total tile presence. Zero when the value bias is disabled.
        private fun shapeValue(
            ps: PlayerState,
            seatWind: Int,
            cfg: DefaultEngineConfig,
            remaining: IntArray? = null,
            suitCounts: IntArray = IntArray(3),
            honorCounts: IntArray = IntArray(7),
        ): Int {
            // Example with suitWeight 2 and offsuitPenalty 3: suit totals [9,3,2] give 2*9 -
            // 3*(3+2) = 3 before honors. When two suits tie for largest, only one is credited and
            // the other is penalized as off-suit.
            if (!cfg.valueBiasEnabled()) return 0
            accumulateTilePresence(ps, suitCounts, honorCounts)
            val maxSuit = max(suitCounts[0], max(suitCounts[1], suitCounts[2]))
            val otherSuited = suitCounts[0] + suitCounts[1] + suitCounts[2] - maxSuit
            var value = cfg.suitWeight * maxSuit - cfg.offsuitPenalty * otherSuited
            // With honorWeight 0 every honor term is skipped, the scarcity penalties included.
            if (cfg.honorWeight == 0) return value
            val hw = cfg.honorWeight
            // A dragon pair or more earns hw per tile, and a lone dragon costs hw plus its
            // scarcity penalty. Example with hw 4: three of tile 31 add 12, and a single tile 33
            // with one copy unseen subtracts 4 + 2 = 6.
            for (d in 0 until 3) {
                val n = honorCounts[4 + d]
                val tile = 31 + d
                if (n >= 2) value += hw * n
                else if (n == 1) value -= honorSingletonScarcityPenalty(remaining, tile) + hw
            }
            // The seat wind earns hw per tile from a pair up, and even a single one nets hw/2
            // minus scarcity. Other winds are capped at 2*hw for three or more, give hw for a
            // pair, and a lone one costs hw plus scarcity.
            for (w in 0 until 4) {
                val n = honorCounts[w]
                if (n <= 0) continue
                val tile = 27 + w
                value += if (tile == seatWind) {
                    if (n >= 2) hw * n else hw / 2 - honorSingletonScarcityPenalty(remaining, tile)
                } else {
                    if (n >= 3) hw * 2 else if (n == 2) hw else -hw - honorSingletonScarcityPenalty(remaining, tile)
                }
            }
            return value
        }

        // Example with acceptanceWeight 1 and patternWeight 2: acceptance 20, pattern 15 and value
        // 3 give 20 + 30 + 3 = 53. The value term is added unweighted because shapeValue already
        // applies its own weights.
        private fun utility(s: ScoredIndex, cfg: DefaultEngineConfig): Int =
            cfg.acceptanceWeight * s.acceptance + cfg.patternWeight * s.patternValue + s.value

        // Keeps every Hu with the maximal huScore, in ascending index order because choices are
        // scanned in order. Non-Hu choices are never returned.
        private fun allBestHuIndices(choices: ChoiceList): IntArray {
            val best = ArrayList<Int>()
            var bestScore = Int.MIN_VALUE
            for ((idx, c) in choices.withIndex()) {
                if (c.kind != ChoiceKind.Hu) continue
                val score = c.huScore()
                when {
                    score > bestScore -> {
                        bestScore = score
                        best.clear()
                        best.add(idx)
                    }
                    score == bestScore -> best.add(idx)
                }
            }
            // Both callers reach this only after seeing a Hu in the list, so at least one index is
            // collected.
            check(best.isNotEmpty())
            return best.toIntArray()
        }

        // Orders by deficiency ascending, then utility descending, and keeps every entry tied on
        // both. Returns choice indices from ScoredIndex.index, sorted, not positions in scored.
        // Example: entries for choice 5 (def 1, util 30), choice 2 (def 1, util 30) and choice 7
        // (def 0, util 5) return [7].
        private fun allBestScored(scored: List<ScoredIndex>, cfg: DefaultEngineConfig): IntArray {
            check(scored.isNotEmpty())
            var bestDef = scored[0].deficiency
            var bestUtil = utility(scored[0], cfg)
            val ties = ArrayList<Int>()
            ties.add(0)
            for (i in 1 until scored.size) {
                val s = scored[i]
                val u = utility(s, cfg)
                when {
                    s.deficiency < bestDef || (s.deficiency == bestDef && u > bestUtil) -> {
                        bestDef = s.deficiency
                        bestUtil = u
                        ties.clear()
                        ties.add(i)
                    }
                    s.deficiency == bestDef && u == bestUtil -> ties.add(i)
                }
            }
            val out = IntArray(ties.size) { scored[ties[it]].index }
            out.sort()
            return out
        }

        // ---- local projection of a CALL onto a hand -------------------

        private fun applyCallLocally(hand: PlayerState, choice: Choice, discarded: Int): Boolean {
            // Mutates hand into its state after the call. On false the hand may already be partly
            // changed, so callers recopy it before reuse. The discarded tile is never added to
            // concealed; it only fills its slot in the meld.
            when (choice.kind) {
                ChoiceKind.Chow -> {
                    val first = choice.chowFirstTile()
                    // The discard must lie among first..first+2, and the whole run must stay below
                    // tile 27, that is among suited tiles.
                    if (first > discarded || discarded > first + 2 || first < 0 || first + 2 >= 27) return false
                    val second = first + 1
                    val third = first + 2
                    // Each tile of the run other than the discard must come out of the concealed
                    // counts. Example: a chow starting at 3 on discard 4 consumes one 3 and one 5.
                    if (first != discarded) {
                        if (hand.concealed[first] <= 0) return false
                        hand.concealed[first]--
                    }
                    if (second != discarded) {
                        if (hand.concealed[second] <= 0) return false
                        hand.concealed[second]--
                    }
                    if (third != discarded) {
                        if (hand.concealed[third] <= 0) return false
                        hand.concealed[third]--
                    }
                    // Converts the starting tile to the chow kind suit*7 + rank, the indexing the
                    // pattern helpers use for openChows. Example: first 12 (suit 1, rank 3) gives
                    // 7 + 3 = 10.
                    val kind = (first / 9) * 7 + (first % 9)
                    hand.recordMeldExposure(0, kind, discarded)
                    // -1 is the marker this file sets after every concealed-count change.
                    // scoreKeepAsBestDiscard calls ensureActiveConcealedTiles before it reads the
                    // tile list.
                    hand.activeConcealedTileCount = -1
                    return true
                }
                ChoiceKind.Pung -> {
                    val tile = choice.tile()
                    // A pung needs two matching tiles already in hand and a kong needs three, and
                    // both must name the discarded tile.
                    if (tile != discarded || hand.concealed[tile] < 2) return false
                    hand.concealed[tile] -= 2
                    hand.recordMeldExposure(1, tile, 0, 0, 1)
                    hand.activeConcealedTileCount = -1
                    return true
                }
                ChoiceKind.Kong -> {
                    val tile = choice.tile()
                    if (tile != discarded || hand.concealed[tile] < 3) return false
                    hand.concealed[tile] -= 3
                    hand.recordMeldExposure(1, tile, 0, 0, 2)
                    hand.activeConcealedTileCount = -1
                    return true
                }
                else -> return false
            }
        }

        // ---- deficiency + acceptance for one PlayerState --------------

        private fun scorePlayerState(
            hand: PlayerState,
            choiceIndex: Int,
            seatWind: Int,
            remaining: IntArray?,
            withAcceptance: Boolean,
            withExtras: Boolean,
            cache: MutableMap<Long, Int>,
            cfg: DefaultEngineConfig,
            suitCounts: IntArray,
            honorCounts: IntArray,
        ): ScoredIndex {
            // withAcceptance requires a non-null remaining. With both flags off, only deficiency
            // and lockedPoints are filled, which is all the cheap call survey reads.
            val s = ScoredIndex()
            s.index = choiceIndex
            s.deficiency = DeficiencyFast.handDeficiencyCached(hand, cache)
            s.acceptance = if (withAcceptance) {
                DeficiencyFast.acceptanceCountFast(hand, remaining!!, s.deficiency, cache)
            } else {
                0
            }
            // Locked value honors are always recorded; they feed the call gate.
            s.lockedPoints = lockedValueHonorPoints(hand, seatWind)
            if (withExtras) {
                s.value = shapeValue(hand, seatWind, cfg, remaining, suitCounts, honorCounts)
                s.patternValue = patternFloorPoints(hand, seatWind)
            } else {
                s.value = 0
                s.patternValue = 0
            }
            return s
        }

        private fun scoreReactionChoice(
            baseHand: PlayerState,
            choiceIndex: Int,
            choice: Choice,
            discarded: Int,
            seatWind: Int,
            remaining: IntArray?,
            withAcceptance: Boolean,
            withExtras: Boolean,
            cache: MutableMap<Long, Int>,
            cfg: DefaultEngineConfig,
            trialHand: PlayerState,
            suitCounts: IntArray,
            honorCounts: IntArray,
        ): ScoredIndex {
            // Pass is scored on the untouched hand, so it needs no copy.
            if (choice.kind == ChoiceKind.Pass) {
                return scorePlayerState(baseHand, choiceIndex, seatWind, remaining, withAcceptance, withExtras, cache, cfg, suitCounts, honorCounts)
            }
            // Every call works on trialHand, so the caller's hand is never modified.
            trialHand.copyFrom(baseHand)
            if (!applyCallLocally(trialHand, choice, discarded)) {
                // A call that cannot be projected is reported with deficiency 99 and zero for
                // every other score, rather than thrown.
                return ScoredIndex(choiceIndex, 99)
            }
            return scorePlayerState(trialHand, choiceIndex, seatWind, remaining, withAcceptance, withExtras, cache, cfg, suitCounts, honorCounts)
        }

        // ---- discard resolution ---------------------------------------

        private fun deficiencyAfterDiscard(
            hand: PlayerState,
            tile: Int,
            cache: MutableMap<Long, Int>,
            trialHand: PlayerState,
        ): Int {
            // The tile must be a valid index actually held concealed; otherwise check throws
            // IllegalStateException.
            check(tile in 0 until 34)
            check(hand.concealed[tile] > 0)
            trialHand.copyFrom(hand)
            trialHand.concealed[tile]--
            trialHand.activeConcealedTileCount = -1
            return DeficiencyFast.handDeficiencyCached(trialHand, cache)
        }

        private fun acceptanceAfterDiscard(
            hand: PlayerState,
            tile: Int,
            remaining: IntArray?,
            baseDef: Int,
            cache: MutableMap<Long, Int>,
            trialHand: PlayerState,
        ): Int {
            // Callers pass only tiles already accepted by deficiencyAfterDiscard, with baseDef
            // equal to that discard's deficiency. remaining must be non-null.
            trialHand.copyFrom(hand)
            trialHand.concealed[tile]--
            trialHand.activeConcealedTileCount = -1
            return DeficiencyFast.acceptanceCountFast(trialHand, remaining!!, baseDef, cache)
        }

        // out[0] = shapeValue, out[1] = patternFloorPoints, out[2] =
        // lockedValueHonorPoints, all measured on `hand - tile`.
        private fun extrasAfterDiscard(
            hand: PlayerState,
            tile: Int,
            seatWind: Int,
            remaining: IntArray?,
            cfg: DefaultEngineConfig,
            trialHand: PlayerState,
            suitCounts: IntArray,
            honorCounts: IntArray,
            out: IntArray,
        ) {
            // The single trial copy serves all three figures, so the discard is made once for
            // them.
            trialHand.copyFrom(hand)
            trialHand.concealed[tile]--
            trialHand.activeConcealedTileCount = -1
            out[0] = shapeValue(trialHand, seatWind, cfg, remaining, suitCounts, honorCounts)
            out[1] = patternFloorPoints(trialHand, seatWind)
            out[2] = lockedValueHonorPoints(trialHand, seatWind)
        }

        // Scores a choice by applying it to the shared `work` copy and undoing
        // it afterwards, which restores `work` exactly.
        private fun scoreViaApply(
            work: GameState, actor: Int, idx: Int, choice: Choice,
            withAcceptance: Boolean, withExtras: Boolean,
            cache: MutableMap<Long, Int>, cfg: DefaultEngineConfig,
            suitCounts: IntArray, honorCounts: IntArray,
        ): ScoredIndex {
            // work is shared by every kong trial in one ranking, so the choice is undone right
            // after its hand is scored, before the next choice is applied to the same copy.
            val seatWind = work.seatWindTile(actor)
            val undo = work.applyChoiceWithUndo(choice)
            val s = scorePlayerState(
                work.players[actor], idx, seatWind, work.unknownTileCountsByPlayer[actor],
                withAcceptance, withExtras, cache, cfg, suitCounts, honorCounts,
            )
            work.undoChoice(undo)
            return s
        }

        // ---- reaction (open) rule -------------------------------------

        // May this call be taken over Pass at all? Under the free-call policy
        // (hand already open or late wall) any call that does not raise
        // deficiency is allowed. Otherwise it must lower deficiency by at least
        // minDefGainToOpen, or, when allowValueHonorOpenOnTie is set, tie it
        // while locking at least one more value honor set (+10).
        private fun callAllowedVsPass(
            passDef: Int,
            callDef: Int,
            passLocked: Int,
            callLocked: Int,
            freeCallPolicy: Boolean,
            cfg: DefaultEngineConfig,
        ): Boolean {
            // Example with minDefGainToOpen 1 on a closed hand and pass deficiency 3: a call
            // reaching 2 is allowed. A call staying at 3 is allowed only with
            // allowValueHonorOpenOnTie and locked points at least 10 above Pass. A call rising to
            // 4 never is.
            if (freeCallPolicy) return callDef <= passDef
            if (callDef <= passDef - cfg.minDefGainToOpen) return true
            return cfg.allowValueHonorOpenOnTie &&
                callDef <= passDef &&
                callLocked >= passLocked + 10
        }

        // A call finalist is kept only if it strictly beats passing on the
        // lexicographic order (deficiency, acceptance, pattern value, value).
        private fun strictlyNotWorseThanPass(scored: ScoredIndex, pass: ScoredIndex): Boolean {
            // A tie on all four keys returns false, so Pass wins when a call adds nothing.
            // Acceptance is compared strictly before pattern value and value here, unlike
            // allBestScored, which folds them into one weighted utility.
            if (scored.deficiency < pass.deficiency) return true
            if (scored.deficiency > pass.deficiency) return false
            if (scored.acceptance > pass.acceptance) return true
            if (scored.acceptance < pass.acceptance) return false
            // Acceptance tie: pattern value breaks it before the value layer.
            if (scored.patternValue > pass.patternValue) return true
            if (scored.patternValue < pass.patternValue) return false
            return scored.value > pass.value
        }

        private fun rankReact(
            hand: PlayerState,
            remaining: IntArray?,
            discarded: Int,
            seatWind: Int,
            liveWallSize: Int,
            choices: ChoiceList,
            cache: MutableMap<Long, Int>,
            cfg: DefaultEngineConfig,
            trialHand: PlayerState,
            suitCounts: IntArray,
            honorCounts: IntArray,
        ): IntArray {
            // Holds only a call's cheap survey result, its deficiency and locked points.
            data class CallDef(val index: Int, val deficiency: Int, val lockedPoints: Int)

            // The first Pass found is the one every call is measured against.
            var passIndex = -1
            for ((idx, choice) in choices.withIndex()) {
                if (choice.kind == ChoiceKind.Pass) {
                    passIndex = idx
                    break
                }
            }
            // Without a Pass the ranking stops and answers index 0.
            if (passIndex == -1) return intArrayOf(0)
            // Pass is always scored in full, since each finalist call is compared with it.
            val pass = scoreReactionChoice(
                hand, passIndex, choices[passIndex], discarded, seatWind, remaining,
                withAcceptance = true, withExtras = true, cache = cache, cfg = cfg, trialHand = trialHand,
                suitCounts = suitCounts, honorCounts = honorCounts,
            )
            // Cheap def-only survey of every call; the expensive acceptance
            // and value layers run only on finalists that tie the best call.
            val alreadyOpen = Deficiency.countOpenMelds(hand) > 0
            // The wall counts as late when at most lateWallLiveTiles live tiles remain.
            val lateWall = liveWallSize <= cfg.lateWallLiveTiles
            val freeCallPolicy = alreadyOpen || lateWall
            val improving = ArrayList<CallDef>()
            for ((idx, choice) in choices.withIndex()) {
                when (choice.kind) {
                    ChoiceKind.Chow, ChoiceKind.Pung, ChoiceKind.Kong -> {
                        val sc = scoreReactionChoice(
                            hand, idx, choice, discarded, seatWind, remaining,
                            withAcceptance = false, withExtras = false, cache = cache,
                            cfg = cfg, trialHand = trialHand,
                            suitCounts = suitCounts, honorCounts = honorCounts,
                        )
                        if (callAllowedVsPass(
                                pass.deficiency,
                                sc.deficiency,
                                pass.lockedPoints,
                                sc.lockedPoints,
                                freeCallPolicy,
                                cfg,
                            )
                        ) {
                            // Calls that fail the gate are dropped outright and never get the full
                            // scoring.
                            improving.add(CallDef(idx, sc.deficiency, sc.lockedPoints))
                        }
                    }
                    else -> Unit
                }
            }
            // If no call passes the gate, Pass is the only answer.
            if (improving.isEmpty()) return intArrayOf(passIndex)
            // Only the calls (and Pass) at the lowest deficiency reach the full scoring.
            var minDef = pass.deficiency
            for (c in improving) {
                minDef = minOf(minDef, c.deficiency)
            }
            val finalists = ArrayList<ScoredIndex>()
            if (minDef == pass.deficiency) finalists.add(pass)
            for (c in improving) {
                if (c.deficiency != minDef) continue
                val real = scoreReactionChoice(
                    hand, c.index, choices[c.index], discarded, seatWind, remaining,
                    withAcceptance = true, withExtras = true, cache = cache,
                    cfg = cfg, trialHand = trialHand,
                    suitCounts = suitCounts, honorCounts = honorCounts,
                )
                // A call that lowered deficiency below Pass always passes this filter. One at
                // Pass's deficiency must beat it on acceptance, then pattern value, then value.
                if (strictlyNotWorseThanPass(real, pass)) finalists.add(real)
            }
            if (finalists.isEmpty()) return intArrayOf(passIndex)
            // Finalists still compete on deficiency and utility, so Pass can be chosen, or tie
            // with a call, even after calls survive the filter.
            return allBestScored(finalists, cfg)
        }

        // ---- act on own hand (discard/kong/keep) ----------------------

        private fun rankActOnHand(
            state: GameState,
            actor: Int,
            choices: ChoiceList,
            cache: MutableMap<Long, Int>,
            cfg: DefaultEngineConfig,
            trialHand: PlayerState,
            suitCounts: IntArray,
            honorCounts: IntArray,
            extrasOut: IntArray,
            kongWork: GameState,
        ): IntArray {
            val remaining = state.unknownTileCountsByPlayer[actor]
            val hand = state.players[actor]
            val seatWind = state.seatWindTile(actor)
            // Phase 1 (def-only, every candidate): discard = deficiency after
            // removing the tile; concealed kong / promote = deficiency after
            // applying the action to `kongWork` and undoing it; Keep = its best
            // discard.
            val phase1 = ArrayList<ScoredIndex>()
            // The game copy is made only when a kong or Keep choice is present.
            val kongWorkNeeded = choices.any {
                it.kind == ChoiceKind.ConcealedKong || it.kind == ChoiceKind.PromoteKong || it.kind == ChoiceKind.Keep
            }
            // One copy refreshed from state per ranking call; every kong trial applies to it and
            // undoes, in both phases.
            val work = if (kongWorkNeeded) kongWork.also { it.copyFrom(state) } else null
            for ((idx, c) in choices.withIndex()) {
                when (c.kind) {
                    ChoiceKind.Discard -> {
                        val s = ScoredIndex()
                        s.index = idx
                        // A discard's phase-one score is just the deficiency of the hand without
                        // that tile.
                        s.deficiency = deficiencyAfterDiscard(hand, c.tile(), cache, trialHand)
                        phase1.add(s)
                    }
                    ChoiceKind.ConcealedKong, ChoiceKind.PromoteKong ->
                        phase1.add(scoreViaApply(
                            work!!, actor, idx, c,
                            withAcceptance = false, withExtras = false,
                            cache = cache, cfg = cfg,
                            suitCounts = suitCounts, honorCounts = honorCounts,
                        ))
                    // Keep takes the deficiency of its best discard, so it competes with the
                    // explicit discards on equal terms.
                    ChoiceKind.Keep -> phase1.add(
                        scoreKeepAsBestDiscard(
                            hand = hand,
                            choiceIndex = idx,
                            remaining = remaining,
                            seatWind = seatWind,
                            withAcceptance = false,
                            withExtras = false,
                            cache = cache,
                            cfg = cfg,
                            trialHand = trialHand,
                            suitCounts = suitCounts,
                            honorCounts = honorCounts,
                            extrasOut = extrasOut,
                        ),
                    )
                    else -> Unit
                }
            }
            // Index 0 when no Discard, kong or Keep choice is present.
            if (phase1.isEmpty()) return intArrayOf(0)
            // Deficiency ranks first, so only the moves at the minimum
            // deficiency can win; they get the full acceptance/value scoring.
            var minDef = phase1[0].deficiency
            for (i in 1 until phase1.size) minDef = minOf(minDef, phase1[i].deficiency)
            val finalists = ArrayList<ScoredIndex>()
            for (s in phase1) {
                if (s.deficiency != minDef) continue
                when (choices[s.index].kind) {
                    ChoiceKind.Discard -> {
                        val tile = choices[s.index].tile()
                        // The phase-one deficiency is reused; acceptance and extras are computed
                        // only at this point.
                        val real = ScoredIndex(s.index, s.deficiency)
                        real.acceptance = acceptanceAfterDiscard(
                            hand, tile, remaining, minDef, cache, trialHand,
                        )
                        extrasAfterDiscard(
                            hand, tile, seatWind, remaining, cfg, trialHand,
                            suitCounts, honorCounts, extrasOut,
                        )
                        real.value = extrasOut[0]
                        real.patternValue = extrasOut[1]
                        real.lockedPoints = extrasOut[2]
                        finalists.add(real)
                    }
                    ChoiceKind.Keep -> finalists.add(
                        scoreKeepAsBestDiscard(
                            hand = hand,
                            choiceIndex = s.index,
                            remaining = remaining,
                            seatWind = seatWind,
                            withAcceptance = true,
                            withExtras = true,
                            cache = cache,
                            cfg = cfg,
                            trialHand = trialHand,
                            suitCounts = suitCounts,
                            honorCounts = honorCounts,
                            extrasOut = extrasOut,
                        ),
                    )
                    else -> finalists.add(
                        scoreViaApply(
                            work!!, actor, s.index, choices[s.index],
                            withAcceptance = true, withExtras = true,
                            cache = cache, cfg = cfg,
                            suitCounts = suitCounts, honorCounts = honorCounts,
                        ),
                    )
                }
            }
            // Kong finalists carry scores taken while the kong was applied, so their hands are
            // judged after the kong, while discards are judged after the discard.
            return allBestScored(finalists, cfg)
        }

        // ---- Keep: scoring stays discard-shaped ------------------------

        // Keep is scored as the best discard from the current hand: the
        // lowest deficiency over all concealed tiles, ties broken by utility.
        // Deficiency 99 when there is no tile to discard.
        private fun scoreKeepAsBestDiscard(
            hand: PlayerState,
            choiceIndex: Int,
            remaining: IntArray?,
            seatWind: Int,
            withAcceptance: Boolean,
            withExtras: Boolean,
            cache: MutableMap<Long, Int>,
            cfg: DefaultEngineConfig,
            trialHand: PlayerState,
            suitCounts: IntArray,
            honorCounts: IntArray,
            extrasOut: IntArray,
        ): ScoredIndex {
            // Rebuilds the active tile list if a prior change marked it stale. On equal deficiency
            // and utility the earlier tile is kept, because the comparison is strict. In the cheap
            // phase every candidate's utility is 0, so the first tile at the lowest deficiency
            // wins.
            hand.ensureActiveConcealedTiles()
            var best: ScoredIndex? = null
            for (i in 0 until hand.activeConcealedTileCount) {
                val tile = hand.activeConcealedTiles[i]
                if (hand.concealed[tile] <= 0) continue
                // Each helper recopies trialHand from hand, so the trials for one tile never
                // disturb each other.
                val def = deficiencyAfterDiscard(hand, tile, cache, trialHand)
                val cand = ScoredIndex(choiceIndex, def)
                if (withAcceptance) {
                    cand.acceptance = acceptanceAfterDiscard(hand, tile, remaining, def, cache, trialHand)
                }
                if (withExtras) {
                    extrasAfterDiscard(hand, tile, seatWind, remaining, cfg, trialHand, suitCounts, honorCounts, extrasOut)
                    cand.value = extrasOut[0]
                    cand.patternValue = extrasOut[1]
                    cand.lockedPoints = extrasOut[2]
                }
                val b = best
                if (b == null ||
                    cand.deficiency < b.deficiency ||
                    (cand.deficiency == b.deficiency && utility(cand, cfg) > utility(b, cfg))
                ) {
                    best = cand
                }
            }
            return best ?: ScoredIndex(choiceIndex, 99)
        }

        // ---- one-seat observation path ---------------------------------

        // Without any discard choice, every kong choice is returned as equally
        // good (index 0 when there is none). Otherwise a concealed kong /
        // promote is taken when its resulting hand's deficiency does not exceed
        // the Keep baseline (or the best discard when there is no Keep);
        // failing that, discards and Keep are ranked as in rankActOnHand.
        private fun rankActOnHandObservation(
            obs: SeatObservation,
            choices: ChoiceList,
            cache: MutableMap<Long, Int>,
            cfg: DefaultEngineConfig,
            trialHand: PlayerState,
            suitCounts: IntArray,
            honorCounts: IntArray,
            extrasOut: IntArray,
        ): IntArray {
            // Unlike rankActOnHand, kongs are not pooled with discards here: a qualifying kong
            // beats every discard outright.
            val hand = obs.player
            val remaining = obs.remainingTiles
            val seatWind = obs.seatWind
            var hasDiscards = false
            var hasKongWork = false
            for (c in choices) {
                if (c.kind == ChoiceKind.Discard) hasDiscards = true
                if (c.kind == ChoiceKind.ConcealedKong || c.kind == ChoiceKind.PromoteKong) hasKongWork = true
            }
            // With no Discard offered, all kong choices come back tied without scoring. If there
            // are none, index 0 is returned whatever choice sits there.
            if (!hasDiscards) {
                val direct = ArrayList<Int>()
                for ((idx, c) in choices.withIndex()) {
                    if (c.kind == ChoiceKind.ConcealedKong || c.kind == ChoiceKind.PromoteKong) direct.add(idx)
                }
                if (direct.isNotEmpty()) return direct.toIntArray()
                return intArrayOf(0)
            }

            val phase1 = ArrayList<ScoredIndex>()
            for ((idx, choice) in choices.withIndex()) {
                when (choice.kind) {
                    ChoiceKind.Discard -> {
                        val one = ScoredIndex()
                        one.index = idx
                        one.deficiency = deficiencyAfterDiscard(hand, choice.tile(), cache, trialHand)
                        phase1.add(one)
                    }
                    ChoiceKind.Keep -> phase1.add(
                        scoreKeepAsBestDiscard(
                            hand = hand,
                            choiceIndex = idx,
                            remaining = remaining,
                            seatWind = seatWind,
                            withAcceptance = false,
                            withExtras = false,
                            cache = cache,
                            cfg = cfg,
                            trialHand = trialHand,
                            suitCounts = suitCounts,
                            honorCounts = honorCounts,
                            extrasOut = extrasOut,
                        )
                    )
                    else -> Unit
                }
            }
            if (phase1.isEmpty()) return intArrayOf(0)

            // Kong baseline: the Keep deficiency, else the best discard's.
            var baseline = Int.MAX_VALUE
            // Keep sets the baseline whenever present, even if a discard choice shows a lower
            // deficiency. Example: with baseline 2, a kong leaving deficiency 2 or less qualifies
            // and one leaving 3 does not.
            val keepItem = phase1.firstOrNull { choices[it.index].kind == ChoiceKind.Keep }
            if (keepItem != null) {
                baseline = keepItem.deficiency
            } else {
                for (s in phase1) baseline = minOf(baseline, s.deficiency)
            }

            val qualifyingKongs = ArrayList<Int>()
            if (hasKongWork) {
                for ((idx, choice) in choices.withIndex()) {
                    val kind = choice.kind
                    if (kind == ChoiceKind.ConcealedKong || kind == ChoiceKind.PromoteKong) {
                        // Each kong trial starts from a fresh copy of the observed hand.
                        trialHand.copyFrom(hand)
                        val tile = choice.tile()
                        if (kind == ChoiceKind.ConcealedKong) {
                            // A concealed kong removes four copies from concealed and records a
                            // meld with code 3. A promote removes one copy and passes the tile to
                            // promoteMeldToKong.
                            trialHand.concealed[tile] -= 4
                            trialHand.recordMeldExposure(1, tile, 0, 0, 3)
                        } else {
                            trialHand.concealed[tile]--
                            trialHand.promoteMeldToKong(tile)
                        }
                        trialHand.activeConcealedTileCount = -1
                        // The kong's hand is scored as is, with no discard after it, against a
                        // baseline that is an after-discard deficiency.
                        val trialDef = DeficiencyFast.handDeficiencyCached(trialHand, cache)
                        if (trialDef <= baseline) qualifyingKongs.add(idx)
                    }
                }
            }
            if (qualifyingKongs.isNotEmpty()) {
                // Returned without utility scoring, so several qualifying kongs come back tied in
                // ascending index order.
                qualifyingKongs.sort()
                return qualifyingKongs.toIntArray()
            }

            // Same minimum-deficiency gate as rankActOnHand.
            var minDef = phase1[0].deficiency
            for (i in 1 until phase1.size) minDef = minOf(minDef, phase1[i].deficiency)
            val finalists = ArrayList<ScoredIndex>()
            for (s in phase1) {
                if (s.deficiency != minDef) continue
                when (choices[s.index].kind) {
                    ChoiceKind.Discard -> {
                        val tile = choices[s.index].tile()
                        val real = ScoredIndex(s.index, s.deficiency)
                        real.acceptance = acceptanceAfterDiscard(
                            hand, tile, remaining, minDef, cache, trialHand,
                        )
                        extrasAfterDiscard(
                            hand, tile, seatWind, remaining, cfg, trialHand,
                            suitCounts, honorCounts, extrasOut,
                        )
                        real.value = extrasOut[0]
                        real.patternValue = extrasOut[1]
                        real.lockedPoints = extrasOut[2]
                        finalists.add(real)
                    }
                    ChoiceKind.Keep -> finalists.add(
                        scoreKeepAsBestDiscard(
                            hand = hand,
                            choiceIndex = s.index,
                            remaining = remaining,
                            seatWind = seatWind,
                            withAcceptance = true,
                            withExtras = true,
                            cache = cache,
                            cfg = cfg,
                            trialHand = trialHand,
                            suitCounts = suitCounts,
                            honorCounts = honorCounts,
                            extrasOut = extrasOut,
                        ),
                    )
                    else -> Unit
                }
            }
            // Kongs that did not qualify are dropped on this path, so from here only discards and
            // Keep can be returned.
            return allBestScored(finalists, cfg)
        }
    }
}
