/*
 * Turns the current board view into hit regions and named anchor rectangles. measure configures
 * the table display and asks it for hit boxes. It converts each hint, claim and hand box from a
 * center-based box into a top-left Rect with an action and rank. It then queries the display for
 * hover, prompt, target and claim-row anchors. The display is mutated before its hits are
 * refreshed, so the order of steps in measure matters.
 */
package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.Constraints
import valtaren.zungjunggame.ui.Rect

/**
 * Measures the board into interactive regions and named anchor rects.
 */
public object DefaultBoardMeasure : BoardMeasure {
    /**
     * These ranks tag each region by its source and match the values documented on
     * BoardRegion.rank.
     */
    public const val RANK_HINT: Int = 1
    public const val RANK_CLAIM: Int = 2
    public const val RANK_HAND: Int = 3

    // Named targets anchored in addition to the tile types.
    private val SPECIAL_TARGETS = listOf("river.last", "wall.live")

    /**
     * The table is supplied as a function, so an unhosted board returns before the display is
     * created or touched.
     */
    override fun measure(
        table: () -> PlayTableView,
        view: BoardView,
        c: Constraints,
        bottomReserve: Float,
        safeInsets: SafeArea.Insets,
    ): BoardMeasurement {
        val session = view.session
        if (!session.boardHosted) return BoardMeasurement(emptyList())
        val display = table()
        // Reserve and insets are set on the display before refreshHits, so the hit boxes are
        // computed with them.
        display.bottomReservePx = bottomReserve
        display.safeInsets = safeInsets
        // Uses the chrome's revealed seats; the result can be null, which the claim-anchor step
        // checks.
        val tableView = boardTableView(session, view.inputs.revealedSeats)
        val boxes = display.refreshHits(
            view = tableView,
            screenW = c.worldWidth,
            screenH = c.worldHeight,
            pointerX = c.pointerX,
            pointerY = c.pointerY,
            inputs = view.inputs,
        )

        // Regions are added hint first, then claims, then hand tiles, each group in the order the
        // display returned them.
        val regions = buildList {
            // Boxes give a center and a size, so with cx 100 and w 40 the Rect starts at 80 and is
            // 40 wide.
            boxes.hint?.let { hint ->
                add(
                    BoardRegion(
                        rect = Rect(hint.cx - hint.w / 2f, hint.cy - hint.h / 2f, hint.w, hint.h),
                        action = ComponentAction("board.hint"),
                        rank = RANK_HINT,
                    ),
                )
            }
            boxes.claim.forEach { btn ->
                add(
                    BoardRegion(
                        rect = Rect(
                            btn.cx - btn.w / 2f,
                            btn.cy - btn.h / 2f,
                            btn.w,
                            btn.h,
                        ),
                        action = ComponentAction(
                            "board.claim",
                            mapOf("choice" to btn.choice),
                        ),
                        rank = RANK_CLAIM,
                    ),
                )
            }
            // Hand tiles use worldX and worldY as their center; the action carries the tile type,
            // the visual id and whether the tile is the drawn slot.
            boxes.hand.forEach { hand ->
                add(
                    BoardRegion(
                        rect = Rect(
                            hand.worldX - hand.w / 2f,
                            hand.worldY - hand.h / 2f,
                            hand.w,
                            hand.h,
                        ),
                        action = ComponentAction(
                            "board.discard",
                            mapOf(
                                "tileType" to hand.tileType,
                                "visualId" to hand.visualId,
                                "isDrawn" to hand.isDrawnSlot,
                            ),
                        ),
                        rank = RANK_HAND,
                    ),
                )
            }
        }

        val anchors = mutableMapOf<String, Rect>()

        // Hovered hand tile.
        if (display.hoveredHandIndex >= 0) {
            val handHit = boxes.hand.getOrNull(display.hoveredHandIndex)
            if (handHit != null) anchors["board.hand.hover"] = toAnchorRect(handHit)
        }

        // Highlighted hand tile prompt.
        display.highlightedHandAnchor()?.let { tip ->
            anchors["board.hand.prompt"] = toAnchorRect(tip)
        }

        // Each target id is resolved for the human seat from the inputs; ids that the display
        // cannot place are skipped.
        SPECIAL_TARGETS.forEach { id ->
            display.anchorForTarget(id, view.inputs.humanSeat)?.let {
                anchors[BoardAnchors.target(id)] = toAnchorRect(it)
            }
        }

        // One anchor per tile type 0..33, keyed through BoardAnchors.target in the same way as the
        // special targets.
        for (i in 0 until 34) {
            val id = "tile.$i"
            display.anchorForTarget(id, view.inputs.humanSeat)?.let {
                anchors[BoardAnchors.target(id)] = toAnchorRect(it)
            }
        }

        // Claim button anchors while a claim or on-hand action panel is shown.
        if (tableView != null && (tableView.isHumanClaimTurn || tableView.isHumanActOnHandPanel)) {
            // The claim row is laid out again from the table view at the world size; if there is
            // no row, no claim anchors are added.
            display.claimRowLayout(tableView, c.worldWidth, c.worldHeight)?.let { row ->
                row.buttons.forEach { btn ->
                    val rect = Rect(
                        btn.cx - btn.w / 2f,
                        btn.cy - btn.h / 2f,
                        btn.w,
                        btn.h,
                    )
                    // Each button gets an exact key for its kind and payload, and a later
                    // duplicate overwrites it; putIfAbsent keeps the first button of each kind
                    // under the kind-only key, so with two buttons of one kind the first becomes
                    // the any-kind anchor.
                    anchors[BoardAnchors.claim(btn.choice.kind, btn.choice.payload)] = rect
                    anchors.putIfAbsent(BoardAnchors.claimAny(btn.choice.kind), rect)
                }
            }
        }

        // Anchors may be empty when nothing was placed; regions keep the order in which they were
        // built above.
        return BoardMeasurement(regions = regions, anchors = anchors)
    }
}
