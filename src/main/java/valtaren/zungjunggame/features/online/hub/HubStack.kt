package valtaren.zungjunggame.features.online.hub

/**
 * 로비 수직 흐름 하나.
 *
 * 정책.
 * - 위에서 아래로 누적 — top - Σ gapAbove(i) - Σ height(앞 행).
 * - gap 세기는 인접한 두 행의 경계에서 둘 중 더 센 쪽이 쥔다(max(prev.trail, cur.lead)).
 * - lead·trail의 기본값은 [HubGap.Line]. 쥐는 경계에만 명시하면 나머지는 자연히 기본 줄간격.
 */
class HubStack<R>(
    private val tightGap: Float,
    private val lineGap: Float,
    private val sectionGap: Float,
    private val blockGap: Float,
) {
    /**
     * Rows keep insertion order; place and height both depend on it.
     */
    private val items = ArrayList<Item<R>>(16)

    /** 다음 행을 쌓는다. lead/trail 미지정은 기본 줄간격. */
    fun add(row: R, height: Float, lead: HubGap = HubGap.Line, trail: HubGap = HubGap.Line) {
        items += Item(row, height, lead, trail)
    }

    /** [topY]에서 쌓인 순서대로 배분. */
    fun place(topY: Float): List<Placed<R>> {
        val placed = ArrayList<Placed<R>>(items.size)
        var y = topY
        items.forEachIndexed { i, item ->
            if (i > 0) y -= gapAbove(i)
            // Y decreases downward, so bottom is top minus height.
            placed += Placed(item.row, top = y, bottom = y - item.height)
            y -= item.height
        }
        return placed
    }

    /** 쌓인 흐름 전체의 높이 — 행 높이 + 사이 간격. */
    val height: Float
        get() {
            var total = 0f
            // Matches place(): for rows 10 and 20 with a line gap of 4, total is 34, which equals
            // topY minus the last bottom.
            items.forEachIndexed { i, item ->
                if (i > 0) total += gapAbove(i)
                total += item.height
            }
            return total
        }

    val isEmpty: Boolean get() = items.isEmpty()

    private fun gapAbove(i: Int): Float {
        val prev = items[i - 1]
        val cur = items[i]
        // On ties the previous trail is taken; both map to the same gap, so the result is equal.
        // Example: trail Section and lead Tight give sectionGap.
        val stronger = if (prev.trail.ordinal >= cur.lead.ordinal) prev.trail else cur.lead
        return when (stronger) {
            HubGap.Tight -> tightGap
            HubGap.Line -> lineGap
            HubGap.Section -> sectionGap
            HubGap.Block -> blockGap
        }
    }

    private class Item<R>(
        val row: R,
        val height: Float,
        val lead: HubGap,
        val trail: HubGap,
    )

    /** 배분 결과 — Y는 위로 갈수록 큰 좌표계(top > bottom). */
    data class Placed<R>(
        val row: R,
        val top: Float,
        val bottom: Float,
    )
}
