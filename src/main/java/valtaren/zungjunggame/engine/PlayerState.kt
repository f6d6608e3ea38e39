/*
 * Keeps the mutable tile state of one player: concealed counts per tile type, open chows per chow
 * index, pung and kong state per tile type, and a log of up to four open melds filled by
 * recordMeldExposure. It also caches the list of tile types with a nonzero concealed count.
 * ensureActiveConcealedTiles builds that cache, and onConcealedCountChanged must then be called
 * after each concealed count change to keep it current. copyFrom and copy carry the whole state,
 * cache included, while clear resets it.
 */
package valtaren.zungjunggame.engine

class PlayerState {
    companion object {
        const val MAX_OPEN_MELDS = 4

        const val MELD_CHOW = 0
        const val MELD_SET = 1

        /**
         * Values stored in pungsKongs; PK_NONE marks a tile type with no exposed set.
         */
        const val PK_NONE = 0
        const val PK_OPEN_PUNG = 1
        const val PK_OPEN_KONG = 2
        const val PK_CONCEALED_KONG = 3
    }

    val concealed = IntArray(34)
    val openChows = IntArray(21)
    val pungsKongs = IntArray(34)

    /**
     * Per tile type; -1 when unset.
     */
    val pungKongCalledFrom = IntArray(34) { -1 }

    /** Open melds in order; only [meldCount] entries are valid. */
    var meldCount = 0

    val meldKind = IntArray(MAX_OPEN_MELDS)
    val meldValue = IntArray(MAX_OPEN_MELDS)
    val meldClaimTile = IntArray(MAX_OPEN_MELDS)
    val meldFrom = IntArray(MAX_OPEN_MELDS)
    val activeConcealedTiles = IntArray(34)

    /** Number of valid entries in [activeConcealedTiles]; -1 while the cache is not built. */
    var activeConcealedTileCount = -1

    /**
     * Records a new open exposure. [MELD_CHOW] increments `openChows[value]`. [MELD_SET] sets
     * `pungsKongs[value]` to [setState].
     */
    fun recordMeldExposure(
        kind: Int,
        value: Int,
        claimTile: Int = -1,
        from: Int = -1,
        setState: Int = PK_NONE,
    ) {
        // The log check comes first, so a fifth exposure throws before any count or set state is
        // touched.
        if (meldCount >= MAX_OPEN_MELDS) throw IllegalArgumentException("meld log full")
        when (kind) {
            MELD_CHOW -> {
                require(value in 0 until 21) { "chow index $value" }
                openChows[value]++
            }
            MELD_SET -> {
                require(value in 0 until 34) { "tile type $value" }
                require(setState != PK_NONE) { "set of tile $value without pungsKongs state" }
                pungsKongs[value] = setState
            }
            else -> throw IllegalArgumentException("meld kind $kind")
        }
        // The log entry is written only after the kind-specific update has passed its checks, so a
        // rejected value leaves meldCount unchanged.
        val i = meldCount
        meldKind[i] = kind
        meldValue[i] = value
        meldClaimTile[i] = claimTile
        meldFrom[i] = from
        meldCount = i + 1
    }

    /**
     * Promote an exposed open pung to an exposed open kong (add-kong). Caller must have [PK_OPEN_PUNG] on [tile].
     */
    fun promoteMeldToKong(tile: Int) {
        require(pungsKongs[tile] == PK_OPEN_PUNG) { "tile $tile is not an open pung" }
        pungsKongs[tile] = PK_OPEN_KONG
    }

    /** Clears concealed counts and all open melds. */
    fun clear() {
        // The meld arrays keep their old entries; resetting meldCount is enough because only the
        // first meldCount entries are read. The cache is marked unbuilt rather than emptied.
        concealed.fill(0)
        openChows.fill(0)
        pungsKongs.fill(PK_NONE)
        pungKongCalledFrom.fill(-1)
        meldCount = 0
        activeConcealedTileCount = -1
    }

    /** Deep copy: concealed counts and all open-meld slots (entries past [meldCount] are copied but ignored). */
    fun copy(): PlayerState = PlayerState().also { dest ->
            dest.copyFrom(this)
    }

    fun copyFrom(source: PlayerState) {
        source.concealed.copyInto(concealed)
        source.openChows.copyInto(openChows)
        source.pungsKongs.copyInto(pungsKongs)
        source.pungKongCalledFrom.copyInto(pungKongCalledFrom)
        source.meldKind.copyInto(meldKind)
        source.meldValue.copyInto(meldValue)
        source.meldClaimTile.copyInto(meldClaimTile)
        source.meldFrom.copyInto(meldFrom)
        meldCount = source.meldCount
        source.activeConcealedTiles.copyInto(activeConcealedTiles)
        activeConcealedTileCount = source.activeConcealedTileCount
    }

    fun ensureActiveConcealedTiles() {
        if (activeConcealedTileCount >= 0) return
        rebuildActiveConcealedTiles()
    }

    fun onConcealedCountChanged(tile: Int, oldCount: Int, newCount: Int) {
        require(tile in 0 until 34)
        // Nothing is done while the cache is unbuilt, since the next ensureActiveConcealedTiles
        // rebuilds it from concealed. A change between two positive counts, such as 2 to 3, also
        // leaves the list as is.
        if (activeConcealedTileCount < 0 || oldCount == newCount) return
        // A tile going from 0 to a positive count is appended: with a count of 3 it lands at index
        // 3 and the count becomes 4. At most 34 types can be listed.
        if (oldCount == 0 && newCount > 0) {
            activeConcealedTiles[activeConcealedTileCount++] = tile
            return
        }
        if (oldCount > 0 && newCount == 0) {
            var i = 0
            while (i < activeConcealedTileCount) {
                if (activeConcealedTiles[i] == tile) {
                    // Removal swaps the last entry into the freed slot, so list order is not kept:
                    // removing tile 7 from [2, 7, 9] gives [2, 9].
                    activeConcealedTiles[i] = activeConcealedTiles[activeConcealedTileCount - 1]
                    activeConcealedTileCount--
                    return
                }
                i++
            }
            // Reaching here means the cache and the concealed counts disagree.
            error("Expected tile $tile in active concealed tile cache")
        }
    }

    private fun rebuildActiveConcealedTiles() {
        activeConcealedTileCount = 0
        var tile = 0
        while (tile < 34) {
            if (concealed[tile] > 0) {
                activeConcealedTiles[activeConcealedTileCount++] = tile
            }
            tile++
        }
    }
}
