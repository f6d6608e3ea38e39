package valtaren.zungjunggame.render.wallbuild

import valtaren.zungjunggame.platform.newRandom
import kotlin.random.Random

/**
 * Invented wall-build scenario: two die faces and a 136-slot wall mapping.
 *
 * [slotToTile] maps each wall slot to the tile sitting there; it must be a
 * permutation of `0..135`.
 */
data class WallBuildDeal(
    val faceA: Int,
    val faceB: Int,
    val slotToTile: IntArray,
) {
    /**
     * Rejects out-of-range dice, a wrong-length mapping, and any duplicate or out-of-range tile,
     * so every constructed deal holds a full permutation of 0..135. Checking size first keeps the
     * seen array and the mapping the same length, so one pass suffices.
     */
    init {
        require(faceA in 1..6 && faceB in 1..6) { "dice faces must be 1..6 (got $faceA, $faceB)" }
        require(slotToTile.size == 136) {
            "wall mapping size ${slotToTile.size}, expected 136"
        }
        val seen = BooleanArray(136)
        for (v in slotToTile) {
            require(v in 0 until 136 && !seen[v]) {
                "wall mapping must be a permutation of 0..135"
            }
            seen[v] = true
        }
    }

    /**
     * Sum of two faces already checked to be 1..6, so it is always 2..12, for example 3 + 5 = 8
     * stacks; the clamp never changes the value.
     */
    val stackCount: Int get() = (faceA + faceB).coerceIn(2, 12)

    /**
     * The array is copied so the new deal does not share slotToTile with this one; the data-class
     * copy would share the same array.
     */
    fun copyDeep(): WallBuildDeal = WallBuildDeal(
        faceA = faceA,
        faceB = faceB,
        slotToTile = slotToTile.copyOf(),
    )

    /**
     * Compares the mapping by content; the data-class default compares the arrays by reference, so
     * two equal deals with separate arrays would differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WallBuildDeal) return false
        return faceA == other.faceA && faceB == other.faceB && slotToTile.contentEquals(other.slotToTile)
    }

    override fun hashCode(): Int =
        31 * (31 * faceA + faceB) + slotToTile.contentHashCode()

    companion object {
        /**
         * Picks dice and shuffles all 136 tiles into wall slots
         * (Fisher–Yates), returning the resulting deal.
         */
        fun invent(rng: Random = newRandom()): WallBuildDeal {
            // nextInt's upper bound is exclusive, so each face is 1..6.
            val faceA = rng.nextInt(1, 7)
            val faceB = rng.nextInt(1, 7)
            val perm = IntArray(136) { it }
            for (i in 135 downTo 1) {
                // j is drawn from 0..i inclusive, which keeps the shuffle uniform; a bound of i
                // would never leave a tile in place.
                val j = rng.nextInt(i + 1)
                val tmp = perm[i]
                perm[i] = perm[j]
                perm[j] = tmp
            }
            return WallBuildDeal(faceA, faceB, perm)
        }
    }
}
