/*
 * Tests whether a count array indexed by tile (34 entries) forms a winning shape: one pair plus a
 * given number of pungs and chows, seven pairs, thirteen terminals, or a nine-gates suit.
 * canDecompose and traverseDecompositions both copy the counts and run the same recursive
 * backtracking search. That search removes a pair or set at the lowest remaining tile, recurses,
 * and then restores the counts. canDecompose stops at the first complete split.
 * traverseDecompositions visits every split and reports sets entered and left, and each finished
 * split, through callbacks. Indexes below 27 are suited tiles in runs of nine, so a chow can only
 * start at positions 0–6 of a run.
 */
package valtaren.zungjunggame.engine

internal object HuCheck {
    internal enum class SetType {
        Pung,
        Chow,
    }

    internal data class ConcealedSet(
        val type: SetType = SetType.Pung,
        val baseTile: TileIndex = -1,
    )

    internal data class DecompositionTraversal(
        val onSetEnter: ((ConcealedSet) -> Unit)? = null,
        val onSetExit: ((ConcealedSet) -> Unit)? = null,
        val onLeaf: ((List<ConcealedSet>, TileIndex) -> Unit)? = null,
    )

    fun traverseDecompositions(
        counts: IntArray,
        setsNeeded: Int,
        traversal: DecompositionTraversal,
    ): Boolean {
        /**
         * At most four sets are accepted; an out-of-range value returns false before any callback
         * runs.
         */
        if (setsNeeded !in 0..4) return false
        var found = false
        /**
         * The search subtracts from counts and adds them back, so it runs on a copy to leave the
         * caller's array unchanged.
         */
        val working = counts.copyOf()
        val currentSets = ArrayList<ConcealedSet>(setsNeeded)
        var pairTile = -1
        /**
         * No stop condition is passed here, so every split is visited. onLeaf gets the live
         * currentSets list, which later backtracking changes, so a callback must copy it to keep
         * it.
         */
        collectDecompositions(
            counts = working,
            pos = 0,
            setsNeeded = setsNeeded,
            needPair = true,
            currentSets = currentSets,
            getPair = { pairTile },
            setPair = { pairTile = it },
            onSetEnter = { traversal.onSetEnter?.invoke(it) },
            onSetExit = { traversal.onSetExit?.invoke(it) },
            onLeaf = {
                found = true
                traversal.onLeaf?.invoke(currentSets, pairTile)
            },
        )
        return found
    }

    private fun isSuited(tile: TileIndex): Boolean = tile < 27

    private fun suitPos(tile: TileIndex): Int = tile % 9

    /**
     * The stopWhenFound check makes every recursion level return right after the first leaf, so at
     * most one split is completed.
     */
    fun canDecompose(counts: IntArray, setsNeeded: Int): Boolean {
        if (setsNeeded !in 0..4) return false
        var found = false
        val working = counts.copyOf()
        var pairTile = -1
        collectDecompositions(
            counts = working,
            pos = 0,
            setsNeeded = setsNeeded,
            needPair = true,
            currentSets = ArrayList(setsNeeded),
            getPair = { pairTile },
            setPair = { pairTile = it },
            onSetEnter = {},
            onSetExit = {},
            onLeaf = { found = true },
            stopWhenFound = { found },
        )
        return found
    }

    /**
     * A count of 4 counts as two pairs. For example, counts 4,2,2,2,2,2 give seven pairs. Any tile
     * with 1 or 3 copies rejects the hand at once.
     */
    fun isSevenPairsHand(counts: IntArray): Boolean {
        var pairCount = 0
        counts.forEach { count ->
            when (count) {
                0 -> {}
                2 -> pairCount++
                4 -> pairCount += 2
                else -> return false
            }
        }
        return pairCount == 7
    }

    fun isThirteenTerminalsHand(counts: IntArray): Boolean {
        var excessPairs = 0

        // Each terminal/honor tile must appear once or twice; exactly one may be doubled.
        fun check(tile: TileIndex): Boolean {
            val n = counts[tile]
            // Accepts only a count of 1 or 2.
            if (n - 1 !in 0..1) return false
            excessPairs += n - 1
            return true
        }

        if (!check(0)) return false
        if (!check(8)) return false
        if (!check(9)) return false
        if (!check(17)) return false
        if (!check(18)) return false
        if (!check(26)) return false
        if (!check(27)) return false
        if (!check(28)) return false
        if (!check(29)) return false
        if (!check(30)) return false
        if (!check(31)) return false
        if (!check(32)) return false
        if (!check(33)) return false
        // Exactly one of the thirteen checked tiles may be held twice.
        return excessPairs == 1
    }

    /**
     * Requires the shape 3,1,1,1,1,1,1,1,3 within the suit plus exactly one extra tile. For
     * example, 3,1,1,1,2,1,1,1,3 gives extras = 1 and passes.
     */
    fun isNineGatesSuit(counts: IntArray, suit: Int): Boolean {
        if (suit !in 0..2) return false
        val base = suit * 9
        var extras = 0
        run {
            val n = counts[base]
            if (n - 3 !in 0..1) return false
            extras += n - 3
        }
        for (rank in 1..7) {
            val n = counts[base + rank]
            if (n - 1 !in 0..1) return false
            extras += n - 1
        }
        run {
            val n = counts[base + 8]
            if (n - 3 !in 0..1) return false
            extras += n - 3
        }
        return extras == 1
    }

    // Recursively splits the remaining tiles into one pair plus pungs and chows,
    // restoring the counts after each branch.
    private fun collectDecompositions(
        counts: IntArray,
        pos: TileIndex,
        setsNeeded: Int,
        needPair: Boolean,
        currentSets: ArrayList<ConcealedSet>,
        getPair: () -> TileIndex,
        setPair: (TileIndex) -> Unit,
        onSetEnter: (ConcealedSet) -> Unit,
        onSetExit: (ConcealedSet) -> Unit,
        onLeaf: () -> Unit,
        stopWhenFound: () -> Boolean = { false },
    ) {
        var p = pos
        // The lowest remaining tile must belong to the pair, to a pung, or to a chow starting
        // there, so only those choices are tried at p.
        while (p < 34 && counts[p] == 0) p++
        if (p == 34) {
            // A split counts only when every tile is used, no sets remain and the pair has been
            // taken.
            if (setsNeeded == 0 && !needPair) onLeaf()
            return
        }
        if (stopWhenFound()) return
        if (needPair && counts[p] >= 2) {
            counts[p] -= 2
            setPair(p)
            collectDecompositions(
                counts, p, setsNeeded, false, currentSets, getPair, setPair,
                onSetEnter,
                onSetExit,
                onLeaf,
                stopWhenFound,
            )
            // Clears the pair before the set branches, so they run without a pair until one is
            // chosen deeper down.
            setPair(-1)
            counts[p] += 2
            if (stopWhenFound()) return
        }
        if (setsNeeded > 0) {
            if (counts[p] >= 3) {
                val set = ConcealedSet(SetType.Pung, p)
                counts[p] -= 3
                currentSets.add(set)
                onSetEnter(set)
                collectDecompositions(
                    counts, p, setsNeeded - 1, needPair, currentSets, getPair, setPair,
                    onSetEnter,
                    onSetExit,
                    onLeaf,
                    stopWhenFound,
                )
                onSetExit(set)
                currentSets.removeAt(currentSets.lastIndex)
                counts[p] += 3
                if (stopWhenFound()) return
            }
            // suitPos <= 6 keeps p+1 and p+2 in the same run of nine. Index 7 is rejected because
            // its p+2 would be 9, the start of the next run.
            if (isSuited(p) && suitPos(p) <= 6 && counts[p + 1] >= 1 && counts[p + 2] >= 1) {
                val set = ConcealedSet(SetType.Chow, p)
                counts[p]--
                counts[p + 1]--
                counts[p + 2]--
                currentSets.add(set)
                onSetEnter(set)
                collectDecompositions(
                    counts, p, setsNeeded - 1, needPair, currentSets, getPair, setPair,
                    onSetEnter,
                    onSetExit,
                    onLeaf,
                    stopWhenFound,
                )
                onSetExit(set)
                currentSets.removeAt(currentSets.lastIndex)
                counts[p]++
                counts[p + 1]++
                counts[p + 2]++
            }
        }
    }
}
