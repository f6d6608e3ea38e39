/*
 * Pairs still-unmatched visual tiles with still-unmatched desired slots of the same tile type by
 * nearness: each allowed pair is scored by squared distance, the pairs are sorted ascending, and
 * then they are claimed greedily through the context's use.
 */
package valtaren.zungjunggame.render.tiles

object DistanceMatchStrategy : TileBoardMatchStrategy {
    override fun apply(context: TileBoardReconcileContext) = with(context) {
        val candidates = ArrayList<TileBoardMatchCandidate>(visualCount * 2)
        for (visualIndex in 0 until visualCount) {
            if (isVisualUsed(visualIndex)) continue
            val visual = tiles[visualIndex]
            // Visuals with a negative tile type get no candidates and stay unmatched in this pass.
            if (visual.tileType < 0) continue
            for (desiredIndex in 0 until desiredCount) {
                if (isDesiredUsed(desiredIndex)) continue
                val desiredSlot = desired[desiredIndex]
                if (visual.tileType != desiredSlot.tileType) continue
                // Плитки реки сопоставляются только в пределах одного места
                if (visual.slotKey.kind == SlotKind.River &&
                    desiredSlot.slotKey.kind == SlotKind.River &&
                    visual.seatIndex != desiredSlot.seatIndex
                ) {
                    continue
                }
                val cost = squaredDistance(visual, desiredSlot)
                candidates.add(TileBoardMatchCandidate(cost, visualIndex, desiredIndex))
            }
        }
        candidates.sortBy { it.cost }
        for (candidate in candidates) {
            val (_, visualIndex, desiredIndex) = candidate
            // A claim blocks later pairs that share either index. With costs A–X 1, B–X 2 and B–Y
            // 5, A takes X, B–X is skipped, and B takes Y.
            if (isVisualUsed(visualIndex) || isDesiredUsed(desiredIndex)) continue
            use(visualIndex, desiredIndex)
        }
    }
}
