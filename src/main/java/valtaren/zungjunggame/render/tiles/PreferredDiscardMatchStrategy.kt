/*
 * Tries to place one tile in a river slot, using two optional hints held in the shared reconcile
 * context: a tile id and an origin slot. apply tries the id hint first and uses the origin hint
 * only if that fails. A match claims the tile and the highest-index free river slot for its seat
 * through context.use, and marks both hints as spent.
 */
package valtaren.zungjunggame.render.tiles

internal class PreferredDiscardMatchStrategy(
    private val preferredVisualId: Int,
    private val preferredOrigin: SlotKey?,
) : TileBoardMatchStrategy {
    /**
     * Starts true when the id is negative, so a hint that was never given counts as already spent.
     */
    var visualHintUsed: Boolean = preferredVisualId < 0
        private set

    var originHintUsed: Boolean = preferredOrigin == null
        private set

    override fun apply(context: TileBoardReconcileContext) {
        val matched = matchPreferredVisual(context) || matchPreferredOrigin(context)
        if (matched) {
            visualHintUsed = true
            originHintUsed = true
            return
        }
        // With no match, a hint is spent only if its tile is absent. A tile that is present but
        // blocked keeps the hint open.
        if (preferredVisualId >= 0 && context.tiles.none { it.id == preferredVisualId }) {
            visualHintUsed = true
        }
        if (preferredOrigin != null && originVisualIndex(context, unusedOnly = false) == null) {
            originHintUsed = true
        }
    }

    private fun matchPreferredVisual(context: TileBoardReconcileContext): Boolean {
        if (preferredVisualId < 0) return false
        val visualIndex = context.tiles.indexOfFirst { it.id == preferredVisualId }
        if (visualIndex < 0 || context.isVisualUsed(visualIndex)) return false
        val visual = context.tiles[visualIndex]
        // A tile that is already in the river counts as matched, and no slot is claimed for it.
        if (visual.slotKey.kind == SlotKind.River) return true
        val desiredIndex = latestUnoccupiedRiverIndex(context) {
            it.seatIndex == visual.seatIndex && it.tileType == visual.tileType
        }
        if (desiredIndex < 0) return false
        context.use(visualIndex, desiredIndex)
        return true
    }

    private fun matchPreferredOrigin(context: TileBoardReconcileContext): Boolean {
        val origin = preferredOrigin ?: return false
        val visualIndex = originVisualIndex(context, unusedOnly = true) ?: return false
        val desiredIndex = latestUnoccupiedRiverIndex(context) { it.seatIndex == origin.seat }
        if (desiredIndex < 0) return false
        context.use(visualIndex, desiredIndex)
        return true
    }

    private fun originVisualIndex(context: TileBoardReconcileContext, unusedOnly: Boolean): Int? {
        val origin = preferredOrigin ?: return null
        return context.tiles.indices.firstOrNull { index ->
            val skip = unusedOnly && context.isVisualUsed(index)
            !skip &&
                context.tiles[index].seatIndex == origin.seat &&
                context.tiles[index].slotKey == origin
        }
    }
}
