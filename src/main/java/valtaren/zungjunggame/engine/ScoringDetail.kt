package valtaren.zungjunggame.engine

/**
 * Detailed hand scoring: collects hand facts and builds per-pattern score breakdowns.
 */
object ScoringDetail {

    /** Walks the 34-tile concealed array plus the 21 open-chow counts to collect the scope and
     *  shape attributes the scoring table queries. */
    fun analyzeHand(ps: PlayerState): HandFacts {
        val f = HandFacts()

        // The concealed/melded tile walk and the open chow walk share the suit tracking so the
        // single-suit fact covers both.
        var firstSuitedTileSeen = false
        var mixedSuitSeen = false
        for (t in 0 until 34) {
            val c = ps.concealed[t]
            val p = ps.pungsKongs[t]
            if (p > 0) {
                f.meldedPungsKongs++
                if (p in 1..2) f.openMelds++
                if (p >= 2) f.kongCount++
            }
            if (c > 0 || p > 0) {
                // Honors cancel noTerminals as well, so the all-simples pattern requires that no
                // honor is present.
                if (t >= 27) { f.hasHonor = true; f.noTerminals = false }
                else {
                    f.allHonors = false
                    val s = t / 9
                    // The chow walk below uses ci / 7 for the same suit index (0..2), so suits
                    // from both walks compare directly.
                    if (!firstSuitedTileSeen) { f.singleSuit = s; firstSuitedTileSeen = true }
                    else if (f.singleSuit != s) mixedSuitSeen = true
                    if (!Tiles.isSimple(t)) f.noTerminals = false
                    if (isTerminal(t)) f.hasTerminals = true
                    else f.onlyTerminalsOrHonors = false
                }
            }
        }
        // Mix in open chows.
        for (ci in 0 until 21) {
            val c = ps.openChows[ci]
            if (c <= 0) continue
            f.meldedChows += c
            f.openMelds += c
            f.allHonors = false
            f.onlyTerminalsOrHonors = false
            val s = ci / 7
            if (!firstSuitedTileSeen) { f.singleSuit = s; firstSuitedTileSeen = true }
            else if (f.singleSuit != s) mixedSuitSeen = true
            val o = ci % 7
            // Offset 0 is the 1-2-3 run and offset 6 is the 7-8-9 run. Only these two contain a
            // terminal; every other chow is all simples.
            if (o == 0 || o == 6) f.noTerminals = false
        }
        // This is resolved only after both walks, so an open chow in another suit also cancels a
        // one-suit result from the tile walk.
        if (mixedSuitSeen) f.singleSuit = -1

        f.totalMeldedSets = f.meldedPungsKongs + f.meldedChows
        f.isConcealed = (f.openMelds == 0)
        // An all-honor hand never sets singleSuit, so neither one-suit flag applies to it.
        f.mixedOneSuit = f.singleSuit != -1 && f.hasHonor
        f.pureOneSuit = f.singleSuit != -1 && !f.hasHonor
        return f
    }

    // Exceptional hands (pattern-10.1 / 10.2 / 2.2).

    fun computeThirteenTerminalsDetails(): HandScoreDetails {
        val score = ScoreBuildState()
        score.applyPattern("pattern-10.1", 160)
        return score.build()
    }

    fun computeNineGatesDetails(): HandScoreDetails {
        val score = ScoreBuildState()
        score.applyPattern("pattern-2.2", 480)
        return score.build()
    }

    fun computeSevenPairsDetails(facts: HandFacts): HandScoreDetails {
        val score = ScoreBuildState()
        score.applyPattern("pattern-10.2", 30)
        if (facts.noTerminals)      score.applyPattern("pattern-1.3", 5)
        if (facts.allHonors)        score.applyPattern("pattern-3.4", 320)
        if (facts.mixedOneSuit)     score.applyPattern("pattern-2.1.1", 40)
        if (facts.pureOneSuit)      score.applyPattern("pattern-2.1.2", 80)
        // (8.1.*) shape — Seven Pairs can't contain any set so the "only terminals/honors" cases
        // always apply when the conditions hold.
        val terminalsScore = greaterTerminalsGroupScore(facts)
        // The pattern id and the score are chosen from the same facts, so hasHonor always pairs
        // 8.1.3 with 100 and 8.1.4 with 400.
        if (terminalsScore > 0) score.applyPattern(greaterTerminalsGroupId(facts), terminalsScore)
        return score.build()
    }

    /** Scores one regular-hand decomposition of the concealed tiles. */
    internal fun scoreRegularDecompositionDetails(
        ps: PlayerState, facts: HandFacts,
        sets: List<HuCheck.ConcealedSet>, pairTile: Int, seatWindTile: Int,
        chowCounts: IntArray, tripletCounts: IntArray,
    ): HandScoreDetails {
        val score = ScoreBuildState()
        // (1.0) Shape / scope
        if (facts.isConcealed)                                    score.applyPattern("pattern-1.2", 5)
        // Melded chows are allowed here, but any melded Pung or Kong, or any concealed Pung, rules
        // this pattern out.
        if (facts.meldedPungsKongs == 0 && sets.all { it.type == HuCheck.SetType.Chow }) score.applyPattern("pattern-1.1", 5)
        if (facts.meldedChows == 0 && sets.all { it.type == HuCheck.SetType.Pung })      score.applyPattern("pattern-4.1", 30)
        if (facts.noTerminals)   score.applyPattern("pattern-1.3", 5)
        if (facts.allHonors)     score.applyPattern("pattern-3.4", 320)
        if (facts.mixedOneSuit)  score.applyPattern("pattern-2.1.1", 40)
        if (facts.pureOneSuit)   score.applyPattern("pattern-2.1.2", 80)
        // (3.1) Value honors — count of qualifying placements (seat wind and each of the
        // 3 dragons).
        val valueHonorSets = countValueHonorSets(ps, sets, seatWindTile)
        // The count is passed as a format argument so the displayed entry can show how many
        // placements scored.
        if (valueHonorSets > 0) score.applyPattern("pattern-3.1", valueHonorSets * 10, valueHonorSets)
        // (3.2) Dragon-group bonuses
        val dragonSets = countDragonSets(ps, sets)
        // Three dragon sets take precedence. The 40 tier needs exactly two dragon sets plus a
        // dragon pair.
        if (dragonSets == 3)                          score.applyPattern(dragonGroupId(130), 130)
        else if (dragonSets == 2 && hasDragonPairEyes(pairTile)) score.applyPattern(dragonGroupId(40), 40)
        // (3.3) Wind-group bonuses.
        val windSets = countWindSets(ps, sets)
        val windPair = hasWindPairEyes(pairTile)
        when {
            // The when takes the first match, so a wind pair only upgrades the 3- and 2-set cases.
            // Four wind sets always score 400.
            windSets == 4                  -> score.applyPattern(windGroupId(400), 400)
            windSets == 3 && windPair      -> score.applyPattern(windGroupId(320), 320)
            windSets == 3                  -> score.applyPattern(windGroupId(120), 120)
            windSets == 2 && windPair      -> score.applyPattern(windGroupId(30),  30)
        }
        // (4.3) Kong family. Mutually exclusive — exactly one fires based on the kong count
        // when ≥1 kong is present.
        when (facts.kongCount) {
            1 -> score.applyPattern(kongsGroupId(5),   5)
            2 -> score.applyPattern(kongsGroupId(20),  20)
            3 -> score.applyPattern(kongsGroupId(120), 120)
            4 -> score.applyPattern(kongsGroupId(480), 480)
        }
        // (5.1) Identical-sequence group. chowCounts is indexed by `7 × suit + startRank`;
        // any sequence with count ≥2 contributes (count / 2) matching pairs.
        val seqGroup = identicalSequencesGroupScore(chowCounts)
        if (seqGroup > 0) score.applyPattern(identicalSequencesGroupId(seqGroup), seqGroup)
        // (6.1) Three Similar Sequences — standalone (independent of the 5.1 path above).
        if (hasThreeSimilarSequences(chowCounts)) score.applyPattern("pattern-6.1", 35)
        // (7.1) Nine-tile Straight.
        if (hasNineTileStraight(chowCounts)) score.applyPattern("pattern-7.1", 40)
        // (8.1) Terminals-group bonuses
        val terms = terminalsGroupScore(ps, sets, pairTile)
        if (terms > 0) score.applyPattern(terminalsGroupId(terms), terms)
        // (6.2) Similar-triplets group — needs tripletCounts plus the pair.
        val triGroup = similarTripletsGroupScore(tripletCounts, pairTile)
        if (triGroup > 0) score.applyPattern(similarTripletsGroupId(triGroup), triGroup)
        // (7.2) Consecutive-triplets group — needs tripletCounts.
        val consec = consecutiveTripletsScore(tripletCounts)
        if (consec > 0) score.applyPattern(consecutiveTripletsGroupId(consec), consec)
        // (4.2) Concealed-triplets family — counts the Pungs of the decomposition plus the
        // concealed Kongs.
        val cTrips = countConcealedTriplets(ps, sets)
        when (cTrips) {
            2 -> score.applyPattern(concealedTripletsGroupId(5),  5)
            3 -> score.applyPattern(concealedTripletsGroupId(30), 30)
            4 -> score.applyPattern(concealedTripletsGroupId(125), 125)
        }
        return score.build()
    }

    /**
     * Walks every regular-hand decomposition inline via `HuCheck`'s shared traversal so the engine
     * can stay fully incremental. Returns details for the highest-scoring decomposition.
     */
    fun computeBestRegularHandDetails(
        ps: PlayerState, facts: HandFacts, seatWindTile: Int,
        allowChickenHands: Boolean = true,
    ): HandScoreDetails {
        // This is a copy because the traversal adds and removes concealed chows on this array.
        // Writing to ps.openChows directly would corrupt the player's melds.
        val chowCounts = ps.openChows.copyOf()
        // This starts from the melded triplets. The traversal then layers the concealed Pungs of
        // each decomposition on top and removes them again when it backtracks.
        val tripletCounts = seedSuitedTripletCounts(ps)
        var bestScore = 0
        var bestDetails = HandScoreDetails()
        val traversal = HuCheck.DecompositionTraversal(
            onSetEnter = { set ->
                applySetToRunningSummaries(set, chowCounts, tripletCounts, +1)
            },
            onSetExit = { set ->
                applySetToRunningSummaries(set, chowCounts, tripletCounts, -1)
            },
            onLeaf = { sets, pairTile ->
                val details = scoreRegularDecompositionDetails(
                    ps, facts, sets, pairTile, seatWindTile, chowCounts, tripletCounts,
                )
                val score = details.totalScore
                if (score > bestScore) bestScore = score
                if (score >= bestScore) bestDetails = details
            },
        )
        val foundAny = HuCheck.traverseDecompositions(
            counts = ps.concealed,
            setsNeeded = 4 - facts.totalMeldedSets,
            traversal = traversal,
        )
        // No valid decomposition means this is not a regular hand at all, so empty details are
        // returned even when chicken hands are allowed.
        if (!foundAny) return HandScoreDetails()
        // bestScore stays 0 only when every decomposition scored nothing. Zero-point patterns are
        // dropped by applyPattern, so a decomposition can never add 0 to the total.
        if (bestScore == 0) {
            // No pattern fired — still a regular hand; report it as a chicken hand.
            if (!allowChickenHands) return HandScoreDetails()
            // The chicken hand is reported as 1 point with a single component, so it is never
            // passed through ScoreBuildState.
            return HandScoreDetails(1, 1, mutableListOf(HandScoreComponent("scoring-chicken-hand", 1)))
        }
        return bestDetails
    }

    /**
     * Mutates the running summaries for a concealed-set delta.
     * Chow sets update the 21-entry sequence-count array used by shape-based groups.
     * Pung/Kong sets update the 27-entry suited-tile triplet-count array used by
     * triplet groups. Honor triplets are not part of any suited group.
     */
    private fun applySetToRunningSummaries(
        set: HuCheck.ConcealedSet,
        chowCounts: IntArray,
        tripletCounts: IntArray,
        delta: Int,
    ) {
        // Honor Pungs and Kongs (tiles 27 and up) are left out of tripletCounts because the suited
        // triplet groups ignore them.
        if (set.type == HuCheck.SetType.Chow) chowCounts[chowIndexForBaseTile(set.baseTile)] += delta
        else if (set.baseTile < 27) tripletCounts[set.baseTile] += delta
    }

    /** Rebuilds a ScoreBuildState by replaying every component of [details]. */
    fun buildScoreFromDetails(details: HandScoreDetails): ScoreBuildState {
        val score = ScoreBuildState()
        for (component in details.components) {
            // The components are replayed in their stored order, so the rebuilt breakdown lists
            // patterns the same way.
            val (id, points, formatArgs) = component
            if (formatArgs.isEmpty()) {
                score.applyPattern(id, points)
            } else {
                // The stored argument list is spread back into varargs so the format arguments
                // reach applyPattern unchanged.
                score.applyPattern(id, points, *formatArgs.toTypedArray())
            }
        }
        return score
    }

    /**
     * Applies the contextual bonus patterns (final draw/discard, win-on-kong, robbing a kong,
     * blessings) onto a previously built ScoreBuildState. Mutates [score] in place.
     */
    fun applyContextualBonusPatterns(
        state: GameState, winner: Int, includeClaimedDiscard: Boolean,
        score: ScoreBuildState,
    ) {
        // These bonuses go through applyPattern, so a 155 blessing adds to the existing components
        // unless an over-cap root is already present.
        if (isFinalDrawContext(state, winner, includeClaimedDiscard)) score.applyPattern("pattern-9.1.1", 10)
        if (isFinalDiscardContext(state, includeClaimedDiscard))      score.applyPattern("pattern-9.1.2", 10)
        if (isWinOnKongContext(state, includeClaimedDiscard))         score.applyPattern("pattern-9.2",   10)
        if (isRobbingKongContext(state, includeClaimedDiscard))       score.applyPattern("pattern-9.3",   10)
        if (isBlessingOfHeavenContext(state, winner, includeClaimedDiscard)) score.applyPattern("pattern-9.4.1", 155)
        if (isBlessingOfEarthContext(state, winner, includeClaimedDiscard))  score.applyPattern("pattern-9.4.2", 155)
    }

    private fun isTerminal(t: Int) =
        t < 27 && (t % 9 == 0 || t % 9 == 8)
    private fun isDragonTile(t: Int) = t in 31 until 34
    private fun isWindTile(t: Int)   = t in 27 until 31

    /** Counts every seat-wind / dragon Pung-or-Kong placement. One per tile. */
    private fun countValueHonorSets(ps: PlayerState, sets: List<HuCheck.ConcealedSet>, seatWindTile: Int): Int {
        var count = 0
        // The seat wind and each dragon are checked independently. For example, a seat-wind Pung
        // plus two dragon Pungs gives 3 placements, which scores 30.
        if (ps.pungsKongs[seatWindTile] > 0) count++
        for (t in 31 until 34) if (ps.pungsKongs[t] > 0) count++
        for (set in sets) {
            if (set.type != HuCheck.SetType.Pung) continue
            val t = set.baseTile
            if (t == seatWindTile || isDragonTile(t)) count++
        }
        return count
    }

    /** Counts the melded dragon Pung/Kong plus any dragon Pung in the concealed decomposition. */
    private fun countDragonSets(ps: PlayerState, sets: List<HuCheck.ConcealedSet>): Int {
        var count = 0
        for (t in 31 until 34) if (ps.pungsKongs[t] > 0) count++
        for (set in sets) if (set.type == HuCheck.SetType.Pung && isDragonTile(set.baseTile)) count++
        return count
    }

    private fun hasDragonPairEyes(pairTile: Int) = isDragonTile(pairTile)

    /** Counts every wind Pung/Kong placement. */
    private fun countWindSets(ps: PlayerState, sets: List<HuCheck.ConcealedSet>): Int {
        var count = 0
        for (t in 27 until 31) if (ps.pungsKongs[t] > 0) count++
        for (set in sets) if (set.type == HuCheck.SetType.Pung && isWindTile(set.baseTile)) count++
        return count
    }

    private fun hasWindPairEyes(pairTile: Int) = isWindTile(pairTile)

    /**
     * Counts the Pungs of the concealed decomposition plus the concealed Kongs in `pungsKongs`.
     * Melded Pungs and Kongs don't count.
     */
    private fun countConcealedTriplets(ps: PlayerState, sets: List<HuCheck.ConcealedSet>): Int {
        var count = 0
        for (set in sets) if (set.type == HuCheck.SetType.Pung) count++
        for (p in ps.pungsKongs) if (p == 3) count++      // 3 = concealed Kong
        return count
    }

    // Maps a chow's lowest tile to its index in the 21-entry chow array (7 start ranks per suit).
    private fun chowIndexForBaseTile(baseTile: Int): Int {
        val s = baseTile / 9
        val r = baseTile % 9
        // This converts a tile index to its chow slot. For example, tile 14 (suit 1, rank 5) maps
        // to 7 + 5 = 12. The base rank must be 0..6 for the result to stay inside the suit's seven
        // slots.
        return s * 7 + r
    }

    /** Returns the highest applicable (5.1.*) score given a 21-entry chow count array. */
    private fun identicalSequencesGroupScore(chowCounts: IntArray): Int {
        var maxCount = 0
        var pairGroups = 0
        for (idx in chowCounts) {
            val c = idx
            if (c > maxCount) maxCount = c
            // Every two copies of a sequence form one pair group. For example, counts 2 and 2 give
            // pairGroups 2 and score 60, while a single count 3 is caught first by the maxCount ==
            // 3 branch.
            pairGroups += c / 2
        }
        // The branches are checked from highest to lowest score, so only the best applicable tier
        // is returned.
        return when {
            maxCount >= 4 -> 480                  // (5.1.4)
            maxCount == 3 -> 120                  // (5.1.3)
            pairGroups >= 2 -> 60                 // (5.1.2)
            maxCount == 2 -> 10                   // (5.1.1)
            else -> 0
        }
    }

    /** True when some start rank has a sequence in all three suits. */
    private fun hasThreeSimilarSequences(chowCounts: IntArray): Boolean {
        for (r in 0 until 7) {
            val charsCount = chowCounts[r]
            val dotsCount = chowCounts[7 + r]
            val bamboosCount = chowCounts[2 * 7 + r]
            if (charsCount > 0 && dotsCount > 0 && bamboosCount > 0) return true
        }
        return false
    }

    /** True when one suit holds the 1-2-3, 4-5-6 and 7-8-9 sequences. */
    private fun hasNineTileStraight(chowCounts: IntArray): Boolean {
        for (suit in 0 until 3) {
            val base = suit * 7
            if (chowCounts[base] > 0 &&
                chowCounts[base + 3] > 0 &&
                chowCounts[base + 6] > 0) return true
        }
        return false
    }

    /**
     * `tripletCounts` is a 27-entry suited-tile array indexed by raw tile value; entry `rank +
     * 9 × suit` is positive when that suit has a triplet at that rank.
     * A triplet of the same rank in all three suits scores 120 (6.2.2); otherwise triplets in the
     * two other suits at the rank of a suited pair score 30 (6.2.1).
     */
    private fun similarTripletsGroupScore(tripletCounts: IntArray, pairTile: Int): Int {
        for (r in 0 until 9) {
            val suitsWithTriplet = (if (tripletCounts[r] > 0) 1 else 0) +
                                   (if (tripletCounts[r + 9] > 0) 1 else 0) +
                                   (if (tripletCounts[r + 2 * 9] > 0) 1 else 0)
            // Triplets of the same rank in all three suits return before the pair check, so 6.2.1
            // and 6.2.2 never both apply.
            if (suitsWithTriplet == 3) return 120  // (6.2.2)
        }
        // (6.2.1) requires the pair to be a suited tile.
        if (pairTile in 0 until 27) {
            val pairSuit = pairTile / 9
            val pairRank = pairTile % 9
            var count = 0
            // The pair's own suit is skipped. For example, pair tile 4 (suit 0, rank 4) needs
            // triplets at tiles 13 and 22.
            for (s in 0 until 3) if (s != pairSuit && tripletCounts[s * 9 + pairRank] > 0) count++
            if (count == 2) return 30                                   // (6.2.1)
        }
        return 0
    }

    /**
     * Returns the (7.2) Consecutive Triplets score based on the longest run of
     * same-suit suited triplets. Honor tiles never participate.
     */
    private fun consecutiveTripletsScore(tripletCounts: IntArray): Int {
        var maxRun = 0
        for (s in 0 until 3) {
            var run = 0
            for (r in 0 until 9) {
                // A gap resets the run to 0, and run starts at 0 for each suit, so runs never
                // bridge two suits. For example, triplets at ranks 2, 3 and 4 of one suit give
                // maxRun 3, which scores 100.
                if (tripletCounts[s * 9 + r] > 0) { run++; if (run > maxRun) maxRun = run } else run = 0
            }
        }
        return when {
            maxRun >= 4 -> 200                  // (7.2.2)
            maxRun == 3 -> 100                  // (7.2.1)
            else -> 0
        }
    }

    /** (8.1.3) / (8.1.4) score for hands made only of terminals and honors. */
    private fun greaterTerminalsGroupScore(facts: HandFacts): Int {
        if (facts.onlyTerminalsOrHonors && facts.hasTerminals) {
            return if (facts.hasHonor) 100 else 400
        }
        return 0
    }

    private fun greaterTerminalsGroupId(facts: HandFacts): String =
        if (facts.hasHonor) "pattern-8.1.3" else "pattern-8.1.4"

    private fun terminalsGroupId(score: Int): String = when (score) {
        40 -> "pattern-8.1.1"
        50 -> "pattern-8.1.2"
        100 -> "pattern-8.1.3"
        400 -> "pattern-8.1.4"
        else -> "pattern-8.1"
    }

    private fun identicalSequencesGroupId(score: Int): String = when (score) {
        10 -> "pattern-5.1.1"
        60 -> "pattern-5.1.2"
        120 -> "pattern-5.1.3"
        480 -> "pattern-5.1.4"
        else -> "pattern-5.1"
    }

    private fun similarTripletsGroupId(score: Int): String = when (score) {
        30 -> "pattern-6.2.1"
        120 -> "pattern-6.2.2"
        else -> "pattern-6.2"
    }

    private fun consecutiveTripletsGroupId(score: Int): String = when (score) {
        100 -> "pattern-7.2.1"
        200 -> "pattern-7.2.2"
        else -> "pattern-7.2"
    }

    private fun kongsGroupId(score: Int): String = when (score) {
        5 -> "pattern-4.3.1"
        20 -> "pattern-4.3.2"
        120 -> "pattern-4.3.3"
        480 -> "pattern-4.3.4"
        else -> "pattern-4.3"
    }

    private fun concealedTripletsGroupId(score: Int): String = when (score) {
        5 -> "pattern-4.2.1"
        30 -> "pattern-4.2.2"
        125 -> "pattern-4.2.3"
        else -> "pattern-4.2"
    }

    private fun windGroupId(score: Int): String = when (score) {
        30 -> "pattern-3.3.1"
        120 -> "pattern-3.3.2"
        320 -> "pattern-3.3.3"
        400 -> "pattern-3.3.4"
        else -> "pattern-3.3"
    }

    private fun dragonGroupId(score: Int): String = when (score) {
        40 -> "pattern-3.2.1"
        130 -> "pattern-3.2.2"
        else -> "pattern-3.2"
    }

    /** Returns the 8.1.* group score given the hand state and decomposition set. */
    private fun terminalsGroupScore(ps: PlayerState, sets: List<HuCheck.ConcealedSet>, pairTile: Int): Int {
        // The chow `baseTile` stored in `sets` is the lowest rank tile of the run; a chow
        // qualifies as "terminal" iff that base is a 1- or a 7-rank tile.
        val chowsExist = ps.openChows.any { it > 0 } ||
                         sets.any { it.type == HuCheck.SetType.Chow }
        var anyHonor = false; var anyTermOnly = false; var hasNonTermNonHonor = false
        for (t in 0 until 34) {
            if (ps.concealed[t] > 0 || ps.pungsKongs[t] > 0) {
                when {
                    t >= 27               -> anyHonor = true
                    isTerminal(t)         -> anyTermOnly = true
                    else                  -> hasNonTermNonHonor = true
                }
            }
        }
        // Any chow implies at least one non-terminal suited tile. That excludes the
        // only-terminals-and-honors tiers even if the tile walk saw none.
        if (chowsExist) hasNonTermNonHonor = true
        // The 400/100 tiers return before the per-set check, so the 40/50 tiers can only apply
        // when some set or the pair contains a non-terminal.
        if (!hasNonTermNonHonor) {
            if (anyTermOnly && !anyHonor) return 400
            if (anyTermOnly)              return 100
        }
        // Walk sets & pair for the standard group check.
        var anyTooSoft = false
        // Melded Pungs and Kongs from pungsKongs.
        for (t in 0 until 34) {
            if (ps.pungsKongs[t] > 0 && !elementPassesGroup(HuCheck.SetType.Pung, t)) anyTooSoft = true
        }
        for (cIdx in 0 until 21) {
            if (ps.openChows[cIdx] <= 0) continue
            val s = cIdx / 7
            val r = cIdx % 7
            // The chow slot is turned back into its base tile (suit × 9 + start rank) so it can be
            // checked the same way as concealed chows.
            if (!elementPassesGroup(HuCheck.SetType.Chow, s * 9 + r)) anyTooSoft = true
        }
        for (set in sets) if (!elementPassesGroup(set.type, set.baseTile)) anyTooSoft = true
        if (!Tiles.isTerminalOrHonor(pairTile)) anyTooSoft = true
        // Every set and the pair contain a terminal or honor. Honors being present selects 40;
        // otherwise 50.
        if (!anyTooSoft) return if (anyHonor) 40 else 50   // 8.1.1 vs 8.1.2
        return 0
    }

    private fun elementPassesGroup(type: HuCheck.SetType, baseTile: Int): Boolean {
        return if (type == HuCheck.SetType.Pung) Tiles.isTerminalOrHonor(baseTile)
               else { val r = baseTile % 9; r == 0 || r == 6 }
    }

    /**
     * Initial tripletCounts seed from `ps.pungsKongs` (melded entries). Suited tiles only —
     * honor Pungs and Kongs take no part in the suited triplet groups.
     */
    private fun seedSuitedTripletCounts(ps: PlayerState): IntArray {
        val counts = IntArray(27)
        for (t in 0 until 27) {
            // A melded Kong is seeded as 1, the same as a Pung, because the triplet groups only
            // test whether an entry is positive.
            if (ps.pungsKongs[t] > 0) counts[t]++
        }
        return counts
    }

    // Context predicates for bonus patterns — derived from live state + scoring inputs.

    private fun isFinalDrawContext(s: GameState, winner: Int, includeClaimedDiscard: Boolean): Boolean =
        !includeClaimedDiscard &&
        s.decisionType == DecisionType.ActOnHand && s.liveWallSize == 0 && s.lastDrawnPlayer == winner

    private fun isFinalDiscardContext(s: GameState, includeClaimedDiscard: Boolean): Boolean =
        includeClaimedDiscard && s.decisionType == DecisionType.ReactToDiscard && !s.kongRobWindow &&
        s.liveWallSize == 0 && s.lastDiscarded in 0 until 34 && s.seabedPlayer in 0 until 4 &&
        s.lastDiscarder == s.seabedPlayer

    private fun isWinOnKongContext(s: GameState, includeClaimedDiscard: Boolean): Boolean =
        !includeClaimedDiscard && s.decisionType == DecisionType.ActOnHand && s.lastDrawWasKongSupplement

    private fun isRobbingKongContext(s: GameState, includeClaimedDiscard: Boolean): Boolean =
        includeClaimedDiscard && s.decisionType == DecisionType.ReactToDiscard && s.kongRobWindow &&
        s.lastDiscarded in 0 until 34

    private fun isBlessingOfHeavenContext(s: GameState, winner: Int, includeClaimedDiscard: Boolean): Boolean =
        // (9.4.1) Blessing of Heaven — the dealer wins on its own hand before any discard,
        // with the live wall still at 69 tiles.
        !includeClaimedDiscard && winner == 0 && s.decisionType == DecisionType.ActOnHand && s.lastDiscarder == -1 &&
        s.lastDiscarded == -1 && s.liveWallSize == 69

    private fun isBlessingOfEarthContext(s: GameState, winner: Int, includeClaimedDiscard: Boolean): Boolean =
        // (9.4.2) Blessing of Earth — a non-dealer wins on the dealer's discard while the live
        // wall is still at 69 tiles.
        includeClaimedDiscard && winner != 0 && s.decisionType == DecisionType.ReactToDiscard && !s.kongRobWindow &&
        s.lastDiscarder == 0 && s.lastDiscarded in 0 until 34 && s.liveWallSize == 69

    // Score-build state.

    /** Mutable accumulator for one scoring pass. Additive contributions land in
     *  [components]; cap-exceeders (>320) collapse to a single root entry via [applyPattern].
     *  After the pass, call [build] to materialize the [HandScoreDetails]. */
    class ScoreBuildState {
        val components = mutableListOf<HandScoreComponent>()
        var additiveScore = 0
        var maxOverCapScore = 0
        var maxOverCapId: String = ""
        var maxOverCapArgs: List<Any> = emptyList()

        fun applyPattern(id: String, patternScore: Int, vararg formatArgs: Any) {
            // Group helpers return 0 when nothing applies, so skipping non-positive scores keeps
            // empty entries out of the components list.
            if (patternScore <= 0) return
            val args: List<Any> = if (formatArgs.isEmpty()) emptyList() else formatArgs.toList()
            // A score of exactly 320 is still additive. Only a score strictly above the cap
            // switches to the single-root mode.
            if (patternScore > 320) {
                // Cap exceeder — keep the highest-scoring over-cap pattern as the lone root.
                if (patternScore > maxOverCapScore) {
                    maxOverCapScore = patternScore
                    maxOverCapId = id
                    maxOverCapArgs = args
                }
                return
            }
            additiveScore += patternScore
            components.add(HandScoreComponent(id, patternScore, args))
        }

        /** Materializes the accumulator into a final [HandScoreDetails]. Cap-exceeder mode wins;
         *  otherwise additive components are summed and capped at 320. */
        fun build(): HandScoreDetails {
            val details = HandScoreDetails()
            // Any over-cap pattern replaces the whole breakdown, so additive components gathered
            // in the same pass are discarded.
            if (maxOverCapScore > 0) {
                details.totalScore = maxOverCapScore
                details.uncappedTotal = maxOverCapScore
                details.components.add(HandScoreComponent(maxOverCapId, maxOverCapScore, maxOverCapArgs))
                return details
            }
            // additiveScore keeps the raw sum as uncappedTotal. For example, 200 + 160 reports
            // totalScore 320 and uncappedTotal 360.
            details.totalScore = additiveScore.coerceAtMost(320)
            details.uncappedTotal = additiveScore
            details.components.addAll(components)
            return details
        }

    }

    /** Aggregated raw shape facts collected from the concealed/melded tile walk and the open
     *  chow walk. */
    class HandFacts {
        var totalMeldedSets = 0
        var meldedPungsKongs = 0
        var meldedChows = 0
        var openMelds = 0           // count of open melds (Chows, open Pungs and open Kongs)
        var isConcealed = false
        var kongCount = 0
        var noTerminals = true
        var pureOneSuit = false
        var mixedOneSuit = false
        var singleSuit = -1         // -1 = not yet seen / mixed, else the suit index
        var hasTerminals = false
        var hasHonor = false
        var allHonors = true
        var onlyTerminalsOrHonors = true
    }
}
