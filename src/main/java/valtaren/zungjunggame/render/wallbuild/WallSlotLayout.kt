package valtaren.zungjunggame.render.wallbuild

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 마작 136장의 “정해진 자리(슬롯)”.
 *
 * 개념
 * - 벽은 동/남/서/북 4면이고, 각 면에 17스택이 있다. 각 스택은 1층/2층 2장.
 *   즉, 68스택 = 136장이며, 그중 쌍만돌(T7) 7스택은 데드 벽이 된다.
 *
 * 좌표 규칙
 * - 벽은 정사각형 테이블(px)을 받아 타일 크기와 변 좌표를 계산한다.
 * - 슬롯 (side, alongI, floor)은 해당 변에서의 위치와 층(아래/위)에 매핑된다.
 */
object WallSlotLayout {

    /** 슬롯 전체 개수 */
    const val SLOT_COUNT = 136

    /** 변 개수 */
    const val SIDE_COUNT = 4

    /** 변당 스택 수 */
    const val STACKS_PER_SIDE = 17

    /** 스택당 층 수 */
    const val FLOORS_PER_STACK = 2

    /** 동쪽 변 index */
    const val EAST_SIDE = 0

    /** 남쪽 변 index */
    const val SOUTH_SIDE = 1

    /** 1차 배분 스택 수 (4명 × 6스택) */
    const val DEAL_STACKS_TOTAL = 24

    /** 한 사람이 한 번에 집는 스택 수 (2스택 = 4장) */
    const val DEAL_STACKS_PER_TAKE = 2

    const val DEAL_ROUNDS = 3

    /** 마지막 T7 스택 개수 */
    const val TAKE7_STACKS = 7

    /**
     * 핵심 튜닝값 2개
     * - WALL_PUSH_OFFSET_TILES: 타일폭의 몇 배만큼 “밖으로 밀어낼지”
     * - WALL_PUSH_ANGLE_DEG: 변을 놓는 기준 각도(도)
     */
    const val WALL_PUSH_OFFSET_TILES: Float = 13.34f
    const val WALL_PUSH_ANGLE_DEG: Float = 188.2f

    /** 데드 벽(쌍만돌)을 앵커 아래로 내려놓는 거리(타일 step 단위). */
    const val DEAD_WALL_DOWN_TILES: Float = 2.25f

    /** 동쪽 변에서 쌍만돌(T7) 앞 스택들을 벌리는 간격(타일 step 단위). */
    const val WALL_BREAK_GAP_TILES: Float = 1.35f

    // =========================================================================
    //  1) 배분 매핑
    //  - 슬롯은 “자리”이고, 배분은 라이브 벽 스택을 seat/손패 그룹에 연결한다.
    // =========================================================================

    /** 손패 그룹 사이 간격(타일 step 단위). */
    const val HAND_GROUP_GAP_TILES: Float = 0.75f

    /** 손패를 테이블 가장자리에서 안쪽으로 들이는 거리(타일 step 단위). */
    const val HAND_IN_TILES: Float = 0.35f

    /** 최종 손패 장수: 배분 12장 + 13번째 1장 (+ 동가 14번째 1장) */
    const val HAND_TILES_EAST = 14
    const val HAND_TILES_OTHER = 13

    data class DealTarget(
        val seat: Int,          // 0..3 (0=East, 1=South, 2=West, 3=North)
        val groupIndex: Int,    // 0..2
        val stackInGroup: Int,  // 0..1 (그룹 안 스택 순서)
    )

    /**
     * 한 스택(deal)이 “누구의 어느 손패 그룹인지 / 그 안에서 몇 번째 칸인지”로 매핑.
     * 배분 순서는 왼쪽 그룹 -> 가운데 그룹 -> 오른쪽 그룹이고,
     * 각 그룹마다 네 명이 2스택씩 차례로 가져간다.
     */
    fun dealTarget(dealStackIndex: Int): DealTarget? {
        /**
         * Returns null outside 0..23, so callers can iterate the full deal range and skip misses
         * with `?: continue`.
         */
        if (dealStackIndex !in 0 until DEAL_STACKS_TOTAL) return null
        /**
         * Seat advances every 2 indices and wraps every 8: indices 0,1 go to seat 0, 2,3 to seat
         * 1, and 8,9 go back to seat 0. The divisor is FLOORS_PER_STACK, which equals
         * DEAL_STACKS_PER_TAKE only because both are 2.
         */
        val seat = (dealStackIndex / FLOORS_PER_STACK) % SIDE_COUNT
        /**
         * Each group spans 8 consecutive deal indices (2 stacks × 4 seats). For example, index 17
         * gives 17 / 8 = 2, the third group.
         */
        val groupIndex = dealStackIndex / (DEAL_STACKS_PER_TAKE * SIDE_COUNT) // (seat별로 2스택씩) -> 8스택 묶음
        /**
         * Even index is the first stack of a take, odd index the second. For example, 17 % 2 = 1.
         */
        val stackInGroup = dealStackIndex % DEAL_STACKS_PER_TAKE
        return DealTarget(seat, groupIndex, stackInGroup)
    }

    /** 배분된 스택이 놓일 손패 자리(윗면 자세) */
    fun dealHandUpperPose(seat: Int, groupIndex: Int, stackInGroup: Int, m: Metrics): UpperPose? {
        if (seat !in 0 until SIDE_COUNT) return null
        if (groupIndex !in 0 until DEAL_ROUNDS) return null
        if (stackInGroup !in 0 until DEAL_STACKS_PER_TAKE) return null

        val groupSpanTiles = DEAL_STACKS_PER_TAKE.toFloat() // 그룹 하나 = 2스택
        val gapTiles = HAND_GROUP_GAP_TILES

        // 전체 폭(타일 step 단위)
        val totalTiles = groupSpanTiles * DEAL_ROUNDS + gapTiles * 2f
        // This centres the three groups on the edge. With span 2 and gap 0.75, total = 7.5, so
        // group 0 is centred at -2.75, group 1 at 0 and group 2 at 2.75.
        val startTiles = -totalTiles * 0.5f + groupSpanTiles * 0.5f + groupIndex * (groupSpanTiles + gapTiles)
        // The two stacks sit half a step either side of the group centre: -0.5 for stackInGroup 0
        // and +0.5 for 1.
        val alongTiles = startTiles + (stackInGroup - 0.5f)

        // 테이블 가장자리에서 안쪽으로 들인다.
        val activeH = m.tileH
        val inTiles = HAND_IN_TILES
        // Half the tile height is added so the pose is the tile centre, with the tile's edge
        // sitting HAND_IN_TILES steps inside the table edge.
        val inPx = inTiles * m.step + (activeH * 0.5f)

        // Seats 1..3 use the same along/in offsets rotated onto the right, top and left edges.
        // This keeps each hand facing its own edge at 90° per seat.
        return handPose(seat, alongTiles, inPx, m)
    }

    /** 13번째 타일 자리(마지막 그룹 뒤로 그룹 간격만큼 떨어진 한 칸). */
    fun deal13thTileUpperPose(seat: Int, m: Metrics): UpperPose? {
        if (seat !in 0 until SIDE_COUNT) return null
        val groupSpanTiles = DEAL_STACKS_PER_TAKE.toFloat()
        val gapTiles = HAND_GROUP_GAP_TILES
        val totalTiles = groupSpanTiles * DEAL_ROUNDS + gapTiles * 2f
        // The 13th tile always follows the last group.
        val lastIdx = DEAL_ROUNDS - 1
        val startTiles = -totalTiles * 0.5f + groupSpanTiles * 0.5f + lastIdx * (groupSpanTiles + gapTiles)

        // With the default constants, the last group's centre is 2.75, its right edge is 3.75,
        // plus a 0.75 gap is 4.5, plus half a step gives the tile centre at 5.25.
        val alongTiles = (startTiles + groupSpanTiles * 0.5f) + gapTiles * 1.0f + 0.5f
        val activeH = m.tileH
        val inTiles = HAND_IN_TILES
        val inPx = inTiles * m.step + (activeH * 0.5f)

        return handPose(seat, alongTiles, inPx, m)
    }

    /** 동가 14번째 타일 자리: 13번째 자리 옆 한 칸 */
    fun deal14thEastUpperPose(m: Metrics): UpperPose? {
        val base = deal13thTileUpperPose(EAST_SIDE, m) ?: return null
        // This always offsets along +x, which matches only the East seat's rot 0 layout.
        return UpperPose(base.cx + m.step, base.cy, base.rot)
    }

    /** seat별 손패 장수 */
    fun linedHandTileCount(seat: Int): Int = if (seat == EAST_SIDE) HAND_TILES_EAST else HAND_TILES_OTHER

    /**
     * 특정 seat의 “손패로 들어오는 슬롯들” 목록을 배분 스택 순서대로 펼친다.
     * - 각 스택은 floor 0, 1 순서로 들어간다.
     */
    fun dealHandSlotIds(
        breakStackCount: Int,
        seat: Int,
        tileCount: Int = linedHandTileCount(seat),
        include13th: Boolean = true,
        include14thEast: Boolean = true,
    ): List<Int> {
        if (seat !in 0 until SIDE_COUNT) return emptyList()
        // The result is capped at tileCount. Smaller counts truncate in deal order, taking the 12
        // dealt tiles first, then the 13th, then the 14th.
        if (tileCount <= 0) return emptyList()

        val out = ArrayList<Int>(tileCount)

        // 1) 1~3차(각 seat/2stack) : 최대 12장
        for (dealIdx in 0 until DEAL_STACKS_TOTAL) {
            if (out.size >= tileCount) break
            val t = dealTarget(dealIdx) ?: continue
            if (t.seat != seat) continue
            // This returns null until the wall is broken (breakStackCount <= 0), so no deal slots
            // are produced and the list stays empty.
            val sideAlong = liveWallStack(breakStackCount, dealIdx) ?: continue
            val (side, alongI) = sideAlong
            // floor 0(아래), 1(위) 순서
            for (floor in 0 until FLOORS_PER_STACK) {
                if (out.size >= tileCount) break
                out.add(slotId(side, alongI, floor))
            }
        }

        // 2) 각 seat의 13번째 1장: 해당 live stack이 있으면 추가.
        if (include13th && out.size < tileCount) {
            // 13th tiles come from live stacks 24 and 25, the two stacks right after the 24 dealt
            // ones. Seats 0/1 share stack 24 and seats 2/3 share stack 25, taking the upper and
            // lower floor respectively.
            val src = DEAL_13TH_SOURCES.firstOrNull { it.seat == seat }
            if (src != null) {
                liveWallStack(breakStackCount, src.liveStackIndex)?.let { (s, a) ->
                    out.add(slotId(s, a, src.floor))
                }
            }
        }

        // 3) 동가만 14번째 1장: 해당 live stack이 있으면 추가.
        if (include14thEast && seat == EAST_SIDE && out.size < tileCount) {
            val src = DEAL_14TH_EAST_SOURCE
            liveWallStack(breakStackCount, src.liveStackIndex)?.let { (s, a) ->
                out.add(slotId(s, a, src.floor))
            }
        }

        // The list can be shorter than tileCount when live stacks run out or the wall is unbroken.
        return out
    }

    /** 손패 일렬 타일(14장 or 13장)을 '중앙 정렬'로 뿌리는 자리 */
    fun linedHandUpperPose(seat: Int, index: Int, tileCount: Int, m: Metrics): UpperPose? {
        if (seat !in 0 until SIDE_COUNT) return null
        if (tileCount <= 0 || index !in 0 until tileCount) return null

        val totalTiles = (tileCount - 1).toFloat()
        val startTiles = -totalTiles * 0.5f
        val alongTiles = startTiles + index.toFloat()

        val activeH = m.tileH
        val inTiles = HAND_IN_TILES
        val inPx = inTiles * m.step + (activeH * 0.5f)

        return handPose(seat, alongTiles, inPx, m)
    }

    /**
     * A hand spot [alongTiles] steps along the seat's edge and [inPx] in from it: East's bottom-edge
     * pose turned by 90° per seat onto the right, top and left edges.
     */
    private fun handPose(seat: Int, alongTiles: Float, inPx: Float, m: Metrics): UpperPose = when (seat) {
        EAST_SIDE -> UpperPose(m.ox + alongTiles * m.step, m.bottom + inPx, 0f)
        1 -> UpperPose(m.right - inPx, m.oy + alongTiles * m.step, 90f)
        2 -> UpperPose(m.ox - alongTiles * m.step, m.top - inPx, 180f)
        else -> UpperPose(m.left + inPx, m.oy - alongTiles * m.step, 270f)
    }

    /** seat별 13번째 타일을 가져올 라이브 스택/층 */
    data class Deal13thSource(val seat: Int, val liveStackIndex: Int, val floor: Int)

    /**
     * Each live stack must be claimed by at most two seats using different floors. Otherwise two
     * hands would share a slot.
     */
    val DEAL_13TH_SOURCES: List<Deal13thSource> = listOf(
        Deal13thSource(seat = 0, liveStackIndex = 24, floor = 1),
        Deal13thSource(seat = 1, liveStackIndex = 24, floor = 0),
        Deal13thSource(seat = 2, liveStackIndex = 25, floor = 1),
        Deal13thSource(seat = 3, liveStackIndex = 25, floor = 0),
    )

    /** 동가 14번째 타일을 가져올 라이브 스택/층 */
    data class Deal14thEastSource(val liveStackIndex: Int, val floor: Int)
    /**
     * Stack 26 floor 1 is used only by East. Floor 0 of stack 26 stays in the live wall.
     */
    val DEAL_14TH_EAST_SOURCE: Deal14thEastSource = Deal14thEastSource(liveStackIndex = 26, floor = 1)

    /** (side, alongI, floor) -> slot */
    fun slotId(side: Int, alongI: Int, floor: Int): Int {
        /**
         * Slots are laid out side-major, then stack, then floor: 34 slots per side. For example,
         * (side 1, along 3, floor 1) gives 34 + 6 + 1 = 41, and the valid range is 0..135.
         */
        return side * (STACKS_PER_SIDE * FLOORS_PER_STACK) + (alongI * FLOORS_PER_STACK) + floor
    }

    /** slot -> side */
    fun slotSide(slot: Int): Int {
        return slot / (STACKS_PER_SIDE * FLOORS_PER_STACK)
    }

    /** slot -> alongIndex(0..16) */
    fun slotAlong(slot: Int): Int {
        // This inverts slotId's along part. For example, slot 41 gives (41 % 34) / 2 = 3.
        return (slot % (STACKS_PER_SIDE * FLOORS_PER_STACK)) / FLOORS_PER_STACK
    }

    /**
     * 손패로 자리를 잡은 슬롯들을 뺀 나머지를 슬롯 순서대로
     * “라이브 벽”과 “데드 벽(쌍만돌)”으로 나눈다.
     */
    fun residualWallSlots(breakStackCount: Int): ResidualWallSlots {
        // 1) 네 명의 손패가 차지하는 슬롯 합집합(Set)
        val hand = HashSet<Int>(64)
        for (seat in 0 until SIDE_COUNT) {
            // The default tileCount and the 13th/14th flags apply here, so the hand set is 14 + 13
            // × 3 = 53 slots when the wall is broken.
            for (id in dealHandSlotIds(breakStackCount, seat)) hand.add(id)
        }

        val live = ArrayList<Int>(80)
        val dead = ArrayList<Int>(14)

        // 2) 남은 슬롯들을 슬롯 번호 순서로 순회한다.
        for (sid in 0 until SLOT_COUNT) {
            if (sid in hand) continue
            val s = slotSide(sid)
            val i = slotAlong(sid)
            // Dead-wall membership is decided per stack, so both floors of a T7 stack land in dead
            // unless one is already in a hand.
            if (isTake7Stack(breakStackCount, s, i)) dead.add(sid)
            else live.add(sid)
        }

        return ResidualWallSlots(live = live, dead = dead)
    }

    data class ResidualWallSlots(
        /** 손패/쌍만돌을 제외한 “라이브 벽” 슬롯(슬롯 순서). */
        val live: List<Int>,
        /** 쌍만돌(7스택)에 속하는 “데드 벽” 슬롯(슬롯 순서). */
        val dead: List<Int>,
    )

    data class Metrics(
        val tileW: Float,
        val tileH: Float,
        val step: Float,
        val peekX: Float,
        val peekY: Float,
        val ox: Float,
        val oy: Float,
        val left: Float,
        val bottom: Float,
        val right: Float,
        val top: Float,
    )

    /** 정사각형(테이블) 기준 스케일/좌표 계산 */
    fun metrics(
        sq: TableSquare,
        tableMm: Float,
        tileMm: Float,
        tileAspect: Float,
    ): Metrics {
        /**
         * Clamping guards against a zero or negative side producing zero or negative sizes. A zero
         * tableMm still divides by zero before the clamp.
         */
        val pxPerMm = (sq.side / tableMm).coerceAtLeast(1e-4f)

        val tileH = tileMm * pxPerMm
        val tileW = tileH * tileAspect

        val ox = sq.left + sq.side * 0.5f
        val oy = sq.bottom + sq.side * 0.5f

        val left = sq.left
        val bottom = sq.bottom
        val right = sq.left + sq.side
        val top = sq.bottom + sq.side

        // peek(두 번째 층이 보이게 밀어내는 양)은 타일 크기에 대한 고정비.
        val peekX = tileW * 0.28f
        val peekY = tileH * 0.18f

        val step = tileW

        return Metrics(
            tileW = tileW,
            tileH = tileH,
            step = step,
            peekX = peekX,
            peekY = peekY,
            ox = ox,
            oy = oy,
            left = left,
            bottom = bottom,
            right = right,
            top = top,
        )
    }

    data class TableSquare(
        val left: Float,
        val bottom: Float,
        val side: Float,
    )

    data class UpperPose(
        val cx: Float,
        val cy: Float,
        val rot: Float,
    )

    /** 벽이 쌓인 상태에서 스택 윗면 중심 자세를 만든다. 벽은 각 변의 가운데에 놓인다. */
    fun formedUpperPose(side: Int, alongI: Int, m: Metrics): UpperPose {
        val step = m.step
        // 벽의 깊이(radial)는 모든 변에서 tileH다.
        val radialTiles = m.tileH
        val along = alongI.toFloat()
        val wallLen = STACKS_PER_SIDE * step
        /**
         * The 17-stack wall is centred on the edge. Along0 is the margin from the corner to the
         * first stack.
         */
        val along0 = (m.right - m.left - wallLen) * 0.5f

        return when (side) {
            // East: bottom side, along x, radial y
            EAST_SIDE -> UpperPose(
                cx = m.left + along0 + (along + 0.5f) * step,
                cy = m.bottom + radialTiles * 0.5f,
                rot = 0f,
            )
            // South: right side, along y, radial x (90° pose)
            SOUTH_SIDE -> UpperPose(
                cx = m.right - radialTiles * 0.5f,
                cy = m.bottom + along0 + (along + 0.5f) * step,
                rot = 90f,
            )
            // West: top side, along x (reverse order), radial y (mirror)
            2 -> UpperPose(
                cx = m.right - (along0 + (along + 0.5f) * step),
                cy = m.top - radialTiles * 0.5f,
                rot = 180f,
            )
            // North: left side, along y (reverse order), radial x (270° pose)
            else -> UpperPose(
                cx = m.left + radialTiles * 0.5f,
                cy = m.top - (along0 + (along + 0.5f) * step),
                rot = 270f,
            )
        }
    }

    /**
     * (upperPose, floor)에서 실제로 "화면에 보이는" floor 중심점을 구한다.
     * - floor==0(아래층)에는 peek 오프셋이 적용된다.
     */
    fun floorTarget(upper: UpperPose, floor: Int, m: Metrics): Pair<Float, Float> {
        if (floor != 0){
            return upper.cx to upper.cy
        }
        // Only the lower floor is shifted (right by peekX, down by peekY), so it peeks out from
        // under the upper tile. Any non-zero floor is treated as upper.
        return (upper.cx + m.peekX) to (upper.cy - m.peekY)
    }

    // =========================================================================
    //  2) 쌍만돌(마지막 T7) 영역: firstHighlightedAlong부터 7개 스택(14장)
    // =========================================================================

    /** 쌍만돌 시작 index (동쪽 변 along). 벽이 갈라지지 않았으면 -1 */
    fun firstHighlightedAlong(breakStackCount: Int): Int {
        if (breakStackCount <= 0) return -1
        // Breaking k stacks from the East end starts T7 at 17 - k. For example, break 5 gives
        // start 12, and T7 covers East 12..16 plus South 0..1. Values over 17 clamp to 17, giving
        // start 0.
        return breakStackCount.coerceIn(0, STACKS_PER_SIDE)
            .let { STACKS_PER_SIDE - it }
            .coerceIn(0, STACKS_PER_SIDE)
    }

    /** 시작 스택부터 동쪽 끝까지, 모자라면 남쪽 변 앞부분에서 7스택을 뽑는다. */
    fun take7Stack(breakStackCount: Int, stackIndex: Int): Pair<Int, Int>? {
        if (stackIndex !in 0 until TAKE7_STACKS) return null
        val breakCount = breakStackCount.coerceIn(0, STACKS_PER_SIDE)
        if (breakCount <= 0) return null

        val startE = firstHighlightedAlong(breakCount)
        // The number of T7 stacks still on East. The rest continue on South from index 0.
        val rem = STACKS_PER_SIDE - startE // 17 - firstHighlight

        return if (stackIndex < rem) {
            // East part: from startE to end
            EAST_SIDE to (startE + stackIndex)
        } else {
            // South part: from south start
            val s2 = stackIndex - rem
            if (s2 < STACKS_PER_SIDE) SOUTH_SIDE to s2 else null
        }
    }

    fun isTake7Stack(breakStackCount: Int, side: Int, alongI: Int): Boolean {
        for (k in 0 until TAKE7_STACKS) {
            // This is a linear scan of 7 stacks. liveWallStack calls it inside loops, making live
            // lookups O(stacks × 7).
            val p = take7Stack(breakStackCount, k) ?: continue
            if (p.first == side && p.second == alongI) return true
        }
        return false
    }

    /**
     * 쌍만돌(T7)을 제외한 "라이브 벽" 순서를 평평한 index로 제공한다.
     * - 배분에서는 이 index를 배분 스택 순서로 쓴다.
     */
    fun liveWallStack(breakStackCount: Int, stackIndex: Int): Pair<Int, Int>? {
        // Live order starts just before the break and runs backwards: East below startE, then
        // North, West and South from 16 down, then East from 16 down to startE. T7 stacks are
        // skipped.
        if (stackIndex < 0) return null
        val breakCount = breakStackCount.coerceIn(0, STACKS_PER_SIDE)
        if (breakCount <= 0) {
            // 벽이 아직 갈라지지 않았으면 라이브 순서가 없다.
            return null
        }

        val startE = firstHighlightedAlong(breakCount)
        var r = stackIndex

        // 1) East: 쌍만돌 앞쪽 (startE-1 .. 0) 내림차순
        for (alongI in startE - 1 downTo 0) {
            if (r == 0) return EAST_SIDE to alongI
            r--
        }

        // 2) North → West → South: 각 16 .. 0 내림차순, 쌍만돌 스택은 건너뛴다.
        for (side in intArrayOf(3, 2, SOUTH_SIDE)) {
            for (alongI in STACKS_PER_SIDE - 1 downTo 0) {
                if (isTake7Stack(breakCount, side, alongI)) continue
                if (r == 0) return side to alongI
                r--
            }
        }

        // 3) East 나머지: 16 .. startE 내림차순, 쌍만돌 스택은 건너뛴다.
        for (alongI in STACKS_PER_SIDE - 1 downTo startE) {
            if (isTake7Stack(breakCount, EAST_SIDE, alongI)) continue
            if (r == 0) return EAST_SIDE to alongI
            r--
        }

        // Past the end of the 61 live stacks (68 - 7), there is no stack for this index.
        return null
    }

    /**
     * 데드 벽(쌍만돌) 스택의 윗면 자세.
     * - 밀어낸 동쪽 변의 쌍만돌 첫 스택 위치를 앵커로, 그 아래에 일렬로 놓는다.
     */
    fun deadWallUpperPose(
        breakStackCount: Int,
        stackIndex: Int,
        m: Metrics,
        originX: Float,
        originY: Float,
        ux: Float,
        uy: Float,
        vx: Float,
        vy: Float,
    ): UpperPose? {
        if (stackIndex !in 0 until TAKE7_STACKS) return null
        val breakCount = breakStackCount.coerceIn(0, STACKS_PER_SIDE)
        if (breakCount <= 0) return null

        val startE = firstHighlightedAlong(breakCount)
        // Anchors at the first T7 stack using the same reversed along formula as pushedUpperPose,
        // but without the break gap shift.
        val along0 = (STACKS_PER_SIDE - 1 - startE + 0.5f) * m.step
        val anchorCx = originX + along0 * ux + m.tileH * 0.5f * vx
        val anchorCy = originY + along0 * uy + m.tileH * 0.5f * vy
        val down = DEAD_WALL_DOWN_TILES * m.step
        // Dead stacks are laid in a row along screen +x below the anchor at rot 0, whatever the
        // pushed East axis angle.
        return UpperPose(anchorCx + stackIndex * m.step, anchorCy - down, 0f)
    }


    fun forEachPushedSide(
        m: Metrics,
        action: (side: Int, originX: Float, originY: Float, ux: Float, uy: Float, vx: Float, vy: Float) -> Unit,
    ) {
        val offsetPx = m.step * WALL_PUSH_OFFSET_TILES
        val rad = WALL_PUSH_ANGLE_DEG * (PI.toFloat() / 180f)
        val ux0 = cos(rad)
        val uy0 = sin(rad)

        // EAST (시작점: 로컬 L/B)
        var lbX = -0.5f * offsetPx * (ux0 + uy0)
        // The starting corner is offsetPx / 2 along the rotated diagonal. Each later side rotates
        // this corner by 90°, so all four sides share the same offset.
        var lbY = 0.5f * offsetPx * (ux0 - uy0)

        for (side in 0 until SIDE_COUNT) {
            if (side > 0) {
                // 반시계방향으로 +90° 회전: (x, y) -> (-y, x)
                val nx = -lbY
                val ny = lbX
                lbX = nx
                lbY = ny
            }

            // Each side's axis is the base angle turned by a further 90° per side, matching the
            // corner rotation above.
            val angDeg = 90f * side + WALL_PUSH_ANGLE_DEG
            val angRad = angDeg * (PI.toFloat() / 180f)
            val ux = cos(angRad)
            val uy = sin(angRad)

            // originX/originY는 '변의 중심'이 아니라 line projection에서 쓰는 원점 좌표다.
            val originX = m.ox + lbX
            val originY = m.oy + lbY

            // v는 u를 +90° 회전한 방향(벽의 깊이 방향).
            val vx = -uy
            val vy = ux

            action(side, originX, originY, ux, uy, vx, vy)
        }
    }

    /**
     * 바깥 밀어내기 적용 후의 상면(윗면) 자세를 만든다.
     * - 위치: origin + along·u + (tileH/2)·v, along은 16번 스택부터 거꾸로 센다.
     * - 동쪽 변은 쌍만돌 앞 스택들을 WALL_BREAK_GAP_TILES만큼 더 벌린다.
     * - 방향: side rot + WALL_PUSH_ANGLE_DEG - 180
     */
    fun pushedUpperPose(
        side: Int,
        alongI: Int,
        m: Metrics,
        breakStackCount: Int,
        originX: Float,
        originY: Float,
        ux: Float,
        uy: Float,
        vx: Float,
        vy: Float,
    ): UpperPose {
        val firstHighlighted = if (side == EAST_SIDE) firstHighlightedAlong(breakStackCount) else -1
        val breakGapPx = if (firstHighlighted >= 0) m.step * WALL_BREAK_GAP_TILES else 0f
        // On East only, stacks before the T7 start are pushed a further 1.35 steps along, opening
        // a visible gap at the break. No gap appears before the wall is broken, since
        // firstHighlightedAlong returns -1.
        val shift = if (firstHighlighted >= 0 && alongI < firstHighlighted) breakGapPx else 0f
        // Along is reversed here: stack 16 sits closest to origin, at 0.5 steps, and stack 0 at
        // 16.5 steps.
        val along = (STACKS_PER_SIDE - 1 - alongI + 0.5f) * m.step + shift
        val faceAngle = side * 90f + WALL_PUSH_ANGLE_DEG - 180f
        return UpperPose(
            originX + along * ux + m.tileH * 0.5f * vx,
            originY + along * uy + m.tileH * 0.5f * vy,
            faceAngle,
        )
    }
}
