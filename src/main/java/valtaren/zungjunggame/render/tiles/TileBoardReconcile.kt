package valtaren.zungjunggame.render.tiles

/**
 * Returns the index of the unused river slot with the highest slot index that matches [predicate]
 * and is not still held by an unmatched tile, or -1 if there is none.
 */
internal fun latestUnoccupiedRiverIndex(
    context: TileBoardReconcileContext,
    predicate: (DesiredSlot) -> Boolean,
): Int {
    var best = -1
    for (desiredIndex in 0 until context.desiredCount) {
        if (context.isDesiredUsed(desiredIndex)) continue
        val slot = context.desired[desiredIndex]
        if (slot.slotKey.kind != SlotKind.River || !predicate(slot)) continue
        // A slot whose tile is still unpaired stays out, so it is not handed to a newcomer.
        if (context.hasSittingOccupant(slot.slotKey)) continue
        // Strict comparison keeps the first slot on a tie of index.
        if (best < 0 || slot.slotKey.index > context.desired[best].slotKey.index) {
            best = desiredIndex
        }
    }
    return best
}

private fun TileBoardReconcileContext.hasSittingOccupant(slotKey: SlotKey): Boolean =
    tiles.indices.any { index -> !isVisualUsed(index) && tiles[index].slotKey == slotKey }

internal fun squaredDistance(visual: VisualTile, desired: DesiredSlot): Float {
    val dx = visual.current.x - desired.pose.x
    val dy = visual.current.y - desired.pose.y
    // Squared, with no root, since it is only compared; dx 3, dy 4 gives 25.
    return dx * dx + dy * dy
}

/**
 * A negative hand type matches any slot; a known type needs the same, non-negative slot type.
 */
internal fun handSlotTypesCompatible(visualType: Int, desiredType: Int): Boolean =
    if (visualType >= 0) {
        desiredType >= 0 && visualType == desiredType
    } else {
        true
    }
