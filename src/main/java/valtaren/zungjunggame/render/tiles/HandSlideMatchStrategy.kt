/*
 * Pairs each seat's unused hand and drawn tiles with unused target slots in two passes, marking
 * every pair through the context's shared used flags. The first pass sends tiles to river or meld
 * targets by rank. The second pass pairs the leftovers with hand or drawn targets, closest first,
 * so it only sees tiles the first pass did not claim.
 */
package valtaren.zungjunggame.render.tiles

/**
 * 손패→명지·쇠림 슬라이드와 손패 슬롯 간 재정렬을 매칭합니다.
 */
object HandSlideMatchStrategy : TileBoardMatchStrategy {

    override fun apply(context: TileBoardReconcileContext) {
        // Nothing is matched while the deal stagger is running.
        if (context.dealStagger) return
        // Seats come from both lists, so a seat that has only current tiles or only targets is
        // still visited.
        val seats = (context.tiles.map { it.seatIndex } + context.desired.map { it.seatIndex }).distinct()
        for (seat in seats) {
            matchHandToRiverOrMeld(context, seat)
            matchRemainingHandSlots(context, seat)
        }
    }

    private fun matchHandToRiverOrMeld(ctx: TileBoardReconcileContext, seat: Int) {
        // The drawn tile ranks first, then hand tiles from the highest index down. Targets rank
        // river before meld, each by the lowest index, and the k-th tile pairs with the k-th
        // target.
        val vis = ctx.tiles.indices
            .filter { i ->
                !ctx.isVisualUsed(i) && ctx.tiles[i].seatIndex == seat &&
                    ctx.tiles[i].slotKey.kind in setOf(SlotKind.Drawn, SlotKind.Hand)
            }
            .sortedWith(
                compareByDescending<Int> { ctx.tiles[it].slotKey.kind == SlotKind.Drawn }
                    .thenByDescending { ctx.tiles[it].slotKey.index },
            )
        val des = ctx.desired.indices
            .filter { j ->
                !ctx.isDesiredUsed(j) && ctx.desired[j].seatIndex == seat &&
                    ctx.desired[j].slotKey.kind in setOf(SlotKind.River, SlotKind.Meld)
            }
            .sortedWith(
                compareBy<Int> { if (ctx.desired[it].slotKey.kind == SlotKind.River) 0 else 1 }
                    .thenBy { ctx.desired[it].slotKey.index },
            )
        // Any surplus on either side stays unused for the distance pass.
        val pairs = minOf(vis.size, des.size)
        repeat(pairs) { k -> ctx.use(vis[k], des[k]) }
    }

    private fun matchRemainingHandSlots(ctx: TileBoardReconcileContext, seat: Int) {
        val vis = ctx.tiles.indices
            .filter { i ->
                !ctx.isVisualUsed(i) && ctx.tiles[i].seatIndex == seat &&
                    ctx.tiles[i].slotKey.kind in setOf(SlotKind.Drawn, SlotKind.Hand)
            }
        val des = ctx.desired.indices
            .filter { j ->
                !ctx.isDesiredUsed(j) && ctx.desired[j].seatIndex == seat &&
                    ctx.desired[j].slotKey.kind in setOf(SlotKind.Drawn, SlotKind.Hand)
            }
        if (vis.isEmpty() || des.isEmpty()) return
        val candidates = ArrayList<TileBoardMatchCandidate>(vis.size * des.size)
        for (i in vis) {
            for (j in des) {
                if (!handSlotTypesCompatible(ctx.tiles[i].tileType, ctx.desired[j].tileType)) {
                    continue
                }
                candidates.add(
                    TileBoardMatchCandidate(squaredDistance(ctx.tiles[i], ctx.desired[j]), i, j),
                )
            }
        }
        // Greedy by ascending squared distance: with costs 1, 4 and 9, the cost-1 pair is used
        // first, and later pairs that touch a tile or slot already used are skipped.
        if (candidates.size > 1) candidates.sortBy { it.cost }
        for ((_, i, j) in candidates) {
            if (ctx.isVisualUsed(i) || ctx.isDesiredUsed(j)) continue
            ctx.use(i, j)
        }
    }
}
