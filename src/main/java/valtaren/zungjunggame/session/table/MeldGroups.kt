/*
 * Converts melds between the engine's PlayerState and display MeldGroup lists, in both directions.
 * expandMelds walks each recorded meld and builds chows through chowFirstTile and sets through the
 * pungsKongs state, rotating one tile at the position that relativeSeat and sidewaysIndex give for
 * the seat it was claimed from. toPlayerState goes the other way: it counts concealed and drawn
 * tiles, then works out each meld's kind and value from its tile types, and passes no claim seat
 * on. Tile types run 0..33, with 0..26 forming three suits of nine.
 */
package valtaren.zungjunggame.session.table

import valtaren.zungjunggame.engine.PlayerState

/**
 * meldKind 0 is a chow; 1 is a set whose pungsKongs state gives 1 for a pung, 2 for an open kong
 * and 3 for a concealed kong; any other value throws.
 */
fun expandMelds(player: PlayerState, ownerSeat: Int = 0): List<MeldGroup> {
    val groups = ArrayList<MeldGroup>(player.meldCount)
    for (i in 0 until player.meldCount) {
        when (player.meldKind[i]) {
            0 -> {
                val first = chowFirstTile(player.meldValue[i])
                val claimed = player.meldClaimTile[i]
                val rel = relativeSeat(ownerSeat, player.meldFrom[i])
                groups.add(MeldGroup(buildOpenChowTiles(first, claimed, rel)))
            }
            1 -> {
                val tile = player.meldValue[i]
                val from = player.pungKongCalledFrom[tile]
                // An unknown source (from < 0) falls back to 3, which sidewaysIndex maps to
                // position 0 just like seat offset 0.
                val rel = if (from >= 0) relativeSeat(ownerSeat, from) else 3
                when (player.pungsKongs[tile]) {
                    1 -> groups.add(MeldGroup(buildOpenSetTiles(tile, 3, rel)))
                    2 -> groups.add(MeldGroup(buildOpenSetTiles(tile, 4, rel)))
                    3 -> groups.add(MeldGroup(buildConcealedKongTiles(tile)))
                    else -> error("meld $i set of tile $tile has no pungsKongs state")
                }
            }
            else -> error("unexpected meld kind ${player.meldKind[i]} at slot $i")
        }
    }
    return groups
}

// Rebuilds a player state from the visible seat; null when the concealed tiles are hidden.
fun SeatView.toPlayerState(): PlayerState? {
    val concealed = concealedTiles ?: return null
    val ps = PlayerState()
    for (t in concealed) {
        // Tile types outside 0..33 are skipped without error.
        if (t in 0 until 34) ps.concealed[t]++
    }
    if (hasDrawnTile) {
        if (drawnTile in 0 until 34) ps.concealed[drawnTile]++
    }
    for (group in melds) {
        val tiles = group.tiles
        // Only the first four meld groups are recorded; any further groups are ignored.
        if (ps.meldCount >= 4) break
        if (tiles.size == 3) {
            val t0 = tiles[0].tileType
            val t1 = tiles[1].tileType
            val t2 = tiles[2].tileType
            if (t0 == t1 && t1 == t2 && t0 in 0 until 34) {
                ps.recordMeldExposure(1, t0, setState = 1)
            } else if (t0 in 0 until 27 && t1 in 0 until 27 && t2 in 0 until 27) {
                val low = minOf(t0, t1, t2)
                val idx = (low / 9) * 7 + (low % 9)
                if (idx in 0 until 21) ps.recordMeldExposure(0, idx)
            }
        } else if (tiles.size == 4) {
            val t0 = tiles[0].tileType
            if (t0 in 0 until 34) {
                // Four face-up tiles make an open kong; any face-down tile makes a concealed kong,
                // matching the layout from buildConcealedKongTiles.
                if (tiles.all { it.open }) {
                    ps.recordMeldExposure(1, t0, setState = 2)
                } else {
                    ps.recordMeldExposure(1, t0, setState = 3)
                }
            }
        }
    }
    return ps
}

// Seat offset of otherSeat as seen from ownerSeat, in 0..3.
fun relativeSeat(ownerSeat: Int, otherSeat: Int): Int = ((otherSeat - ownerSeat) % 4 + 4) % 4

// Position of the rotated tile in an n-tile meld, depending on which seat the tile came from.
fun sidewaysIndex(relativeFrom: Int, n: Int): Int {
    require(n >= 1)
    // Offset 1 puts the rotated tile last and offset 2 puts it in the middle, e.g. n = 4 gives
    // index 3/2 = 1.
    return when (relativeFrom) {
        1 -> n - 1
        2 -> (n - 1) / 2
        else -> 0
    }
}

/**
 * The two outer tiles lie face down and the middle two face up, and none is rotated.
 */
fun buildConcealedKongTiles(tile: Int): List<MeldTile> = listOf(
    MeldTile(tile, false, false),
    MeldTile(tile, true, false),
    MeldTile(tile, true, false),
    MeldTile(tile, false, false),
)

fun buildOpenSetTiles(tile: Int, n: Int, relativeFrom: Int): List<MeldTile> {
    val side = sidewaysIndex(relativeFrom, n)
    return List(n) { i -> MeldTile(tile, open = true, rotated = i == side) }
}

fun buildOpenChowTiles(first: Int, claimedTile: Int, relativeFrom: Int): List<MeldTile> {
    val tiles = intArrayOf(first, first + 1, first + 2)
    // The claimed tile must lie inside the run, otherwise this throws.
    require(claimedTile in tiles[0]..tiles[2]) {
        "claimed tile $claimedTile not in chow $first-${first + 2}"
    }
    val side = sidewaysIndex(relativeFrom, 3)
    // The claimed tile takes the rotated slot and the other two fill the rest in ascending order,
    // e.g. first 3, claimed 4, offset 1 gives [3, 5, 4].
    val others = tiles.filter { it != claimedTile }
    val ordered = IntArray(3)
    ordered[side] = claimedTile
    var oi = 0
    for (i in 0 until 3) {
        if (i != side) ordered[i] = others[oi++]
    }
    return List(3) { i -> MeldTile(ordered[i], open = true, rotated = i == side) }
}

// Chow index enumerates 7 starting ranks in each of the 3 suits.
fun chowFirstTile(chowIndex: Int): Int {
    // For example, index 15 gives suit 2 and position 1, which is tile 19.
    require(chowIndex in 0 until 21)
    val suit = chowIndex / 7
    val pos = chowIndex % 7
    return suit * 9 + pos
}
