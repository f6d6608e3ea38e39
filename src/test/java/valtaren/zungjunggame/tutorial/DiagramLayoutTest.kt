package valtaren.zungjunggame.tutorial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import valtaren.zungjunggame.render.wallbuild.WallSlotLayout
import valtaren.zungjunggame.tutorial.slide.layout.DiagramLayout
import valtaren.zungjunggame.tutorial.slide.layout.SlideViewport

class DiagramLayoutTest {
    /**
     * A fixed text measure of 9 per character times scale keeps the plan free of fonts: "Tags on"
     * (7 characters) measures 63 at scale 1.
     */
    private val measure = { text: String, scale: Float -> text.length * 9f * scale }

    /**
     * The tile-tags diagram picks each tile's tag mode by its index in plan.tiles, so the plan
     * must keep model order, and every face must stay inside the diagram area.
     */
    @Test
    fun labeledRowsKeepModelOrderAndStayInsideTheArea() {
        val vp = SlideViewport(400f, 700f, touch = true, uiScale = 1f)
        val compare = listOf(4, 11, 18, 27, 33)
        val sample = (0 until 14).toList()
        val rows = listOf(
            DiagramLayout.LabeledRowModel("Tags on", listOf(DiagramLayout.TileGroupModel(compare))),
            DiagramLayout.LabeledRowModel("Tags off", listOf(DiagramLayout.TileGroupModel(compare))),
            DiagramLayout.LabeledRowModel("", listOf(DiagramLayout.TileGroupModel(sample, "Sample"))),
        )
        // The area is x 20, y 100, width 360, height 300, so faces must stay within x 20..380 and
        // y up to 100 + 300 = 400.
        val plan = DiagramLayout.planLabeledRows(
            vp, 20f, 100f, 360f, 300f, rows, measure, 18f,
            labelLineCount = 1, extraContentGapBelow = 18f,
        )
        // Model order flattened: 5 + 5 + 14 = 24 tiles, the two compare rows first.
        assertEquals(compare + compare + sample, plan.tiles.map { it.type })
        for (t in plan.tiles) {
            assertTrue(t.cx - t.w / 2 >= 20f - 0.01f && t.cx + t.w / 2 <= 380f + 0.01f)
            // The lower bound is the area's bottom raised by 18 (100 + 18 = 118); 0.01 absorbs
            // float rounding.
            assertTrue(t.cy - t.h / 2 >= 118f - 0.01f && t.cy + t.h / 2 <= 400f + 0.01f)
        }
        // Rows go top-down: each later row sits wholly below the one before it.
        assertTrue(plan.tiles[5].cy + plan.tiles[5].h / 2 < plan.tiles[0].cy - plan.tiles[0].h / 2)
        // The third row's label is empty, so only two row labels; its group's "Sample" gives the
        // one caption.
        assertEquals(2, plan.rowLabels.size)
        assertEquals(1, plan.captions.size)
    }

    /** Peeling sets the spare end apart from the sequence; an unpeeled run is contiguous. */
    @Test
    fun notASequencePeelSeparatesTheSpareOnlyAsThePeelAdvances() {
        val vp = SlideViewport(800f, 500f, touch = false, uiScale = 1f)
        val run = intArrayOf(2, 3, 4, 5)
        fun plan(phase: Int, t: Float) = DiagramLayout.planNotASequencePeels(
            vp, 0f, 0f, 760f, 300f, phase, t, run, "spare", "sequence", measure, 18f,
        )
        fun gapAfterFirst(row: DiagramLayout.PeelRow) =
            (row.tiles[1].cx - row.tiles[1].w / 2) - (row.tiles[0].cx + row.tiles[0].w / 2)
        fun gapBeforeLast(row: DiagramLayout.PeelRow) =
            (row.tiles[3].cx - row.tiles[3].w / 2) - (row.tiles[2].cx + row.tiles[2].w / 2)

        // Phase 1 at t = 0 has one row; phase 2 at t = 0 has two, the first already fully peeled.
        val start = plan(1, 0f).rows.single()
        val done = plan(2, 0f).rows
        assertEquals(2, done.size)
        assertEquals(1f, done[0].peelT, 0f)
        // Phase 1 peels the leading tile: it starts against the run and ends a tile width away.
        assertTrue(gapAfterFirst(start) < start.tiles[0].w * 0.1f)
        assertTrue(gapAfterFirst(done[0]) > done[0].tiles[0].w)
        // Phase 2's row has just begun: its trailing spare still touches the run.
        assertTrue(gapBeforeLast(done[1]) < done[1].tiles[0].w * 0.1f)
        assertEquals(run.toList(), done[1].tiles.map { it.type })
    }

    /** Every seat's dealt groups, 13th tile and lined hand are East's turned by 90° per seat. */
    @Test
    fun wallDealHandsAreEastsTurnedOntoEachEdge() {
        val m = WallSlotLayout.metrics(WallSlotLayout.TableSquare(0f, 0f, 600f), 600f, 30f, 0.75f)
        // 3 dealt groups of 2, the 13th tile, then 13 lined tiles: 20 poses per seat, compared
        // index by index with East's.
        fun poses(seat: Int) =
            (0 until 3).flatMap { g -> (0 until 2).map { WallSlotLayout.dealHandUpperPose(seat, g, it, m)!! } } +
            WallSlotLayout.deal13thTileUpperPose(seat, m)!! +
            (0 until 13).map { WallSlotLayout.linedHandUpperPose(seat, it, 13, m)!! }
        val east = poses(0)
        for (seat in 1..3) {
            poses(seat).forEachIndexed { i, pose ->
                // Turning (x, y) about the centre by 90° counter-clockwise gives (-y, x).
                var x = east[i].cx - m.ox
                var y = east[i].cy - m.oy
                // One 90° turn per seat: (10, 0) becomes (0, 10) for seat 1 and (-10, 0) for seat
                // 2.
                repeat(seat) { val turned = -y; y = x; x = turned }
                assertEquals(m.ox + x, pose.cx, 0.01f)
                assertEquals(m.oy + y, pose.cy, 0.01f)
                // Rotation must be exact: 90, 180 or 270.
                assertEquals(seat * 90f, pose.rot, 0f)
            }
        }
    }
}
