/*
 * Builds, for each requested discard, the tiles that would then complete the hand, with their
 * unseen counts and positive scores, and memoizes the result. assess turns the discard list into a
 * 0/1 set. It compares that set, the hand arrays, the unseen counts, the seat, the East seat and
 * the chicken flag with stored copies, and a match returns the stored table. A miss stores the new
 * key, clears both caches and runs compute, which edits one reused scratch hand per discard and
 * scores it through scoreFor. All this state lives in the single object and is shared by every
 * call.
 */
package valtaren.zungjunggame.engine

/**
 * Returns hand scores for each `(discard → wait tile)` pair used by the bot.
 *
 * After the discard, a **wait** is a tile from [DeficiencyFast.acceptanceTiles] whose
 * unseen count is positive and which completes the hand. [DiscardWait.count]
 * is the number of unseen copies of that wait. [DiscardWait.score] is the hand score
 * when winning on that wait.
 *
 * Waits whose score is not positive are omitted.
 */
internal object DiscardWaits {

    /**
     * Cached result when [assess] is called again with the same hand snapshot and unseen field.
     */
    private var haveMemo = false
    private var memoChicken = false

    /** Reused snapshot copy; hot path avoids per-discard [PlayerState] allocations. */
    private val scratch = PlayerState()

    private val accept = BooleanArray(34)

    /**
     * Deficiency results shared across all discards of one compute run; cleared on every memo miss
     * in assess.
     */
    private val defCache = HashMap<Long, Int>()

    fun assess(
        player: PlayerState,
        discardTypes: IntArray,
        unseen: IntArray,
        playerIndex: Int,
        eastSeat: Int,
        allowChickenHands: Boolean
    ): DiscardWaitTable {
        // Must run before memoMatches and storeMemo, since both read this set. Duplicates and
        // out-of-range types collapse: [5, 5, 40] leaves only index 5 set.
        incomingDiscards.fill(0)
        for (x in discardTypes) {
            if (x in 0..33) incomingDiscards[x] = 1
        }

        if (haveMemo && memoMatches(player, unseen, playerIndex, eastSeat, allowChickenHands)) {
            return memoTable
        }

        storeMemo(player, unseen, playerIndex, eastSeat, allowChickenHands)
        // Score keys leave out playerIndex and eastSeat, and only the seat wind enters them, so
        // cached entries are valid only for the key stored just above.
        defCache.clear()
        scoreCache.clear()

        memoTable = compute(player, discardTypes, unseen, playerIndex, eastSeat, allowChickenHands)
        return memoTable
    }

    private var memoTable: DiscardWaitTable = DiscardWaitTable.empty

    private val memoConcealed = IntArray(34)
    private val memoOpenChows = IntArray(21)
    private val memoPungsKongs = IntArray(34)
    private val memoUnseen = IntArray(34)
    private val memoDiscards = IntArray(34)
    private var memoSeat = -1
    private var memoEast = -1

    private fun memoMatches(
        player: PlayerState,
        unseen: IntArray,
        playerIndex: Int,
        eastSeat: Int,
        allowChickenHands: Boolean
    ): Boolean {
        if (memoSeat != playerIndex || memoEast != eastSeat || memoChicken != allowChickenHands) return false
        if (!memoConcealed.contentEquals(player.concealed)) return false
        if (!memoOpenChows.contentEquals(player.openChows)) return false
        if (!memoPungsKongs.contentEquals(player.pungsKongs)) return false
        if (!memoUnseen.contentEquals(unseen)) return false
        return memoDiscards.contentEquals(incomingDiscards)
    }

    private fun storeMemo(
        player: PlayerState,
        unseen: IntArray,
        playerIndex: Int,
        eastSeat: Int,
        allowChickenHands: Boolean
    ) {
        player.concealed.copyInto(memoConcealed)
        player.openChows.copyInto(memoOpenChows)
        player.pungsKongs.copyInto(memoPungsKongs)
        unseen.copyInto(memoUnseen)
        incomingDiscards.copyInto(memoDiscards)
        memoSeat = playerIndex
        memoEast = eastSeat
        memoChicken = allowChickenHands
        haveMemo = true
    }

    /** Scratch-only: scoring reads meld tables + [PlayerState.concealed] of this hand. */
    private fun compute(
        player: PlayerState,
        discardTypes: IntArray,
        unseen: IntArray,
        playerIndex: Int,
        eastSeat: Int,
        allowChickenHands: Boolean
    ): DiscardWaitTable {
        val blockSig = meldSignature(player)
        val seatW = SeatWinds.tileForPlayer(playerIndex, eastSeat)

        val byDiscard = HashMap<Int, List<DiscardWait>>()
        for (discardType in discardTypes) {
            // Skips types outside 0..33 and tiles the hand does not hold.
            if (discardType !in 0..33 || player.concealed[discardType] <= 0) continue

            // Resets scratch from the real hand for each discard so edits from the previous
            // discard do not carry over.
            scratch.copyFrom(player)
            scratch.concealed[discardType]--
            scratch.activeConcealedTileCount = -1
            val def = DeficiencyFast.handDeficiencyCached(scratch, defCache)
            // Only discards that leave deficiency exactly 0 are examined; any other discard gets
            // no entry.
            if (def != 0) continue
            DeficiencyFast.acceptanceTiles(scratch, unseen, def, accept)

            var waits: ArrayList<DiscardWait>? = null

            for (wt in 0 until 34) {
                if (!accept[wt] || unseen[wt] <= 0) continue
                // Adds one copy of the wait; each path below removes it again so scratch returns
                // to the post-discard hand.
                scratch.concealed[wt]++
                scratch.activeConcealedTileCount = -1
                // A deficiency of -1 is the only value taken as a completed hand here.
                if (DeficiencyFast.handDeficiencyCached(scratch, defCache) != -1) {
                    scratch.concealed[wt]--
                    continue
                }
                val score = scoreFor(scratch, playerIndex, eastSeat, seatW, blockSig, allowChickenHands)
                scratch.concealed[wt]--
                if (score <= 0) continue
                if (waits == null) waits = ArrayList()
                waits.add(DiscardWait(wt, unseen[wt], score))
            }

            if (waits != null) {
                byDiscard[discardType] = waits
            }
        }
        // Discards with no positive-scoring wait are absent from the map.
        return DiscardWaitTable(byDiscard)
    }

    private val incomingDiscards = IntArray(34)

    private val scoreCache = HashMap<Long, Int>()

    private fun scoreFor(
        ps: PlayerState,
        playerIndex: Int,
        eastSeat: Int,
        seatW: Int,
        blockSig: Long,
        allowChickenHands: Boolean
    ): Int {
        val ph = DeficiencyFast.hashConcealed(ps.concealed)
        // The seat wind is shifted 40 bits and the chicken flag xors in a fixed salt, so both are
        // mixed into the key alongside the meld and concealed hashes.
        val key = blockSig xor ph xor (seatW.toLong() shl 40) xor (if (allowChickenHands) CHICKEN_SALT else 0L)
        scoreCache[key]?.let { return it }
        val s = Scoring.computeHandScoreDetails(
            ps,
            playerIndex,
            eastSeat,
            allowChickenHands
        ).totalScore
        scoreCache[key] = s
        return s
    }

    private const val CHICKEN_SALT = -7046029254386353131L

    /**
     * Folds every open-chow and pung/kong entry, each offset by one, into a 64-bit value by xor
     * then multiply, so the result depends on each array position and not just on the totals.
     */
    private fun meldSignature(player: PlayerState): Long {
        var h = -3750763034362895579L
        for (c in player.openChows) h = (h xor (c + 1).toLong()) * 0x100000001b3L
        for (c in player.pungsKongs) h = (h xor (c + 1).toLong()) * 0x100000001b3L
        return h
    }
}
