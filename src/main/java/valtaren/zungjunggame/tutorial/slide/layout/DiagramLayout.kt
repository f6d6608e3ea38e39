package valtaren.zungjunggame.tutorial.slide.layout

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Pure layout of the coach's tile diagrams: tile rects and label specs in world units, no
 * drawing. Text is measured through the caller's `measure(text, scale)` so this stays free of
 * fonts; every y grows upward, like [SlideChromeLayout].
 */
object DiagramLayout {

    /** Tile width over tile height, the same as the table's default tile aspect. */
    private const val TILE_ASPECT = 0.75f

    /** Gap between tiles of one group, as a fraction of the tile width. */
    private const val TILE_GAP_FRAC = 0.06f

    /** Gap between groups of one row, as a fraction of the tile width. */
    private const val GROUP_GAP_FRAC = 0.5f

    /** Labels shrink to fit their space, but never below this scale. */
    private const val MIN_LABEL_SCALE = 0.7f

    /** One tile face, centred on ([cx], [cy]). */
    data class TileRect(
        val type: Int,
        val cx: Float,
        val cy: Float,
        val w: Float,
        val h: Float,
    )

    /**
     * One label: [baselineY] is the y handed to BitmapFont.draw (the top of the first line).
     * A positive [maxWidth] wraps and centres the text in [x]..[x]+[maxWidth]; otherwise it is
     * one line drawn from [x].
     */
    data class LabelSpec(
        val text: String,
        val x: Float,
        val baselineY: Float,
        val maxWidth: Float,
        val scale: Float,
    )

    /** Tiles laid side by side, with an optional [caption] centred under them. */
    data class TileGroupModel(
        val types: List<Int>,
        val caption: String? = null,
    )

    /** One row of groups; an empty [label] leaves the row without a label line above it. */
    data class LabeledRowModel(
        val label: String,
        val groups: List<TileGroupModel>,
    )

    /** One honor row: its group [label] above, each tile with its name under it. */
    data class HonorRowModel(
        val label: String,
        val tiles: List<Pair<Int, String>>,
    )

    /** Tiles in model order (row, group, tile), row labels and group captions. */
    data class LabeledRowsPlan(
        val tiles: List<TileRect>,
        val rowLabels: List<LabelSpec>,
        val captions: List<LabelSpec>,
    )

    data class ThreeSuitsPlan(
        val tiles: List<TileRect>,
        val suitLabels: List<LabelSpec>,
        val rankLabels: List<LabelSpec>,
    )

    data class HonorsPlan(
        val tiles: List<TileRect>,
        val groupLabels: List<LabelSpec>,
        val nameLabels: List<LabelSpec>,
    )

    /** One peel row: [peelT] is its own progress, 0 = whole run, 1 = spare fully set apart. */
    data class PeelRow(
        val tiles: List<TileRect>,
        val peelT: Float,
        val spareCaption: LabelSpec?,
        val sequenceCaption: LabelSpec?,
    )

    data class NotASequencePeelPlan(val rows: List<PeelRow>)

    /**
     * Rows of groups stacked top-down and centred in the area. One tile size serves every row:
     * the largest that lets the widest row fit the width and all rows, labels and captions fit
     * the height. A row label may wrap to at most [labelLineCount] lines; a longer one shrinks.
     * [extraContentGapBelow] is kept free under the content.
     */
    fun planLabeledRows(
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        rows: List<LabeledRowModel>,
        measure: (text: String, scale: Float) -> Float,
        lineHeight: Float,
        labelLineCount: Int = 2,
        extraContentGapBelow: Float = 0f,
    ): LabeledRowsPlan =
        layoutRows(
            vp, left, bottom, areaW, areaH, rows, measure, lineHeight,
            labelLineCount, extraContentGapBelow, GROUP_GAP_FRAC,
        )

    /**
     * The nine ranks of each suit, one row per suit with its name above; the rank numbers 1–9
     * stand under the last row as column keys. [firstTypes] holds each suit's rank-1 tile type.
     */
    fun planThreeSuits(
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        suitTexts: List<String>,
        firstTypes: List<Int>,
        measure: (text: String, scale: Float) -> Float,
        lineHeight: Float,
    ): ThreeSuitsPlan {
        // firstTypes is indexed alongside suitTexts, so it must be at least as long.
        val rows = suitTexts.indices.map { i ->
            val first = firstTypes[i]
            // The last row is split into one group per rank so each rank number becomes a caption;
            // the group gap equals the tile gap, so all rows stay aligned column by column.
            val groups = if (i == suitTexts.lastIndex) {
                (0 until 9).map { r -> TileGroupModel(listOf(first + r), (r + 1).toString()) }
            } else {
                listOf(TileGroupModel((0 until 9).map { r -> first + r }))
            }
            LabeledRowModel(suitTexts[i], groups)
        }
        val plan = layoutRows(
            vp, left, bottom, areaW, areaH, rows, measure, lineHeight,
            1, 0f, TILE_GAP_FRAC,
        )
        return ThreeSuitsPlan(plan.tiles, plan.rowLabels, plan.captions)
    }

    /** Honor rows: the group label above, one tile per honor with its name under it. */
    fun planHonors(
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        rows: List<HonorRowModel>,
        measure: (text: String, scale: Float) -> Float,
        lineHeight: Float,
    ): HonorsPlan {
        val labeled = rows.map { row ->
            LabeledRowModel(row.label, row.tiles.map { (type, name) -> TileGroupModel(listOf(type), name) })
        }
        // A wider gap than within a group leaves each name room under its own tile.
        val plan = layoutRows(
            vp, left, bottom, areaW, areaH, labeled, measure, lineHeight,
            1, 0f, 0.3f,
        )
        return HonorsPlan(plan.tiles, plan.rowLabels, plan.captions)
    }

    /**
     * The run [types] peeled into a spare end and a sequence of three: row 0 sets the leading
     * tiles apart, row 1 the trailing ones. [phase] rows are shown (at most two); earlier rows
     * are fully peeled and the last one is at [t]. Space is always sized for two rows, so the
     * first row keeps its place when the second appears, and the tile size is taken at full
     * peel so nothing rescales while the spare slides out.
     */
    fun planNotASequencePeels(
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        phase: Int,
        t: Float,
        types: IntArray,
        spareText: String,
        sequenceText: String,
        measure: (text: String, scale: Float) -> Float,
        lineHeight: Float,
    ): NotASequencePeelPlan {
        val maxRows = 2
        val shown = phase.coerceIn(1, maxRows)
        // There is always at least one spare tile. For example, 5 tiles give 2 spares and a
        // sequence of 3.
        val spareCount = (types.size - 3).coerceAtLeast(1)
        // Peeled, the spare stands one and a half tile widths (plus the group gap) off the run.
        val peelGapFrac = GROUP_GAP_FRAC + 1f
        // There are size − 2 tile gaps, inside the spare and inside the sequence, plus the peel
        // gap. For 5 tiles that is 5 + 3·0.06 + 1.5 = 6.68 tile widths.
        val units = types.size + (types.size - 2) * TILE_GAP_FRAC + peelGapFrac
        val captionLine = lineHeight
        val captionGap = vp.px(4f)
        val rowGap = vp.px(if (vp.isCompact) 10f else 16f)
        // Height is reserved for two rows, two caption lines and one row gap, even when only one
        // row is shown.
        val tileH = fitTileH(
            vp,
            areaW,
            areaH - maxRows * (captionGap + captionLine) - (maxRows - 1) * rowGap,
            units,
            maxRows,
        )
        val tileW = tileH * TILE_ASPECT
        val gap = tileW * TILE_GAP_FRAC
        val rowH = tileH + captionGap + captionLine
        val blockH = maxRows * rowH + (maxRows - 1) * rowGap
        // rowTop is the top of the two-row block, centred vertically in the area.
        var rowTop = bottom + (areaH + blockH) * 0.5f
        val fullW = units * tileW
        val runLeft = left + (areaW - fullW) * 0.5f

        val out = ArrayList<PeelRow>(shown)
        for (r in 0 until shown) {
            // Rows before the last are fully peeled. Only the last row follows t, clamped to 0..1.
            val peelT = (if (r < shown - 1) 1f else t).coerceIn(0f, 1f)
            val spareLeading = r == 0
            val spareIdx = if (spareLeading) 0 until spareCount else (types.size - spareCount) until types.size
            // The sequence sits at its final place; the spare starts against it and slides out.
            val slide = (peelGapFrac * tileW - gap) * peelT
            val cy = rowTop - tileH * 0.5f
            val tiles = ArrayList<TileRect>(types.size)
            // With leading spares, the sequence starts where it ends up at full peel, to the right
            // of the spare span and the peel gap.
            val seqStart = if (spareLeading) runLeft + spareCount * (tileW + gap) - gap + peelGapFrac * tileW else runLeft
            val seqTypes = types.indices.filter { it !in spareIdx }
            val seqXs = seqTypes.indices.map { k -> seqStart + k * (tileW + gap) }
            val seqRight = seqXs.last() + tileW
            val spareXs = spareIdx.mapIndexed { k, _ ->
                if (spareLeading) {
                    // Against the sequence at peel 0, sliding left by [slide].
                    seqStart - (spareCount - k) * (tileW + gap) - slide
                } else {
                    seqRight + gap + k * (tileW + gap) + slide
                }
            }
            // Tiles are emitted in the order of types, not in x order, so a tile's index matches
            // its type's index.
            val xOf = HashMap<Int, Float>()
            seqTypes.forEachIndexed { k, i -> xOf[i] = seqXs[k] }
            spareIdx.forEachIndexed { k, i -> xOf[i] = spareXs[k] }
            for (i in types.indices) tiles += TileRect(types[i], xOf.getValue(i) + tileW * 0.5f, cy, tileW, tileH)

            val capTop = rowTop - tileH - captionGap
            val spareLeft = spareXs.first()
            val spareW = spareXs.last() + tileW - spareLeft
            val seqW = seqRight - seqStart
            out += PeelRow(
                tiles = tiles,
                peelT = peelT,
                spareCaption = caption(spareText, spareLeft + spareW * 0.5f, spareW + tileW, capTop, lineHeight, measure),
                sequenceCaption = caption(sequenceText, seqStart + seqW * 0.5f, seqW, capTop, lineHeight, measure),
            )
            rowTop -= rowH + rowGap
        }
        return NotASequencePeelPlan(out)
    }

    private fun layoutRows(
        vp: SlideViewport,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        rows: List<LabeledRowModel>,
        measure: (text: String, scale: Float) -> Float,
        lineHeight: Float,
        labelLineCount: Int,
        extraContentGapBelow: Float,
        groupGapFrac: Float,
    ): LabeledRowsPlan {
        if (rows.isEmpty()) return LabeledRowsPlan(emptyList(), emptyList(), emptyList())
        val labelGap = vp.px(4f)
        val captionGap = vp.px(4f)
        val rowGap = vp.px(if (vp.isCompact) 10f else 16f)
        // A labelLineCount below 1 is treated as 1.
        val maxLines = labelLineCount.coerceAtLeast(1)

        // Widest row in tile widths: tiles, gaps inside groups, gaps between groups.
        fun unitsOf(row: LabeledRowModel): Float =
            row.groups.sumOf { g -> (g.types.size + (g.types.size - 1).coerceAtLeast(0) * TILE_GAP_FRAC).toDouble() }
                .toFloat() + (row.groups.size - 1).coerceAtLeast(0) * groupGapFrac
        // Rows without tiles measure 0 units. The floor of 1 keeps fitTileH from dividing by zero.
        val maxUnits = rows.maxOf { unitsOf(it) }.coerceAtLeast(1f)

        // Labels wrap in the full area width, captions sit on one line.
        val labelScales = rows.map { row ->
            if (row.label.isEmpty()) 1f else fitScale(measure(row.label, 1f), areaW * maxLines)
        }
        val labelLines = rows.mapIndexed { i, row ->
            if (row.label.isEmpty()) 0
            else ceil(measure(row.label, labelScales[i]) / areaW).toInt().coerceIn(1, maxLines)
        }
        val hasCaption = rows.map { row -> row.groups.any { !it.caption.isNullOrEmpty() } }
        val fixedH = rows.indices.sumOf { i ->
            val label = if (labelLines[i] > 0) labelLines[i] * lineHeight * labelScales[i] + labelGap else 0f
            val cap = if (hasCaption[i]) captionGap + lineHeight else 0f
            (label + cap).toDouble()
        }.toFloat() + (rows.size - 1) * rowGap
        // Tiles get whatever height is left after labels, captions, row gaps and the kept gap
        // below.
        val tileH = fitTileH(vp, areaW, areaH - extraContentGapBelow - fixedH, maxUnits, rows.size)
        val tileW = tileH * TILE_ASPECT
        val gap = tileW * TILE_GAP_FRAC
        val groupGap = tileW * groupGapFrac

        val contentH = fixedH + rows.size * tileH
        val freeBottom = bottom + extraContentGapBelow
        val freeH = areaH - extraContentGapBelow
        // y starts at the top of the content, centred in the area above extraContentGapBelow.
        var y = freeBottom + (freeH + contentH) * 0.5f

        val tiles = ArrayList<TileRect>()
        val rowLabels = ArrayList<LabelSpec>()
        val captions = ArrayList<LabelSpec>()
        rows.forEachIndexed { i, row ->
            if (labelLines[i] > 0) {
                // A positive maxWidth makes the label wrap and centre across the whole area width.
                rowLabels += LabelSpec(row.label, left, y, areaW, labelScales[i])
                y -= labelLines[i] * lineHeight * labelScales[i] + labelGap
            }
            val rowW = unitsOf(row) * tileW
            var x = left + (areaW - rowW) * 0.5f
            val cy = y - tileH * 0.5f
            val capTop = y - tileH - captionGap
            row.groups.forEachIndexed { gi, g ->
                val groupLeft = x
                for (type in g.types) {
                    tiles += TileRect(type, x + tileW * 0.5f, cy, tileW, tileH)
                    x += tileW + gap
                }
                // The trailing tile gap is dropped: the group ends at its last tile.
                if (g.types.isNotEmpty()) x -= gap
                val groupW = x - groupLeft
                val text = g.caption
                if (!text.isNullOrEmpty()) {
                    // A caption's room reaches into the following group gap, which lets a name run
                    // slightly wider than its tile.
                    captions += caption(text, groupLeft + groupW * 0.5f, groupW + groupGap, capTop, lineHeight, measure)
                }
                // No gap follows the last group, so the drawn row width equals unitsOf(row) ·
                // tileW.
                if (gi < row.groups.lastIndex) x += groupGap
            }
            y -= tileH + if (hasCaption[i]) captionGap + lineHeight else 0f
            y -= rowGap
        }
        return LabeledRowsPlan(tiles, rowLabels, captions)
    }

    /**
     * The tallest tile that fits: [units] tile widths across [areaW] and [rowCount] tiles in
     * [tilesH], capped by a density-scaled maximum and floored so tiles never vanish.
     */
    private fun fitTileH(vp: SlideViewport, areaW: Float, tilesH: Float, units: Float, rowCount: Int): Float {
        // For example, areaW 600 across 10 units gives 600 / 10 / 0.75 = 80 in height.
        val byWidth = areaW / units / TILE_ASPECT
        val byHeight = tilesH / rowCount.coerceAtLeast(1)
        val cap = vp.px(if (vp.isCompact) 72f else 96f)
        // The 16-px floor wins over the fit, so in a very small area tiles can overflow it.
        return min(min(byWidth, byHeight), cap).coerceAtLeast(vp.px(16f))
    }

    /** Scale that fits [naturalW] into [room], between [MIN_LABEL_SCALE] and 1. */
    private fun fitScale(naturalW: Float, room: Float): Float =
        if (naturalW <= room || naturalW <= 0f) 1f else max(MIN_LABEL_SCALE, room / naturalW)

    /** One-line caption centred on [centerX], shrunk to fit [room]. */
    private fun caption(
        text: String,
        centerX: Float,
        room: Float,
        top: Float,
        lineHeight: Float,
        measure: (text: String, scale: Float) -> Float,
    ): LabelSpec {
        val scale = fitScale(measure(text, 1f), room)
        val w = measure(text, scale)
        // A scaled-down line is dropped by half the lost height, so it stays centred in its line.
        val y = top - lineHeight * (1f - scale) * 0.5f
        return LabelSpec(text, centerX - w * 0.5f, y, 0f, scale)
    }
}
