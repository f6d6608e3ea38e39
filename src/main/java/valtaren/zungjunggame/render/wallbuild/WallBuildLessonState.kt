package valtaren.zungjunggame.render.wallbuild

import valtaren.zungjunggame.platform.newRandom
import kotlin.random.Random

/**
 * Dice roll and wall mapping state for the wall-build lesson.
 *
 * The wall mapping is a permutation of the 136 tiles: slot → tile.
 */
class WallBuildLessonState {

    var faceA: Int? = null
        private set

    var faceB: Int? = null
        private set

    private var slotToTile: IntArray? = null

    val hasRoll: Boolean get() = faceA != null && faceB != null

    val hasWallMapping: Boolean get() = slotToTile != null

    /** Stack count = faceA + faceB, clamped 2..12. 0 if not rolled yet. */
    val stackCount: Int
        get() {
            val a = faceA ?: return 0
            val b = faceB ?: return 0
            // With faces in 1..6 the sum is already 2..12; the clamp only bounds it.
            return (a + b).coerceIn(2, 12)
        }

    fun commit(a: Int, b: Int) {
        require(a in 1..6 && b in 1..6) { "dice faces must be 1..6 (got $a, $b)" }
        faceA = a; faceB = b
    }

    /** Install an explicit slot -> tile mapping. Validates the permutation. */
    fun commitWallMapping(mapping: IntArray) {
        // Exactly 136 slots; each value 0..135 must appear once, so duplicates or out-of-range
        // values fail before any state changes.
        require(mapping.size == 136) { "wall mapping size ${mapping.size}, expected 136" }
        val seen = BooleanArray(136)
        for (v in mapping) {
            require(v in 0..135 && !seen[v]) { "wall mapping must be a permutation of 0..135" }
            seen[v] = true
        }
        // Stores a copy, so later edits to the caller's array do not alter the installed mapping.
        slotToTile = mapping.copyOf()
    }

    /** Shuffle a fresh slot mapping unless one is already installed. */
    fun ensureShuffledWallMapping(rng: Random = newRandom()) {
        // An installed mapping is kept as is; call clear() first to reshuffle.
        if (slotToTile != null) return
        val perm = IntArray(136) { it }
        // Fisher–Yates shuffle: j is drawn from 0..i inclusive, giving each permutation equal
        // chance.
        for (i in 135 downTo 1) {
            val j = rng.nextInt(i + 1)
            val tmp = perm[i]; perm[i] = perm[j]; perm[j] = tmp
        }
        slotToTile = perm
    }

    /** Look up the tile for a given wall slot. */
    fun tileAtSlot(slot: Int): Int {
        // Throws when no mapping has been committed, shuffled or installed yet.
        val map = slotToTile ?: throw IllegalArgumentException("wall mapping not established")
        require(slot in 0..map.lastIndex) { "slot $slot out of range" }
        return map[slot]
    }

    fun clearRoll() { faceA = null; faceB = null }

    /** Reset everything. */
    fun clear() { clearRoll(); slotToTile = null }

    /** Faces and stack count, or null if not rolled yet. */
    fun facesOrNull(): Triple<Int, Int, Int>? {
        val a = faceA ?: return null
        val b = faceB ?: return null
        return Triple(a, b, (a + b).coerceIn(2, 12))
    }

    /** Export the full deal, or null before both a roll and a wall mapping exist. */
    fun exportDeal(): WallBuildDeal? {
        val a = faceA ?: return null
        val b = faceB ?: return null
        val map = slotToTile ?: return null
        // Returns a copy so the exported deal cannot change this state.
        return WallBuildDeal(a, b, map.copyOf())
    }

    /** Replace the roll and mapping state by the given deal. */
    fun installDeal(deal: WallBuildDeal) {
        // No validation here, unlike commit and commitWallMapping; the deal's values are taken as
        // they are.
        faceA = deal.faceA
        faceB = deal.faceB
        slotToTile = deal.slotToTile.copyOf()
    }
}
