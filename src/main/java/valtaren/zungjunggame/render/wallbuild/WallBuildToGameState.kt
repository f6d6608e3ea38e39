/*
 * Turns a finished wall build into an opening GameState. Hand tile types are read per seat from
 * the slots WallSlotLayout assigns for the break position. They are then laid into a 136-entry
 * wall order: the hands first, followed by the undealt tiles grouped by type in ascending order.
 * GameState.fromWallOrder builds the state from that order.
 */
package valtaren.zungjunggame.render.wallbuild

import valtaren.zungjunggame.engine.GameState

/**
 * 벽 배치(슬롯→타일타입) → 초기 [GameState].
 */
internal object WallBuildToGameState {

    /**
     * 좌석별 손패 슬롯의 타일 타입.
     * @return 좌석 0..3별 손패 타일 타입.
     */
    fun dealHandTypes(breakStackCount: Int, tileTypeAtSlot: (Int) -> Int): Array<IntArray> {
        // Break stack counts outside 2..12 throw IllegalArgumentException before any slot is read.
        require(breakStackCount in 2..12) { "breakStackCount $breakStackCount" }
        return Array(4) { sheet ->
            val slots = WallSlotLayout.dealHandSlotIds(breakStackCount, sheet)
            IntArray(slots.size) { i -> tileTypeAtSlot(slots[i]) }
        }
    }

    /**
     * 좌석 0→3 순으로 손패를 잇되 동가 마지막 1장은 53번째에 두고,
     * 남은 장을 타입 순으로 채운 136장 벽 순서.
     */
    fun wallOrderFromDeal(
        breakStackCount: Int,
        tileTypeAtSlot: (Int) -> Int,
        eastSeat: Int = 0
    ): IntArray {
        val dealt = dealHandTypes(breakStackCount, tileTypeAtSlot)
        // Maps any seat number, including negatives, into 0..3. For example, eastSeat -1 gives 3.
        val es = ((eastSeat % 4) + 4) % 4
        // The east hand must hold 14 tiles and each other hand 13, for 53 dealt tiles in total.
        require(dealt[es].size == 14) {
            "east hand size ${dealt[es].size}"
        }
        for (s in 0 until 4) {
            if (s != es) require(dealt[s].size == 13) { "seat $s hand size ${dealt[s].size}" }
        }

        val wall = IntArray(136)
        var w = 0
        for (seat in 0 until 4) {
            val hand = dealt[seat]
            // The east seat's last tile is held back here and written at index 52, after all other
            // hand tiles.
            val n = if (seat == es) hand.size - 1 else hand.size
            for (i in 0 until n) wall[w++] = hand[i]
        }
        wall[w++] = dealt[es].last()
        check(w == 53) { "dealt $w tiles" }

        // Each of the 34 types starts with four copies. Subtracting the dealt tiles leaves 83,
        // which fill indices 53..135 type by type, with all remaining type-0 tiles first.
        val remaining = IntArray(34) { 4 }
        for (seat in 0 until 4) {
            for (t in dealt[seat]) {
                require(t in 0 until 34) { "tile type $t" }
                remaining[t]--
                require(remaining[t] >= 0) { "over-dealt type $t" }
            }
        }
        for (t in 0 until 34) {
            repeat(remaining[t]) { wall[w++] = t }
        }
        check(w == 136) { "wall filled $w / 136" }
        return wall
    }

    fun openingState(
        deal: WallBuildDeal,
        eastSeat: Int = 0,
        allowChickenHands: Boolean = false
    ): GameState = openingState(deal.stackCount, { slot -> deal.slotToTile[slot] / 4 }, eastSeat, allowChickenHands)

    fun openingState(
        breakStackCount: Int,
        tileTypeAtSlot: (Int) -> Int,
        eastSeat: Int = 0,
        allowChickenHands: Boolean = false
    ): GameState {
        val wallOrder = wallOrderFromDeal(breakStackCount, tileTypeAtSlot, eastSeat)
        return GameState.fromWallOrder(wallOrder, eastSeat, allowChickenHands)
    }

    /** 분배 후 라이브 벽 장수. */
    fun liveWallAfterDeal(): Int = 69
}
