/*
 * Places the 136 wall tiles of the wall-building lesson, first as a formed or pushed square wall
 * and then as the dead wall, dealt stacks and lined-up hands, by setting per-tile targets through
 * WallSlotLayout poses. Every slot is resolved to a tile index through the lesson's wall mapping,
 * which is either shuffled or built from the tiles' current heap positions. The push layout writes
 * wall targets first and then overwrites the targets of tiles pulled out for overlays, so the call
 * order decides the final pose. Staggered motion and handoff export then read those targets and
 * positions back.
 */
package valtaren.zungjunggame.render.wallbuild

import kotlin.comparisons.compareBy
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

object WallBuildWallLayouts {

    /**
     * Flags for which deal stages the pushed layout draws on top of the wall; most take effect
     * only once a break stack count above zero is known.
     */
    data class PushOverlays(
        val showDeadWall: Boolean,
        val showDealHands: Boolean,
        val showDeal13thTile: Boolean,
        val showDeal14thEast: Boolean,
        val showLookHands: Boolean,
        val showSortHands: Boolean,
    )

    /**
     * Length of one deal step, used both as each tile's move duration and as the delay between
     * successive takes.
     */
    const val DEAL_BLOCK_DURATION = 0.55f

    /**
     * Makes sure a slot-to-tile mapping exists before reading it, so callers can look up slots in
     * any order without setting up the mapping first.
     */
    fun tileInSlot(lesson: WallBuildLessonState, slot: Int): Int {
        lesson.ensureShuffledWallMapping()
        return lesson.tileAtSlot(slot)
    }

    /**
     * With fromHeap false the existing shuffled mapping places tiles; with fromHeap true a new
     * mapping is built from where the tiles currently lie and committed to the lesson.
     */
    fun layoutWall(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        m: WallSlotLayout.Metrics,
        fromHeap: Boolean,
    ) {
        // 4 sides by 17 stacks by 2 floors covers all 136 slots, each filled from the lesson
        // mapping.
        if (!fromHeap) {
            lesson.ensureShuffledWallMapping()
            for (side in 0 until 4) {
                for (alongI in 0 until 17) {
                    val u = WallSlotLayout.formedUpperPose(side, alongI, m)
                    for (floor in 0 until 2) {
                        val slot = WallSlotLayout.slotId(side, alongI, floor)
                        assignWallTile(tiles[lesson.tileAtSlot(slot)], u, floor, m)
                    }
                }
            }
            return
        }
        // Each slot takes the nearest still-free tile from the heap.
        val mapping = IntArray(136)
        val used = BooleanArray(136)
        // Floor is the outer loop, so all lower-floor slots claim their nearest tiles before any
        // upper-floor slot competes for what is left.
        for (floor in 0 until 2) {
            for (alongI in 0 until 17) {
                for (side in 0 until 4) {
                    val u = WallSlotLayout.formedUpperPose(side, alongI, m)
                    val (tx, ty) = WallSlotLayout.floorTarget(u, floor, m)
                    var best = -1
                    var bestD = Float.MAX_VALUE
                    for (i in 0 until 136) {
                        if (used[i]) continue
                        val t = tiles[i]
                        val dx = t.cx - tx
                        val dy = t.cy - ty
                        // Squared distance is enough for picking the minimum and avoids a square
                        // root; with the strict comparison, a tie keeps the lower tile index.
                        val d = dx * dx + dy * dy
                        if (d < bestD) {
                            bestD = d
                            best = i
                        }
                    }
                    // With 136 tiles for 136 slots, one tile is always still free when this runs.
                    check(best >= 0) { "wall build: no free tile for slot" }
                    used[best] = true
                    val slot = WallSlotLayout.slotId(side, alongI, floor)
                    mapping[slot] = best
                    assignWallTile(tiles[best], u, floor, m)
                }
            }
        }
        // Stores the greedy mapping so later layouts and exports find the same tile in each slot.
        lesson.commitWallMapping(mapping)
    }

    fun layoutWallPush(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        m: WallSlotLayout.Metrics,
        breakStackCount: Int,
        overlays: PushOverlays,
    ) {
        lesson.ensureShuffledWallMapping()
        // The live frame is side 0's origin and axes, saved during the loop and passed to the
        // dead-wall layout later.
        var liveOx = 0f
        var liveOy = 0f
        var liveUx = 0f
        var liveUy = 0f
        var liveVx = 0f
        var liveVy = 0f
        // Corner offset distance, in multiples of the slot step, used to shift each side's origin
        // from the wall centre.
        val off = m.step * 13.34f
        val degToRad = 0.017453292f
        // The starting offset vector is computed in the frame turned 188.2 degrees; for example,
        // with ux0 about -0.990 and uy0 about -0.143, lx0 is about 0.566 times off and ly0 about
        // -0.424 times off.
        val d0 = degToRad * 188.2f
        val ux0 = cos(d0)
        val uy0 = sin(d0)
        var lx0 = (-0.5f * off) * (ux0 + uy0)
        var ly0 = 0.5f * off * (ux0 - uy0)
        for (side in 0 until 4) {
            // Each following side turns the corner offset by 90 degrees.
            val lx = if (side > 0) -ly0 else lx0
            val ly = if (side > 0) lx0 else ly0
            lx0 = lx
            ly0 = ly
            val turn = 90f * side + 188.2f
            val rad = turn * degToRad
            val ux = cos(rad)
            val uy = sin(rad)
            // v is u turned by 90 degrees, giving each side a right-angled frame for along-wall
            // and across-wall placement.
            val vx = -uy
            val vy = ux
            val ox = m.ox + lx
            val oy = m.oy + ly
            if (side == 0) {
                liveOx = ox
                liveOy = oy
                liveUx = ux
                liveUy = uy
                liveVx = vx
                liveVy = vy
            }
            for (alongI in 0 until 17) {
                val u = WallSlotLayout.pushedUpperPose(
                    side, alongI, m, breakStackCount,
                    ox, oy, ux, uy, vx, vy,
                )
                for (floor in 0 until 2) {
                    val slot = WallSlotLayout.slotId(side, alongI, floor)
                    assignWallTile(tiles[tileInSlot(lesson, slot)], u, floor, m)
                }
            }
        }
        // Dead-wall stacks are moved after the wall pass, so their new targets replace the wall
        // poses those tiles were just given.
        if (overlays.showDeadWall && breakStackCount > 0) {
            layoutDeadWallStacks(
                tiles, lesson, m, breakStackCount,
                liveOx, liveOy, liveUx, liveUy, liveVx, liveVy,
            )
        }
        when {
            // Lined-up hands replace every deal-stage overlay; only when they are off are the
            // dealt stacks and the 13th and 14th tiles shown.
            overlays.showLookHands && breakStackCount > 0 ->
                layoutLinedHands(tiles, lesson, m, breakStackCount, overlays)
            else -> {
                if (overlays.showDealHands && breakStackCount > 0) {
                    layoutDealHandStacks(tiles, lesson, m, breakStackCount)
                }
                if (overlays.showDeal13thTile && breakStackCount > 0) {
                    // Each source names a seat, a live-wall stack index and a floor; a source is
                    // skipped if that stack or its pose cannot be resolved.
                    for ((seat, liveStack, floor) in WallSlotLayout.DEAL_13TH_SOURCES) {
                        val along = WallSlotLayout.liveWallStack(breakStackCount, liveStack) ?: continue
                        val upper = WallSlotLayout.deal13thTileUpperPose(seat, m) ?: continue
                        val slot = WallSlotLayout.slotId(along.first, along.second, floor)
                        // The source floor selects which tile is taken, but the target uses floor
                        // 0 because the lifted tile lies flat at the seat rather than stacked.
                        assignWallTile(tiles[tileInSlot(lesson, slot)], upper, 0, m)
                    }
                }
                if (overlays.showDeal14thEast && breakStackCount > 0) {
                    val src = WallSlotLayout.DEAL_14TH_EAST_SOURCE
                    val along = WallSlotLayout.liveWallStack(breakStackCount, src.liveStackIndex)
                    val upper = WallSlotLayout.deal14thEastUpperPose(m)
                    if (along != null && upper != null) {
                        val slot = WallSlotLayout.slotId(along.first, along.second, src.floor)
                        assignWallTile(tiles[tileInSlot(lesson, slot)], upper, 0, m)
                    }
                }
            }
        }
    }

    fun startDealHandsStaggeredMotion(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        breakStackCount: Int,
        overlays: PushOverlays,
        only13thTiles: Boolean = false,
        only14thEast: Boolean = false,
    ) {
        // Holds, for each tile index, which take it moves in, or -1 when the tile takes no part in
        // the deal.
        val takeIndexOfTile = IntArray(tiles.size) { -1 }
        if (breakStackCount > 0) {
            if (!only13thTiles && !only14thEast) {
                for (dealI in 0 until 24) {
                    val along = WallSlotLayout.liveWallStack(breakStackCount, dealI) ?: continue
                    // Two deal stacks form one take, so 24 stacks give takes 0 to 11 of four tiles
                    // each; for example, dealI 5 lands in take 2.
                    val takeI = dealI / 2
                    for (floor in 0 until 2) {
                        val slot = WallSlotLayout.slotId(along.first, along.second, floor)
                        val tile = tileInSlot(lesson, slot)
                        if (tile in tiles.indices) takeIndexOfTile[tile] = takeI
                    }
                }
            }
            if (overlays.showDeal13thTile && !only14thEast) {
                // In a full deal the 13th tiles follow the 12 takes, one take per seat (12 +
                // seat); when animated alone they start at 0 + seat.
                val base = if (only13thTiles) 0 else 12
                for ((seat, liveStack, floor) in WallSlotLayout.DEAL_13TH_SOURCES) {
                    val along = WallSlotLayout.liveWallStack(breakStackCount, liveStack) ?: continue
                    val slot = WallSlotLayout.slotId(along.first, along.second, floor)
                    val tile = tileInSlot(lesson, slot)
                    if (tile in tiles.indices) takeIndexOfTile[tile] = base + seat
                }
            }
            if (overlays.showDeal14thEast) {
                // The East 14th tile comes after everything else animated in the same call: take
                // 16 after the full deal, take 4 after the four 13th tiles, or take 0 on its own.
                val takeI = when {
                    only14thEast -> 0
                    only13thTiles -> 4
                    else -> 16
                }
                val src = WallSlotLayout.DEAL_14TH_EAST_SOURCE
                val along = WallSlotLayout.liveWallStack(breakStackCount, src.liveStackIndex)
                if (along != null) {
                    val slot = WallSlotLayout.slotId(along.first, along.second, src.floor)
                    val tile = tileInSlot(lesson, slot)
                    if (tile in tiles.indices) takeIndexOfTile[tile] = takeI
                }
            }
        }
        for (i in tiles.indices) {
            val t = tiles[i]
            // atTarget is read before the from-pose is overwritten, so it still reflects whether
            // the tile had finished its previous move.
            val wasPlaced = t.atTarget
            t.fromCx = t.cx
            t.fromCy = t.cy
            t.fromW = t.w
            t.fromH = t.h
            t.fromRot = t.rot
            t.fromOpen = t.open
            t.duration = DEAL_BLOCK_DURATION
            val takeI = takeIndexOfTile[i]
            // A negative elapsed delays the start; take 3 starts at -1.65 and begins moving after
            // 1.65 seconds. Tiles already at their target are marked complete, and tiles outside
            // every take that had not arrived are snapped.
            when {
                takeI >= 0 && wasPlaced -> t.elapsed = t.duration
                takeI >= 0 -> t.elapsed = -takeI * DEAL_BLOCK_DURATION
                wasPlaced -> t.elapsed = t.duration
                else -> t.snapToTarget()
            }
        }
    }

    fun collectDealHandTileIndices(
        lesson: WallBuildLessonState,
        seat: Int,
        breakStackCount: Int,
        tileCount: Int,
        include13th: Boolean,
        include14thEast: Boolean,
    ): MutableList<Int> {
        val slots = WallSlotLayout.dealHandSlotIds(
            breakStackCount, seat, tileCount, include13th, include14thEast,
        )
        // Keeps the order of dealHandSlotIds, which is the order in which the hand is laid out
        // before any sorting.
        return slots.mapTo(ArrayList(slots.size)) { tileInSlot(lesson, it) }
    }

    fun sortHandTilesByType(tiles: Array<WallBuildAnimTile>, handTiles: MutableList<Int>) {
        // Orders first by tile type and then by copy number, so identical types keep a fixed
        // relative order.
        handTiles.sortWith(compareBy({ tiles[it].type }, { tiles[it].copy }))
    }

    fun exportLinedHandHandoff(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        hasArea: Boolean,
        showLookHands: Boolean,
        overlays: PushOverlays,
    ): List<WallBuildHandoffTile> {
        // Produces data only when lined-up hands are showing, a play area exists and the lesson
        // has a roll; every other case returns an empty list.
        if (!showLookHands || !hasArea) return emptyList()
        if (lesson.hasRoll) {
            // Clamps the stack count to the 2..12 range; for example, 15 becomes 12 and 0 becomes
            // 2, so the slot lookups use the same break range that was drawn.
            val breakCount = lesson.stackCount.coerceIn(2, 12)
            // Capacity fits one 14-tile hand plus three 13-tile hands, 53 tiles.
            val out = ArrayList<WallBuildHandoffTile>(14 + 13 * 3)
            for (seat in 0 until 4) {
                val n = WallSlotLayout.linedHandTileCount(seat)
                val handTiles = collectDealHandTileIndices(
                    lesson, seat, breakCount, n,
                    overlays.showDeal13thTile,
                    overlays.showDeal14thEast,
                )
                // Sorting the same way as layoutLinedHands keeps handIndex equal to each tile's
                // on-screen position in its row.
                if (overlays.showSortHands) sortHandTilesByType(tiles, handTiles)
                for ((handIndex, tileIndex) in handTiles.withIndex()) {
                    val t = tiles[tileIndex]
                    out.add(
                        WallBuildHandoffTile(
                            seat = seat,
                            handIndex = handIndex,
                            tileType = t.type,
                            open = t.open,
                            cx = t.cx,
                            cy = t.cy,
                            w = t.w,
                            h = t.h,
                            rot = t.rot,
                        ),
                    )
                }
            }
            return out
        }
        return emptyList()
    }

    fun exportHandoffSnapshot(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        hasArea: Boolean,
        showLookHands: Boolean,
        overlays: PushOverlays,
    ): WallBuildHandoffSnapshot {
        val hands = exportLinedHandHandoff(tiles, lesson, hasArea, showLookHands, overlays)
        // An empty hand list means nothing was handed off, so the residual wall is not exported
        // either.
        if (hands.isEmpty()) return WallBuildHandoffSnapshot.EMPTY
        val breakCount = lesson.stackCount.coerceIn(2, 12)
        val residual = WallSlotLayout.residualWallSlots(breakCount)
        // Reads the tile's current animated position, not its target, so the snapshot matches what
        // is on screen at export time.
        fun poseAt(slot: Int): WallBuildHandoffPose {
            val t = tiles[tileInSlot(lesson, slot)]
            return WallBuildHandoffPose(t.type, t.cx, t.cy, t.w, t.h, t.rot)
        }
        return WallBuildHandoffSnapshot(
            hands = hands,
            residualLive = residual.live.map(::poseAt),
            residualDead = residual.dead.map(::poseAt),
        )
    }

    private fun assignWallTile(
        tile: WallBuildAnimTile,
        upper: WallSlotLayout.UpperPose,
        floor: Int,
        m: WallSlotLayout.Metrics,
        open: Boolean = false,
    ) {
        // floorTarget turns the upper stack pose into the centre point for the given floor; open
        // defaults to false, which places the tile face down.
        val (cx, cy) = WallSlotLayout.floorTarget(upper, floor, m)
        tile.setTarget(cx, cy, m.tileW, m.tileH, upper.rot, open, floor)
    }

    private fun layoutDealHandStacks(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        m: WallSlotLayout.Metrics,
        breakStackCount: Int,
    ) {
        // Walks the same 24 deal stacks as the staggered motion, so each take's tiles get a target
        // inside the seat's hand group.
        for (dealI in 0 until 24) {
            val along = WallSlotLayout.liveWallStack(breakStackCount, dealI) ?: continue
            val target = WallSlotLayout.dealTarget(dealI) ?: continue
            val upper = WallSlotLayout.dealHandUpperPose(
                target.seat, target.groupIndex, target.stackInGroup, m,
            ) ?: continue
            for (floor in 0 until 2) {
                val slot = WallSlotLayout.slotId(along.first, along.second, floor)
                assignWallTile(tiles[tileInSlot(lesson, slot)], upper, floor, m)
            }
        }
    }

    private fun layoutLinedHands(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        m: WallSlotLayout.Metrics,
        breakStackCount: Int,
        overlays: PushOverlays,
    ) {
        for (seat in 0 until 4) {
            val n = WallSlotLayout.linedHandTileCount(seat)
            // Only seat 0's hand is set open; the other three seats stay face down.
            val open = seat == 0
            val handTiles = collectDealHandTileIndices(
                lesson, seat, breakStackCount, n,
                overlays.showDeal13thTile,
                overlays.showDeal14thEast,
            )
            if (overlays.showSortHands) sortHandTilesByType(tiles, handTiles)
            for (handIndex in handTiles.indices) {
                val upper = WallSlotLayout.linedHandUpperPose(seat, handIndex, n, m) ?: continue
                assignWallTile(tiles[handTiles[handIndex]], upper, 0, m, open = open)
            }
        }
    }

    private fun layoutDeadWallStacks(
        tiles: Array<WallBuildAnimTile>,
        lesson: WallBuildLessonState,
        m: WallSlotLayout.Metrics,
        breakStackCount: Int,
        liveOx: Float,
        liveOy: Float,
        liveUx: Float,
        liveUy: Float,
        liveVx: Float,
        liveVy: Float,
    ) {
        // Seven two-tile stacks make up the dead wall, posed against side 0's saved frame.
        for (k in 0 until 7) {
            val along = WallSlotLayout.take7Stack(breakStackCount, k) ?: continue
            val upper = WallSlotLayout.deadWallUpperPose(
                breakStackCount, k, m,
                liveOx, liveOy, liveUx, liveUy, liveVx, liveVy,
            ) ?: continue
            for (floor in 0 until 2) {
                val slot = WallSlotLayout.slotId(along.first, along.second, floor)
                assignWallTile(tiles[tileInSlot(lesson, slot)], upper, floor, m)
            }
        }
    }
}
