package valtaren.zungjunggame.render.tiles

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 묶음 영역 계산.
 *
 * 입력: 월드 좌표·회전·그룹 코드를 가진 박스들.
 * 출력: 서로 인접한 같은 그룹 코드 박스 묶음마다 외곽 박스 1개.
 */
object TileHighlight {

    /** 두 회전각 차이가 이 값(도) 이하면 같은 회전계로 묶는다. */
    const val ROT_JOIN_DEG = 8f

    /**
     * 인접 판정 여유: 두 박스 중 가장 짧은 변의 12 % 만큼 한쪽 박스를 팽창해
     * 작은 틈을 메운다.
     */
    const val JOIN_FRAC = 0.12f

    /**
     * [boxes] 를 그룹 코드별로 묶어 [dest] 를 비운 뒤 채워 반환 (재사용 — 매 프레임 재할당 방지).
     * 박스 1개도 단독 묶음으로 반환한다.
     * 비활성 박스(w·h < 1) 는 건너뛴다.
     */
    fun cluster(boxes: List<TileHighlightBox>, dest: MutableList<TileHighlightCluster> = mutableListOf()): List<TileHighlightCluster> {
        // dest is cleared first, so a reused list never keeps clusters from an earlier call, even
        // when boxes is empty.
        dest.clear()
        if (boxes.isEmpty()) return dest
        // 1 단계 — union-find 부모 인덱스.
        val n = boxes.size
        val parent = IntArray(n) { it }
        // Path halving: each step points a node at its grandparent, which keeps later finds short
        // without recursion.
        fun find(i: Int): Int { var x = i; while (parent[x] != x) { parent[x] = parent[parent[x]]; x = parent[x] }; return x }
        // The root of i's set becomes the parent, so the root of a merged set is always the root
        // of one of the two original sets.
        fun union(i: Int, j: Int) { val a = find(i); val b = find(j); if (a != b) parent[b] = a }
        // 2단계 — 같은 groupKey 끼리 인접이면 union.
        for (i in 0 until n) {
            val a = boxes[i]
            // Boxes narrower or shorter than 1 are never unioned and never collected, so they
            // produce no cluster at all.
            if (a.w < 1f || a.h < 1f) continue
            for (j in i + 1 until n) {
                val b = boxes[j]
                // Only pairs with the same groupKey are tested, so a bridge box of another group
                // cannot join two clusters.
                if (a.groupKey != b.groupKey || b.w < 1f || b.h < 1f) continue
                if (adjacent(a, b)) union(i, j)
            }
        }
        // 3단계 — 루트별 멤버 모음 (각 목록은 인덱스 오름차순).
        val members = HashMap<Int, ArrayList<Int>>(n)
        for (i in 0 until n) {
            val box = boxes[i]
            if (box.w < 1f || box.h < 1f) continue
            // find is called again here because parent links made before later unions can still
            // point at a stale root.
            val key = find(i)
            members.getOrPut(key) { ArrayList() }.add(i)
        }
        // 4단계 — bounds 산정.
        for (idxs in members.values) dest.add(boundsOf(boxes, idxs))
        return dest
    }

    /** 두 박스의 회전 반영 AABB 가 (a 쪽에 여유 pad 를 더해) 겹치는지. */
    private fun adjacent(a: TileHighlightBox, b: TileHighlightBox): Boolean {
        // The pad uses the shortest side of both boxes. For example, sizes 40x60 and 30x50 give 30
        // * 0.12 = 3.6 on each side of a.
        val pad = min(min(a.w, a.h), min(b.w, b.h)) * JOIN_FRAC
        val aa = visualAabb(a)
        val bb = visualAabb(b)
        return aabbOverlap(
            aa.x - pad, aa.y - pad, aa.w + 2f * pad, aa.h + 2f * pad,
            bb.x, bb.y, bb.w, bb.h,
        )
    }

    /**
     * 회전각이 모두 첫 박스와 ROT_JOIN_DEG 이내면 첫 박스 회전계에서 union (회전 유지),
     * 섞였으면 각 박스의 보이는 AABB 를 축정렬 union (회전 0).
     */
    private fun boundsOf(boxes: List<TileHighlightBox>, idxs: List<Int>): TileHighlightCluster {
        // idxs is never empty, because each list gets its first index as soon as it is created.
        val first = boxes[idxs[0]]
        val rot = first.rotationDeg
        // Every angle is compared with the first box only, not pairwise. Boxes at 0, 7 and 14
        // degrees count as mixed even though neighbours differ by 7.
        val mixed = idxs.any { TileEasing.angleDeltaDeg(boxes[it].rotationDeg, rot) > ROT_JOIN_DEG }
        return if (mixed) {
            var minX = Float.POSITIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            for (i in idxs) {
                val a = visualAabb(boxes[i])
                minX = min(minX, a.x)
                minY = min(minY, a.y)
                maxX = max(maxX, a.x + a.w)
                maxY = max(maxY, a.y + a.h)
            }
            // The 1 floor keeps a cluster drawable when the bounds collapse to zero.
            val w = (maxX - minX).coerceAtLeast(1f)
            val h = (maxY - minY).coerceAtLeast(1f)
            TileHighlightCluster(first.groupKey, 0.5f * (minX + maxX), 0.5f * (minY + maxY), w, h, 0f)
        } else {
            // 첫 박스 회전계로 변환 후 union → 같은 회전의 외곽 박스.
            var minX = Float.POSITIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            for (i in idxs) {
                val a = boxes[i]
                // The corners are taken in the first box's frame with each box's own w/h. This is
                // valid only because every member is within ROT_JOIN_DEG of that frame.
                val (lx, ly) = toLocal(a.cx, a.cy, rot)
                val ax = a.w * 0.5f
                val ay = a.h * 0.5f
                minX = min(minX, lx - ax)
                minY = min(minY, ly - ay)
                maxX = max(maxX, lx + ax)
                maxY = max(maxY, ly + ay)
            }
            val w = (maxX - minX).coerceAtLeast(1f)
            val h = (maxY - minY).coerceAtLeast(1f)
            val (wcx, wcy) = toWorld(0.5f * (minX + maxX), 0.5f * (minY + maxY), rot)
            TileHighlightCluster(first.groupKey, wcx, wcy, w, h, rot)
        }
    }

    // ── 회전 좌표 보조 ──

    /** AABB x/y/w/h (회전각 적용된 박스의 축정렬 bounds). */
    internal data class Aabb(val x: Float, val y: Float, val w: Float, val h: Float)

    internal fun visualAabb(box: TileHighlightBox): Aabb {
        val r = box.rotationDeg * DEG_TO_RAD
        val c = abs(cos(r))
        val s = abs(sin(r))
        /**
         * The rotated box's axis-aligned extent. For example, 10x20 at 90 degrees gives 20x10, and
         * at 45 degrees about 21.2 by 21.2.
         */
        val visualW = box.w * c + box.h * s
        val visualH = box.w * s + box.h * c
        return Aabb(box.cx - 0.5f * visualW, box.cy - 0.5f * visualH, visualW, visualH)
    }

    /** 월드 좌표 → [rotationDeg] 회전계 좌표. */
    internal fun toLocal(wx: Float, wy: Float, rotationDeg: Float): Pair<Float, Float> {
        // Below 0.01 degrees the trig is skipped, which returns the exact input. toWorld uses the
        // same threshold, so a round trip stays exact.
        if (abs(rotationDeg) < 0.01f) return wx to wy
        val r = rotationDeg * DEG_TO_RAD
        val c = cos(r)
        val s = sin(r)
        // This is the inverse rotation by -rotationDeg, the transpose of toWorld's matrix.
        return (c * wx + s * wy) to (-s * wx + c * wy)
    }

    /** [rotationDeg] 회전계 좌표 → 월드. */
    internal fun toWorld(lx: Float, ly: Float, rotationDeg: Float): Pair<Float, Float> {
        if (abs(rotationDeg) < 0.01f) return lx to ly
        val r = rotationDeg * DEG_TO_RAD
        val c = cos(r)
        val s = sin(r)
        return (c * lx - s * ly) to (s * lx + c * ly)
    }

    private fun aabbOverlap(
        ax: Float, ay: Float, aw: Float, ah: Float,
        bx: Float, by: Float, bw: Float, bh: Float,
    ): Boolean = ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by

    private const val DEG_TO_RAD = (Math.PI / 180.0).toFloat()
}
