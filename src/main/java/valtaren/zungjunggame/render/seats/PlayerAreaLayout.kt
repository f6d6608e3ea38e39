/*
 * Lays out one seat's tiles in seat-local coordinates: a single row holding the concealed hand, a
 * drawn slot and the meld groups, plus discard rows stacked on the side of positive y. The public
 * overloads take either a SeatView or a PlayerState with its river, turn that into a LayoutInput,
 * and pass it to one private layout routine. That routine emits placements in a fixed order: hand,
 * drawn slot, melds, then river. The fitting variants lay out once, measure the half span with
 * alongRowHalfSpan, and if it is too wide they lay out again with Metrics scaled down by the
 * overshoot ratio.
 */
package valtaren.zungjunggame.render.seats

import valtaren.zungjunggame.engine.PlayerState
import valtaren.zungjunggame.session.table.MeldGroup
import valtaren.zungjunggame.session.table.SeatView
import valtaren.zungjunggame.session.table.expandMelds
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object PlayerAreaLayout {

    /**
     * w and h are always the unrotated tile size, and rotationOffsetDeg says whether the tile is
     * turned. tileType -1 means no face is known. regionIndex is the hand index, meld group index
     * or river index, and regionSubIndex is the position inside a meld group.
     */
    data class TilePlacement(
        val lx: Float,
        val ly: Float,
        val open: Boolean,
        val tileType: Int = -1,
        val w: Float,
        val h: Float,
        val selectableHand: Boolean = false,
        val isDrawnSlot: Boolean = false,
        val rotationOffsetDeg: Float = 0f,
        val region: Region = Region.Hand,
        val regionIndex: Int = 0,
        val regionSubIndex: Int = 0,
        val emptyDrawReservation: Boolean = false,
    )

    enum class Region { Hand, Drawn, Meld, River }

    /**
     * Meld tiles shown sideways get this offset. alongRowHalfExtent treats any nonzero offset as
     * swapping width and height along the row.
     */
    const val SIDEWAYS_ROTATION_DEG = 90f

    data class Metrics(
        val handTileW: Float,
        val handTileH: Float,
        val discardTileW: Float,
        val discardTileH: Float,
        val tileGap: Float,
        val meldGap: Float,
        val rowGap: Float,
        val discardsPerRow: Int,
        val maxDiscardRows: Int,
        val drawnGap: Float = 0f,
    ) {
        // Scales all sizes and gaps; row/count limits stay unchanged.
        fun scaled(factor: Float): Metrics {
            if (factor == 1f) return this
            return copy(
                handTileW = handTileW * factor,
                handTileH = handTileH * factor,
                discardTileW = discardTileW * factor,
                discardTileH = discardTileH * factor,
                tileGap = tileGap * factor,
                meldGap = meldGap * factor,
                rowGap = rowGap * factor,
                drawnGap = drawnGap * factor,
            )
        }
    }

    /**
     * Gives the distance from x=0 to the tile's far edge along the row. For example, lx=-30, w=10
     * and h=14 give 35 when unrotated and 37 when rotated.
     */
    fun alongRowHalfExtent(p: TilePlacement): Float {
        val footW = if (p.rotationOffsetDeg == 0f) p.w else p.h
        return abs(p.lx) + footW * 0.5f
    }

    /**
     * Returns 0 for an empty list. River placements count too, but their rows are centered on x=0,
     * so the hand and meld row usually sets the span.
     */
    fun alongRowHalfSpan(placements: List<TilePlacement>): Float {
        var span = 0f
        for (p in placements) span = max(span, alongRowHalfExtent(p))
        return span
    }

    fun availableAlongEdgeHalfSpan(
        screenAlong: Float,
        screenOrtho: Float,
        edgeInset: Float,
        handTileH: Float,
        pad: Float = 0f,
    ): Float {
        // When the edge is at least as long as the cross direction, half a hand tile height plus
        // the inset is held back for the corner. For example, along=1000, ortho=600, handTileH=40,
        // inset=10 and pad=5 give 500-30-5=465. With along < ortho the result is 495. The floor of
        // 1 keeps the later scale factor positive.
        val orthogonalReserve = if (screenAlong >= screenOrtho) handTileH * 0.5f + edgeInset else 0f
        return (0.5f * screenAlong - orthogonalReserve - pad).coerceAtLeast(1f)
    }

    /**
     * Counts tiles plus the gaps between them, with no trailing gap. For example, 3 tiles of width
     * 10 with gap 2 give 34. A count of zero or less gives 0.
     */
    private fun rowWidth(count: Int, tileW: Float, gap: Float): Float {
        if (count <= 0) return 0f
        return count * tileW + (count - 1) * gap
    }

    /**
     * Meld tiles use hand tile sizes. A rotated tile lies sideways, so it takes handTileH along
     * the row instead of handTileW.
     */
    private fun meldGroupWidth(group: MeldGroup, metrics: Metrics): Float {
        if (group.tiles.isEmpty()) return 0f
        var w = 0f
        group.tiles.forEachIndexed { i, t ->
            w += if (t.rotated) metrics.handTileH else metrics.handTileW
            if (i < group.tiles.lastIndex) w += metrics.tileGap
        }
        return w
    }

    /**
     * Groups are separated by meldGap, with no gap after the last group.
     */
    private fun meldGroupsWidth(groups: List<MeldGroup>, metrics: Metrics): Float {
        if (groups.isEmpty()) return 0f
        var w = 0f
        groups.forEachIndexed { gi, g ->
            w += meldGroupWidth(g, metrics)
            if (gi < groups.lastIndex) w += metrics.meldGap
        }
        return w
    }

    fun layoutFittingAlongEdge(
        player: PlayerState,
        river: List<Int>,
        showHandFaces: Boolean,
        metrics: Metrics,
        maxHalfSpan: Float,
        ownerSeat: Int = 0,
        drawnTile: Int = -1,
        handSelectable: Boolean = false,
    ): List<TilePlacement> {
        val probe = layout(player, river, showHandFaces, metrics, ownerSeat, drawnTile, handSelectable)
        // A limit of zero or less turns fitting off, so the unscaled layout is returned.
        if (maxHalfSpan <= 0f) return probe
        val span = alongRowHalfSpan(probe)
        if (span <= maxHalfSpan) return probe
        // Every size and gap scales by the same factor, and x positions are sums of them. So a
        // span of 600 against a limit of 450 uses factor 0.75 and the second pass comes out at
        // about 450. Row and count limits do not change.
        val fitted = metrics.scaled(maxHalfSpan / span)
        return layout(player, river, showHandFaces, fitted, ownerSeat, drawnTile, handSelectable)
    }

    fun layoutFittingAlongEdge(
        seatView: SeatView,
        showHandFaces: Boolean,
        metrics: Metrics,
        maxHalfSpan: Float,
        ownerSeat: Int = seatView.seat,
        handSelectable: Boolean = false,
    ): List<TilePlacement> {
        val probe = layout(seatView, showHandFaces, metrics, handSelectable)
        if (maxHalfSpan <= 0f) return probe
        val span = alongRowHalfSpan(probe)
        if (span <= maxHalfSpan) return probe
        val fitted = metrics.scaled(maxHalfSpan / span)
        return layout(seatView, showHandFaces, fitted, handSelectable)
    }

    fun layout(
        seatView: SeatView,
        showHandFaces: Boolean,
        metrics: Metrics,
        handSelectable: Boolean = false,
    ): List<TilePlacement> {
        // Faces appear only when they are requested and the view actually carries concealedTiles.
        // Otherwise the hand row is built from the count as placeholders of -1.
        val hasVisibleHand = showHandFaces && seatView.concealedTiles != null
        // The drawn tile is shown in its own slot, not in the concealed row.
        val concealedCount = max(0, seatView.concealedCount - if (seatView.hasDrawnTile) 1 else 0)
        val handTypes: List<Int> =
            if (hasVisibleHand) {
                seatView.concealedTiles
            } else {
                List(concealedCount) { -1 }
            }
        return layout(
            input = LayoutInput(
                sortedHand = handTypes,
                parkedDrawn = if (hasVisibleHand) seatView.drawnTile else -1,
                hasDrawnSlot = seatView.hasDrawnTile,
                melds = seatView.melds,
                river = seatView.river,
                handFacesAvailable = hasVisibleHand,
                drawnFacesAvailable = hasVisibleHand,
            ),
            showHandFaces = showHandFaces,
            metrics = metrics,
            handSelectable = handSelectable,
        )
    }

    /**
     * The hand comes from concealed counts through expandHandWithDrawn. The drawn slot is occupied
     * only when drawnTile was actually found in the hand.
     */
    fun layout(
        player: PlayerState,
        river: List<Int>,
        showHandFaces: Boolean,
        metrics: Metrics,
        ownerSeat: Int = 0,
        drawnTile: Int = -1,
        handSelectable: Boolean = false,
    ): List<TilePlacement> {
        val (sortedHand, parkedDrawn) = expandHandWithDrawn(player, drawnTile)
        return layout(
            input = LayoutInput(
                sortedHand = sortedHand.toList(),
                parkedDrawn = parkedDrawn,
                hasDrawnSlot = parkedDrawn >= 0,
                melds = expandMelds(player, ownerSeat),
                river = river,
                handFacesAvailable = true,
                drawnFacesAvailable = true,
            ),
            showHandFaces = showHandFaces,
            metrics = metrics,
            handSelectable = handSelectable,
        )
    }

    /**
     * Normalized input shared by both public overloads. It separates "faces requested"
     * (showHandFaces) from "faces known" (the Available flags).
     */
    private data class LayoutInput(
        val sortedHand: List<Int>,
        val parkedDrawn: Int,
        val hasDrawnSlot: Boolean,
        val melds: List<MeldGroup>,
        val river: List<Int>,
        val handFacesAvailable: Boolean,
        val drawnFacesAvailable: Boolean,
    )

    private fun layout(
        input: LayoutInput,
        showHandFaces: Boolean,
        metrics: Metrics,
        handSelectable: Boolean,
    ): List<TilePlacement> {
        val out = ArrayList<TilePlacement>(64)

        val sortedHand = input.sortedHand
        val parkedDrawn = input.parkedDrawn
        val melds = input.melds
        /**
         * The drawn slot is occupied when the source flags it, or when a drawn tile type is known.
         */
        val occupyDrawnSlot = input.hasDrawnSlot || parkedDrawn >= 0
        // A hand waiting for a draw (size % 3 == 1) still reserves room for the drawn slot.
        val reserveDrawnWidth = occupyDrawnSlot || sortedHand.size % 3 == 1

        val sortedHandW = rowWidth(sortedHand.size, metrics.handTileW, metrics.tileGap)
        val drawnExtra = if (reserveDrawnWidth) metrics.handTileW + metrics.drawnGap else 0f
        val visualHandW = sortedHandW + drawnExtra

        val meldsW = if (melds.isEmpty()) 0f else meldGroupsWidth(melds, metrics)
        val bottomGap = if (melds.isEmpty()) 0f else metrics.meldGap * 2f
        val totalVisualW = visualHandW + bottomGap + meldsW

        /**
         * The whole row is centered on x=0, running left to right as hand group, bottomGap, then
         * melds. Take 13 hand tiles with w=10 and tileGap=1 (142), a reserved drawn slot with
         * drawnGap=4 (+14), and one meld of three upright tiles (32) with meldGap=3 (bottomGap 6).
         * The total is 194, so melds start at 65 and the hand starts at -97.
         */
        val handY = 0f
        val rightEdge = totalVisualW * 0.5f
        val meldsLeftX = rightEdge - meldsW
        val handGroupRightX = meldsLeftX - bottomGap
        var handLeftX = handGroupRightX - visualHandW

        sortedHand.forEachIndexed { idx, tile ->
            val centerX = handLeftX + metrics.handTileW * 0.5f
            // Face-down hand tiles are never selectable, but they still carry the input tileType.
            if (showHandFaces && input.handFacesAvailable) {
                out.add(
                    TilePlacement(
                        lx = centerX,
                        ly = handY,
                        open = true,
                        tileType = tile,
                        w = metrics.handTileW,
                        h = metrics.handTileH,
                        selectableHand = handSelectable,
                        isDrawnSlot = false,
                        region = Region.Hand,
                        regionIndex = idx,
                    ),
                )
            } else {
            out.add(
                TilePlacement(
                    lx = centerX,
                    ly = handY,
                    open = false,
                    tileType = tile,
                    w = metrics.handTileW,
                    h = metrics.handTileH,
                    selectableHand = false,
                    isDrawnSlot = false,
                    region = Region.Hand,
                    regionIndex = idx,
                ),
                )
            }
            // After the loop, a non-empty hand leaves handLeftX one tileGap past the last tile's
            // right edge.
            handLeftX += metrics.handTileW + metrics.tileGap
        }

        if (occupyDrawnSlot) {
            // This swaps that trailing tileGap for drawnGap, so the slot sits where drawnExtra
            // reserved it.
            handLeftX += metrics.drawnGap - metrics.tileGap
            val centerX = handLeftX + metrics.handTileW * 0.5f
            // A face shows only with a known drawn type. Otherwise the slot is face-down and its
            // tileType may be -1.
            if (showHandFaces && input.drawnFacesAvailable && parkedDrawn >= 0) {
                out.add(
                    TilePlacement(
                        lx = centerX,
                        ly = handY,
                        open = true,
                        tileType = parkedDrawn,
                        w = metrics.handTileW,
                        h = metrics.handTileH,
                        selectableHand = handSelectable,
                        isDrawnSlot = true,
                        region = Region.Drawn,
                    ),
                )
            } else {
                out.add(
                    TilePlacement(
                        lx = centerX,
                        ly = handY,
                        open = false,
                        tileType = parkedDrawn,
                        w = metrics.handTileW,
                        h = metrics.handTileH,
                        selectableHand = false,
                        isDrawnSlot = true,
                        region = Region.Drawn,
                    ),
                )
            }
        } else if (reserveDrawnWidth) {
            // This is the waiting case, a hand of size 1 mod 3 with no drawn tile. The placeholder
            // is positioned exactly like a drawn slot, but it is flagged emptyDrawReservation
            // rather than isDrawnSlot.
            handLeftX += metrics.drawnGap - metrics.tileGap
            val centerX = handLeftX + metrics.handTileW * 0.5f
            out.add(
                TilePlacement(
                    lx = centerX,
                    ly = handY,
                    open = false,
                    tileType = -1,
                    w = metrics.handTileW,
                    h = metrics.handTileH,
                    selectableHand = false,
                    isDrawnSlot = false,
                    region = Region.Drawn,
                    emptyDrawReservation = true,
                ),
            )
        }

        if (melds.isNotEmpty()) {
            // Melds run left to right from the same left edge used to place the hand.
            var meldLeftX = rightEdge - meldsW
            melds.forEachIndexed { groupIndex, g ->
                g.tiles.forEachIndexed { ti, t ->
                    val footprintW = if (t.rotated) metrics.handTileH else metrics.handTileW
                    val centerX = meldLeftX + footprintW * 0.5f
                    out.add(
                        TilePlacement(
                            lx = centerX,
                            ly = handY,
                            open = t.open,
                            tileType = t.tileType,
                            w = metrics.handTileW,
                            h = metrics.handTileH,
                            rotationOffsetDeg = if (t.rotated) SIDEWAYS_ROTATION_DEG else 0f,
                            region = Region.Meld,
                            regionIndex = groupIndex,
                            regionSubIndex = ti,
                        ),
                    )
                    // Each tile advances by its own footprint plus tileGap, and the meldGap below
                    // is added at the end of each group.
                    meldLeftX += metrics.tileGap + footprintW
                }
                meldLeftX += metrics.meldGap
            }
        }

        /**
         * At most discardsPerRow * maxDiscardRows discards are placed, taken from the start of the
         * list. Later ones are not laid out.
         */
        val riverTiles = input.river.take(metrics.discardsPerRow * metrics.maxDiscardRows)
        if (riverTiles.isNotEmpty()) {
            val perRow = metrics.discardsPerRow.coerceAtLeast(1)
            // This is ceiling division. For example, 14 discards at 6 per row give 3 rows.
            val rowCount = ((riverTiles.size + perRow - 1) / perRow)

            // The nearest river row clears the hand by rowGap. Its center sits half a hand tile,
            // plus rowGap, plus half a discard tile from the hand's center line.
            val riverBaseY = metrics.handTileH * 0.5f + metrics.rowGap + metrics.discardTileH * 0.5f
            val rowSpacing = metrics.discardTileH + metrics.rowGap
            for (row in 0 until rowCount) {
                val start = row * perRow
                val end = min(start + perRow, riverTiles.size)
                val countInRow = end - start
                val rowW = rowWidth(countInRow, metrics.discardTileW, metrics.tileGap)
                var cursorX = -rowW * 0.5f
                // Row 0 holds the earliest discards and sits farthest from the hand, while the
                // last row sits at riverBaseY. With 3 rows, row 0 is at riverBaseY + 2*rowSpacing.
                // Each row, including a short last row, is centered on x=0.
                val lyRow = riverBaseY + (rowCount - 1 - row) * rowSpacing
                for (i in start until end) {
                    val centerX = cursorX + metrics.discardTileW * 0.5f
                    out.add(
                        TilePlacement(
                            lx = centerX,
                            ly = lyRow,
                            open = true,
                            tileType = riverTiles[i],
                            w = metrics.discardTileW,
                            h = metrics.discardTileH,
                            region = Region.River,
                            regionIndex = i,
                        ),
                    )
                    cursorX += metrics.discardTileW + metrics.tileGap
                }
            }
        }

        return out
    }

    /**
     * Copies the 34 per-type counts from player.concealed and removes one copy of drawnTile if it
     * is held. The rest is expanded in ascending type order. For example, counts {0:2, 5:1} with
     * drawnTile 5 give hand [0,0] and parked 5. An empty hand gives an empty array and -1, and a
     * drawnTile outside 0..33 or not held leaves the full hand with -1.
     */
    fun expandHandWithDrawn(player: PlayerState, drawnTile: Int): Pair<IntArray, Int> {
        val counts = IntArray(34) { player.concealed[it] }
        val total = counts.sum()
        if (total == 0) return IntArray(0) to -1

        var parkedDrawn = -1
        if (drawnTile in 0..33 && counts[drawnTile] > 0) {
            // The decrement acts on the local counts array, so player.concealed is left unchanged.
            counts[drawnTile] -= 1
            parkedDrawn = drawnTile
        }

        val hand = IntArray(total - if (parkedDrawn >= 0) 1 else 0)
        var idx = 0
        for (type in 0..33) {
            repeat(counts[type]) { hand[idx++] = type }
        }
        return hand to parkedDrawn
    }
}
