/*
 * Claims desired slots for visual tiles with an identical slot key, in two passes over the shared
 * context. Each visual takes the lowest-index unused matching slot, and use marks both sides so
 * that later visuals and passes skip them.
 */
package valtaren.zungjunggame.render.tiles

object ExactSlotMatchStrategy : TileBoardMatchStrategy {
    override fun apply(context: TileBoardReconcileContext) = with(context) {
        for (visualIndex in 0 until visualCount) {
            if (isVisualUsed(visualIndex)) continue
            val visual = tiles[visualIndex]
            val exact = desired.indices.firstOrNull { index ->
                !isDesiredUsed(index) &&
                    visual.slotKey == desired[index].slotKey &&
                    visual.tileType == desired[index].tileType
            }
            if (exact != null) use(visualIndex, exact)
        }

        for (visualIndex in 0 until visualCount) {
            if (isVisualUsed(visualIndex)) continue
            val visual = tiles[visualIndex]
            // In this second pass, a visual of type -1 may take a Hand or Drawn slot with its own
            // key, whatever tile type that slot wants.
            if (visual.tileType != -1) continue
            val freeHandReplacement = desired.indices.firstOrNull { index ->
                !isDesiredUsed(index) &&
                    visual.slotKey == desired[index].slotKey &&
                    visual.slotKey.kind in setOf(SlotKind.Hand, SlotKind.Drawn)
            }
            if (freeHandReplacement != null) use(visualIndex, freeHandReplacement)
        }
    }
}
