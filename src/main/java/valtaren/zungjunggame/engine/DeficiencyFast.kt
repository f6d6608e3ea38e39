/*
 * Measures how far a hand is from a winning shape, with -1 meaning already complete, and counts
 * the live draws that would bring it closer. Concealed counts are split into three nine-rank suits
 * (indices 0–8, 9–17, 18–26) and seven honors (27–33). Each block is searched depth-first for its
 * best mixes of melds, partial shapes and pairs, and those results are memoized by packed counts.
 * combineRec then takes one mix per block and scores the total. Per-thread Scratch buffers are
 * reused across every public call.
 */
package valtaren.zungjunggame.engine

object DeficiencyFast {
    // 64-bit FNV-1a over the 34 concealed tile counts
    fun hashConcealed(concealed: IntArray): Long {
        // Each count is offset by one before mixing, so every step folds in a nonzero value.
        var h = -0x340d631b7bdddcdbL
        for (t in 0 until 34) {
            h = (h xor (concealed[t] + 1).toLong()) * 0x100000001b3L
        }
        return h
    }

    /**
     * One way to split a block: complete melds (triplets or runs), tatsu (two-tile partial shapes,
     * including pairs not used as the head), and heads (pairs kept as head candidates).
     */
    private data class Part(val melds: Int = 0, val tatsu: Int = 0, val heads: Int = 0)

    /**
     * Keyed by the base-5 packing of a block's counts; entries are never removed, and being
     * object-level they are shared by all threads.
     */
    private val suitPartCache = HashMap<Long, List<Part>>()
    private val honorPartCache = HashMap<Long, List<Part>>()
    /**
     * Each thread gets its own buffers, so the public functions allocate nothing per call but
     * overwrite the same arrays each time.
     */
    private val scratch = ThreadLocal.withInitial { Scratch() }

    private class Scratch {
        val counts = IntArray(34)
        val chars = IntArray(9)
        val dots = IntArray(9)
        val bams = IntArray(9)
        val honors = IntArray(7)
        val suitWork = IntArray(9)
        val honorWork = IntArray(7)
        val tryTile = BooleanArray(34)
        /**
         * Copied from the player, then changed one tile at a time by acceptanceCountFast.
         */
        val trialHand = PlayerState()
        val partGroups: Array<List<Part>> = Array(4) { emptyList() }
    }

    /**
     * Returns -1 when HuCheck.canDecompose accepts the counts, otherwise the smallest part-based
     * score; a negative melds count is treated as zero.
     */
    fun regularDeficiencyFast(countsIn: IntArray, meldsNeededIn: Int): Int {
        val meldsNeeded = meldsNeededIn.coerceAtLeast(0)
        val s = scratch.get()
        // countsIn must hold at least 34 entries; the rest of the function reads only this
        // thread's copy.
        System.arraycopy(countsIn, 0, s.counts, 0, 34)
        val counts = s.counts

        // With no melds needed only a pair remains: two tiles of one type give -1, one tile gives
        // 0, none gives 1.
        if (meldsNeeded == 0) {
            var total = 0
            var pairTypes = 0
            for (t in 0 until 34) {
                total += counts[t]
                if (counts[t] >= 2) pairTypes++
            }
            if (total == 2 && pairTypes == 1) return -1
            if (total <= 1) return if (total == 1) 0 else 1
            // Every tile past two must go, plus one more step without a pair: three of one type
            // gives 1 + 0 = 1, and two different singles give 0 + 1 = 1.
            return maxOf(0, total - 2) + if (pairTypes > 0) 0 else 1
        }

        if (HuCheck.canDecompose(counts, meldsNeeded)) return -1
        return regularFromParts(counts, meldsNeeded, s)
    }

    fun handDeficiencyFast(player: PlayerState): Int {
        val open = Deficiency.countOpenMelds(player)
        // Each open meld lowers the number still needed; four or more open leaves only the pair.
        val meldsNeeded = maxOf(0, 4 - open)
        var best = regularDeficiencyFast(player.concealed, meldsNeeded)
        // Seven pairs and thirteen terminals are considered only with no open melds.
        if (open == 0) {
            best = minOf(best, Deficiency.sevenPairsDeficiency(player.concealed))
            best = minOf(best, Deficiency.thirteenTerminalsDeficiency(player.concealed))
        }
        return best
    }

    fun handDeficiencyCached(player: PlayerState, defCache: MutableMap<Long, Int>?): Int {
        if (defCache == null) return handDeficiencyFast(player)
        // The open-meld count is shifted into the top byte, so identical concealed tiles with
        // different open melds get different keys.
        val key = hashConcealed(player.concealed) xor (Deficiency.countOpenMelds(player).toLong() shl 56)
        return defCache.getOrPut(key) { handDeficiencyFast(player) }
    }

    /**
     * Marks in out the tile types worth trying as draws; a complete hand (negative base) marks
     * none. out must hold at least 34 entries.
     */
    fun acceptanceTiles(
        player: PlayerState,
        remaining: IntArray,
        baseDeficiency: Int,
        out: BooleanArray,
    ) {
        if (baseDeficiency < 0) {
            out.fill(false)
            return
        }
        val s = scratch.get()
        collectAcceptanceTiles(player, remaining, baseDeficiency, s.tryTile)
        System.arraycopy(s.tryTile, 0, out, 0, 34)
    }

    /**
     * Adds the remaining copies of each candidate tile whose draw, with no discard, drops the
     * deficiency below the base. Example: with base 2, drawing tile 5 yields 1 and three copies
     * remain, so 3 is added.
     */
    fun acceptanceCountFast(
        player: PlayerState,
        remaining: IntArray,
        baseDeficiency: Int,
        defCache: MutableMap<Long, Int>? = null,
    ): Int {
        if (baseDeficiency < 0) return 0
        val s = scratch.get()
        val tryTile = s.tryTile
        collectAcceptanceTiles(player, remaining, baseDeficiency, tryTile)

        var total = 0
        val trial = s.trialHand
        trial.copyFrom(player)
        for (tile in 0 until 34) {
            if (!tryTile[tile]) continue
            val avail = remaining[tile]
            if (avail <= 0) continue
            trial.concealed[tile]++
            trial.activeConcealedTileCount = -1
            val next = handDeficiencyCached(trial, defCache)
            // Undoing the draw lets each candidate be tested against the player's own hand.
            trial.concealed[tile]--
            if (next < baseDeficiency) total += avail
        }
        trial.activeConcealedTileCount = -1
        return total
    }

    /**
     * Equal parts dominate each other.
     */
    private fun partDominates(a: Part, b: Part): Boolean =
        a.melds >= b.melds && a.tatsu >= b.tatsu && a.heads >= b.heads

    // Keeps only the Pareto-optimal parts: p is dropped if dominated, and evicts those it dominates
    private fun pushPartPareto(parts: MutableList<Part>, p: Part) {
        // A part equal to a kept one counts as dominated, so duplicates stop here. Example: with
        // (1,1,0) kept, (1,0,1) is added beside it, while (2,1,0) evicts it.
        for (e in parts) if (partDominates(e, p)) return
        parts.removeAll { e ->
            partDominates(p, e) &&
                (e.melds != p.melds || e.tatsu != p.tatsu || e.heads != p.heads)
        }
        for (e in parts) if (e.melds == p.melds && e.tatsu == p.tatsu && e.heads == p.heads) return
        parts.add(p)
    }

    /**
     * Starts at the lowest nonzero rank and branches over every way to use a tile there. Each
     * branch removes at least one tile and restores it afterwards, so the search ends and c is
     * unchanged on return.
     */
    private fun suitDfs(
        c: IntArray,
        posIn: Int,
        melds: Int,
        tatsu: Int,
        heads: Int,
        out: MutableList<Part>,
    ) {
        var pos = posIn
        while (pos < 9 && c[pos] == 0) pos++
        if (pos >= 9) {
            pushPartPareto(out, Part(melds, tatsu, heads))
            return
        }

        if (c[pos] >= 3) {
            c[pos] -= 3
            suitDfs(c, pos, melds + 1, tatsu, heads, out)
            c[pos] += 3
        }

        // Requiring pos <= 6 keeps pos + 2 inside the nine ranks.
        if (pos <= 6 && c[pos] > 0 && c[pos + 1] > 0 && c[pos + 2] > 0) {
            c[pos]--; c[pos + 1]--; c[pos + 2]--
            suitDfs(c, pos, melds + 1, tatsu, heads, out)
            c[pos]++; c[pos + 1]++; c[pos + 2]++
        }

        // The same pair is tried once as a head and once as a partial shape.
        if (c[pos] >= 2) {
            c[pos] -= 2
            suitDfs(c, pos, melds, tatsu, heads + 1, out)
            suitDfs(c, pos, melds, tatsu + 1, heads, out)
            c[pos] += 2
        }

        if (pos <= 7 && c[pos] > 0 && c[pos + 1] > 0) {
            c[pos]--; c[pos + 1]--
            suitDfs(c, pos, melds, tatsu + 1, heads, out)
            c[pos]++; c[pos + 1]++
        }

        // A gapped partial such as ranks 3 and 5.
        if (pos <= 6 && c[pos] > 0 && c[pos + 2] > 0) {
            c[pos]--; c[pos + 2]--
            suitDfs(c, pos, melds, tatsu + 1, heads, out)
            c[pos]++; c[pos + 2]++
        }

        // Treat one tile at pos as isolated
        c[pos]--
        suitDfs(c, pos, melds, tatsu, heads, out)
        c[pos]++
    }

    /**
     * Honors form no runs, so only triplets, pairs and single tiles are tried.
     */
    private fun honorDfs(
        c: IntArray,
        posIn: Int,
        melds: Int,
        tatsu: Int,
        heads: Int,
        out: MutableList<Part>,
    ) {
        var pos = posIn
        while (pos < 7 && c[pos] == 0) pos++
        if (pos >= 7) {
            pushPartPareto(out, Part(melds, tatsu, heads))
            return
        }
        if (c[pos] >= 3) {
            c[pos] -= 3
            honorDfs(c, pos, melds + 1, tatsu, heads, out)
            c[pos] += 3
        }
        if (c[pos] >= 2) {
            c[pos] -= 2
            honorDfs(c, pos, melds, tatsu, heads + 1, out)
            honorDfs(c, pos, melds, tatsu + 1, heads, out)
            c[pos] += 2
        }
        c[pos]--
        honorDfs(c, pos, melds, tatsu, heads, out)
        c[pos]++
    }

    /**
     * Base-5 digits assume each count is 0..4; ranks [1,0,0,0,0,0,0,0,0] pack to 5^8 = 390625.
     */
    private fun packSuit9(nine: IntArray): Long {
        var p = 0L
        for (i in 0 until 9) p = p * 5L + nine[i]
        return p
    }

    private fun packHonor7(seven: IntArray): Long {
        var p = 0L
        for (i in 0 until 7) p = p * 5L + seven[i]
        return p
    }

    /**
     * work receives the copy the search mutates, so nine is left untouched; the returned list is
     * the cached instance.
     */
    private fun analyzeSuit(nine: IntArray, work: IntArray): List<Part> {
        val key = packSuit9(nine)
        suitPartCache[key]?.let { return it }
        System.arraycopy(nine, 0, work, 0, 9)
        val out = ArrayList<Part>(32)
        suitDfs(work, 0, 0, 0, 0, out)
        // Ensures combineRec always has at least one part to choose for this block.
        if (out.isEmpty()) out.add(Part())
        suitPartCache[key] = out
        return out
    }

    private fun analyzeHonors(seven: IntArray, work: IntArray): List<Part> {
        val key = packHonor7(seven)
        honorPartCache[key]?.let { return it }
        System.arraycopy(seven, 0, work, 0, 7)
        val out = ArrayList<Part>(16)
        honorDfs(work, 0, 0, 0, 0, out)
        if (out.isEmpty()) out.add(Part())
        honorPartCache[key] = out
        return out
    }

    // Extra pairs count as tatsu; only one pair serves as the head
    private fun scoreParts(melds: Int, tatsuIn: Int, headsIn: Int, meldsNeeded: Int): Int {
        var tatsu = tatsuIn
        var heads = headsIn
        if (heads > 1) {
            tatsu += heads - 1
            heads = 1
        }
        val hasPair = heads > 0
        var m = melds
        if (m > meldsNeeded) m = meldsNeeded
        var t = tatsu
        if (m + t > meldsNeeded) t = meldsNeeded - m
        if (t < 0) t = 0
        return meldsNeeded * 2 - m * 2 - t - if (hasPair) 1 else 0
    }

    /**
     * Picks one part per block, in the order three suits then honors; the best score lives in the
     * caller and is read and written through the two lambdas.
     */
    private fun combineRec(
        groups: Array<List<Part>>,
        idx: Int,
        melds0: Int,
        tatsu0: Int,
        heads0: Int,
        meldsNeeded: Int,
        bestHolder: (Int) -> Unit,
        getBest: () -> Int,
    ) {
        if (idx >= 4) {
            bestHolder(minOf(getBest(), scoreParts(melds0, tatsu0, heads0, meldsNeeded)))
            return
        }
        // Prune: even an optimistic bound for the remaining groups can't beat the current best
        if (scoreParts(melds0 + 12, tatsu0 + 12, heads0 + 4, meldsNeeded) >= getBest()) return
        for (part in groups[idx]) {
            combineRec(
                groups,
                idx + 1,
                melds0 + part.melds,
                tatsu0 + part.tatsu,
                heads0 + part.heads,
                meldsNeeded,
                bestHolder,
                getBest,
            )
            // -1 is the lowest score scoreParts can return, reached with all melds and a pair, so
            // nothing further can improve it.
            if (getBest() <= -1) return
        }
    }

    private fun regularFromParts(
        counts: IntArray,
        meldsNeeded: Int,
        s: Scratch,
    ): Int {
        for (i in 0 until 9) {
            s.chars[i] = counts[i]
            s.dots[i] = counts[i + 9]
            s.bams[i] = counts[i + 18]
        }
        for (i in 0 until 7) s.honors[i] = counts[27 + i]

        s.partGroups[0] = analyzeSuit(s.chars, s.suitWork)
        s.partGroups[1] = analyzeSuit(s.dots, s.suitWork)
        s.partGroups[2] = analyzeSuit(s.bams, s.suitWork)
        s.partGroups[3] = analyzeHonors(s.honors, s.honorWork)

        // The score of a hand with no melds, partials or pair, which is the upper bound.
        var best = meldsNeeded * 2
        combineRec(
            s.partGroups,
            0,
            0,
            0,
            0,
            meldsNeeded,
            bestHolder = { best = it },
            getBest = { best },
        )
        return best
    }

    /**
     * Fills tryTile with every tile type whose draw could help; the caller tests each one.
     */
    private fun collectAcceptanceTiles(
        player: PlayerState,
        remaining: IntArray,
        base: Int,
        tryTile: BooleanArray,
    ) {
        tryTile.fill(false)
        val open = Deficiency.countOpenMelds(player)
        val meldsNeeded = maxOf(0, 4 - open)
        regularDeficiencyFast(player.concealed, meldsNeeded)
        // 99 keeps either special shape from widening the candidate set when melds are open.
        val sp7 = if (open == 0) Deficiency.sevenPairsDeficiency(player.concealed) else 99
        val sp13 = if (open == 0) Deficiency.thirteenTerminalsDeficiency(player.concealed) else 99

        // Candidate draws: held tiles and their suit neighbours within two ranks
        for (t in 0 until 34) {
            if (player.concealed[t] <= 0) continue
            tryTile[t] = true
            // Only suited tiles have neighbours. Example: tile 12 (rank 3 of the second suit)
            // marks 10 through 14.
            if (t < 27) {
                val rank = t % 9
                val baseSuit = t - rank
                if (rank >= 1) tryTile[baseSuit + rank - 1] = true
                if (rank <= 7) tryTile[baseSuit + rank + 1] = true
                if (rank >= 2) tryTile[baseSuit + rank - 2] = true
                if (rank <= 6) tryTile[baseSuit + rank + 2] = true
            }
        }

        if (open == 0) {
            // Close enough to seven pairs means every tile type is tried.
            if (sp7 <= base + 2) tryTile.fill(true)
            else if (sp13 <= base + 2) {
                // Ranks 1 and 9 of each suit plus all seven honors.
                tryTile[0] = true
                tryTile[8] = true
                tryTile[9] = true
                tryTile[17] = true
                tryTile[18] = true
                tryTile[26] = true
                for (t in 27 until 34) tryTile[t] = true
            }
        }

        // Tiles with no copies left are never tried.
        for (t in 0 until 34) {
            if (remaining[t] <= 0) tryTile[t] = false
        }
    }
}
