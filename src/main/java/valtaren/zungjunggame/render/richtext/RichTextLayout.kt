package valtaren.zungjunggame.render.richtext

import valtaren.zungjunggame.render.fonts.LineBreaker
import kotlin.math.max

/**
 * Lays out a [RichDoc] into a [LaidOutDoc] of positioned draw ops, measuring
 * text with the shared [TextMeasurer].
 *
 * Coordinates: [layout] lays out in y-down (y measured from the top of the
 * document, matching [TextMeasurer]'s baseline math) and then mirrors the
 * finished placement into the y-up draw-op frame in one place, at the end.
 *
 * Each text line's box is `max(lineHeight, lineHeight * tileHeightFactor)`
 * tall; text and tiles on a line are vertically centred in that box.
 */
class RichTextLayout(private val measurer: TextMeasurer, private val params: RichTextLayoutParams) {

    private companion object {
        /** Theme color name used for table rules. */
        val RULE_COLOR = RichColor.Named("muted")
    }

    /** A unit of line layout: a word (or space), an unbreakable tile run, or a hard break. */
    private sealed interface Atom {
        data class Word(val text: String, val style: TextStyle, val linkHref: String? = null) : Atom
        data class Tiles(val tiles: IntArray) : Atom {
            /**
             * Arrays compare by identity by default, so content equality is supplied here to keep
             * data-class equality meaningful.
             */
            override fun equals(other: Any?): Boolean = other is Tiles && tiles.contentEquals(other.tiles)
            override fun hashCode(): Int = tiles.contentHashCode()
        }
        data object LineBreak : Atom
    }

    fun layout(doc: RichDoc): LaidOutDoc {
        val ops = ArrayList<DrawOp>()
        var y = 0f // the layout's own y-down offset.
        var first = true
        // No gap goes above the first block, so the document starts at y = 0; each later block
        // adds its own kind's gap before itself.
        fun gapBefore(gap: Float) { if (!first) y += gap; first = false }
        for (block in doc.blocks) {
            when (block) {
                is Block.Heading -> {
                    // A heading uses headingGapAfter as its gap before, the same spacing a
                    // paragraph would get from paragraphGap.
                    gapBefore(params.headingGapAfter)
                    y += layoutSpans(block.spans, headingRole(block.level), block.align, 0f, params.maxWidth, y, ops)
                }
                is Block.Paragraph -> {
                    gapBefore(params.paragraphGap)
                    y += layoutSpans(block.spans, params.bodyRole, block.align, 0f, params.maxWidth, y, ops)
                }
                is Block.BulletList -> {
                    gapBefore(params.paragraphGap)
                    block.items.forEachIndexed { idx, item ->
                        if (idx > 0) y += params.listItemGap
                        y += layoutListItem("•", item, y, ops)
                    }
                }
                is Block.NumberedList -> {
                    gapBefore(params.paragraphGap)
                    block.items.forEachIndexed { idx, item ->
                        if (idx > 0) y += params.listItemGap
                        // Numbering counts up from the block's start, so a list starting at 5
                        // shows 5., 6., and so on.
                        val marker = "${block.start + idx}."
                        y += layoutListItem(marker, item, y, ops)
                    }
                }
                is Block.Table -> {
                    gapBefore(params.paragraphGap)
                    y += layoutTable(block, y, ops)
                }
            }
        }
        // Height is read after all blocks, so every op is mirrored against the same total;
        // mirroring any earlier would place blocks against a partial height.
        val docHeight = y
        // The single y-up mirror: every drawY was a y-down offset from the top
        // of this doc; convert to renderer y-up exactly once.
        val mirrored = ops.map { op ->
            when (op) {
                is DrawOp.Text -> op.copy(baselineY = docHeight - op.baselineY)
                is DrawOp.Tile -> op.copy(cy = docHeight - op.cy)
                is DrawOp.Underline -> op.copy(y = docHeight - op.y)
                is DrawOp.Fill -> op.copy(y = docHeight - op.y - op.h)
            }
        }
        return LaidOutDoc(width = params.maxWidth, height = docHeight, ops = mirrored)
    }

    /** One bullet/number line: a marker at the left and the item's spans laid
     * out behind a [RichTextLayoutParams.listIndent] indent on the same band.
     * Everything is placed on the y-down doc frame (see [layout]). */
    private fun layoutListItem(marker: String, spans: List<Inline>, yTop: Float, ops: MutableList<DrawOp>): Float {
        val role = params.bodyRole
        val lh = lineBoxHeight(role)
        val drawYFromTop = measurer.baselineFromTop(role) + (lh - measurer.lineHeight(role)).coerceAtLeast(0f) * 0.5f
        ops.add(DrawOp.Text(0f, yTop + drawYFromTop, marker, TextStyle.Plain, role))
        val contentLeft = params.listIndent
        // Kept at least 1 so a listIndent wider than maxWidth still gives wrapping a positive
        // width.
        val contentW = (params.maxWidth - contentLeft).coerceAtLeast(1f)
        val used = layoutSpans(spans, role, RichAlign.Left, contentLeft, contentW, yTop, ops)
        // The item takes at least one line box even when its spans are empty, so the marker always
        // has room.
        return maxOf(used, lh)
    }

    /**
     * The header row is drawn bold. Column widths are proportional to each
     * column's widest unwrapped cell (equal if every column is empty); words use
     * text metrics and tiles contribute the same width they occupy during row
     * layout. Cells that exceed their column wrap within it. Rules are drawn
     * above the header, below it, and below every row.
     */
    private fun layoutTable(table: Block.Table, yTop: Float, ops: MutableList<DrawOp>): Float {
        val columns = table.header.size
        if (columns == 0) return 0f
        val role = params.bodyRole
        val tileHeight = measurer.lineHeight(params.bodyRole) * params.tileHeightFactor
        val tileWidth = tileHeight * params.tileAspect
        val tileGap = tileWidth * params.tileGapFraction
        val header = table.header.map { it.bolden() }
        // Rows are padded with empty cells or cut to the header's column count, so every later col
        // index is in range.
        val rows = table.rows.map { row -> List(columns) { col -> row.getOrElse(col) { emptyList() } } }

        val intrinsic = FloatArray(columns) { col ->
            var width = intrinsicWidth(header[col], role, tileWidth, tileGap)
            rows.forEach { width = max(width, intrinsicWidth(it[col], role, tileWidth, tileGap)) }
            width
        }
        val cellPadX = params.tableCellPadX
        val cellPadY = params.tableCellPadY
        val gap = params.tableColumnGap
        val border = params.tableBorderWidth
        val tableLeft = 0f
        // The padding is counted once for each side of the whole table, not once per cell, so
        // columnLeft starts at cellPadX.
        val gaps = cellPadX * 2f + (columns - 1).coerceAtLeast(0) * gap
        val available = (params.maxWidth - gaps).coerceAtLeast(1f)
        // When every column is empty, weights fall back to 1 each, so the width splits evenly
        // instead of dividing by a zero total.
        val cellIntrinsic = if (intrinsic.any { it > 0f }) intrinsic else FloatArray(columns) { 1f }
        val totalWidth = cellIntrinsic.sum()
        val columnWidth = FloatArray(columns) { col ->
            if (totalWidth <= 0f) available / columns else cellIntrinsic[col] * available / totalWidth
        }
        val tableWidth = cellPadX * 2f + columnWidth.sum() + (columns - 1).coerceAtLeast(0) * gap
        val alignFor = { col: Int -> table.aligns.getOrElse(col) { RichAlign.Left } }
        val columnLeft = FloatArray(columns) { 0f }.also {
            var left = cellPadX
            for (col in 0 until columns) {
                it[col] = left
                left += columnWidth[col] + gap
            }
        }

        fun drawRow(cells: List<List<Inline>>, textTop: Float): Float {
            var height = 0f
            for (col in 0 until columns) {
                val cell = layoutSpans(cells[col], role, alignFor(col), columnLeft[col], columnWidth[col], textTop, ops)
                height = max(height, cell)
            }
            return height
        }

        var rowTop = yTop
        val headerRuleTop = rowTop
        ops.add(DrawOp.Fill(tableLeft, headerRuleTop, tableWidth, border, RULE_COLOR))
        // The rule's thickness is added to the row's top so the text starts below the rule rather
        // than over it.
        rowTop += border
        rowTop += cellPadY
        val headerBodyTop = rowTop
        val headerHeight = drawRow(header, headerBodyTop)
        rowTop += headerHeight + cellPadY

        val bodyRuleTop = rowTop
        ops.add(DrawOp.Fill(tableLeft, bodyRuleTop, tableWidth, border, RULE_COLOR))
        rowTop += border
        for (row in rows) {
            rowTop += cellPadY
            val rowTextTop = rowTop
            val rowHeight = drawRow(row, rowTextTop)
            rowTop += rowHeight + cellPadY
            val ruleTop = rowTop
            ops.add(DrawOp.Fill(tableLeft, ruleTop, tableWidth, border, RULE_COLOR))
            rowTop += border
        }
        // The total covers the top rule, the header band, and one band and rule for each row; a
        // table with no rows is still drawn with two rules.
        return rowTop - yTop
    }

    private fun intrinsicWidth(spans: List<Inline>, role: TextRole, tileWidth: Float, tileGap: Float): Float {
        var line = 0f
        var widest = 0f
        for (atom in flattenAtoms(spans)) {
            when (atom) {
                is Atom.LineBreak -> { widest = max(widest, line); line = 0f }
                else -> line += atomWidth(atom, role, tileWidth, tileGap)
            }
        }
        // The widest unwrapped line, with each hard break ending a line; this matches what
        // layoutSpans would use with unlimited width.
        return max(widest, line)
    }

    private fun List<Inline>.bolden(): List<Inline> = map { span ->
        if (span is Inline.Text && !span.style.bold) span.copy(style = span.style.copy(bold = true)) else span
    }

    /**
     * Lay out one block's spans as wrapped, aligned lines starting at [yTop]
     * (y-down from the doc top, like all layout coordinates). Returns the
     * block's y-down height. Words break greedily within [left, left+[width]]
     * (a word wider than the whole width still gets its own line); leading
     * and trailing spaces of a line are dropped.
     */
    private fun layoutSpans(
        spans: List<Inline>,
        role: TextRole,
        align: RichAlign,
        left: Float,
        width: Float,
        yTop: Float,
        ops: MutableList<DrawOp>,
    ): Float {
        val atoms = flattenAtoms(spans)
        val lineBoxH = lineBoxHeight(role)
        // Empty spans still take one line box, so an empty paragraph or cell keeps its height.
        if (atoms.isEmpty()) return lineBoxH

        val tileHeight = measurer.lineHeight(role) * params.tileHeightFactor
        val tileWidth = tileHeight * params.tileAspect
        val tileGap = tileWidth * params.tileGapFraction
        val baselineFromTop = measurer.baselineFromTop(role)

        data class Placed(val atom: Atom, val x: Float, val w: Float)

        // --- greedy line breaking into placed lines ---
        val lines = ArrayList<List<Placed>>()
        var line = ArrayList<Placed>()
        var x = 0f
        fun commitLine(allowEmpty: Boolean = false) {
            // Trailing whitespace words never print.
            while (line.isNotEmpty() && (line.last().atom as? Atom.Word)?.text?.isBlank() == true) {
                line.removeAt(line.lastIndex)
            }
            if (line.isNotEmpty()) lines.add(line.toList()) else if (allowEmpty) lines.add(emptyList())
            line = ArrayList()
            x = 0f
        }
        for (atom in atoms) {
            // A hard break on an empty line adds a blank line only after some earlier line exists,
            // so a leading break or a doubled break at the start collapses instead of adding
            // height.
            if (atom is Atom.LineBreak) { commitLine(allowEmpty = line.isEmpty() && lines.isNotEmpty()); continue }
            val w = atomWidth(atom, role, tileWidth, tileGap)
            val isSpace = atom is Atom.Word && atom.text.isBlank()
            if (isSpace && line.isEmpty()) continue // leading space on a line never prints
            // The 0.01 slack keeps a word that fits to within float rounding on the current line;
            // a space never forces a wrap, since it is dropped at the end of the line anyway.
            if (line.isNotEmpty() && x + w > width + 0.01f && !isSpace) commitLine()
            // Re-checked because the wrap just above may have emptied the line, and a space must
            // not start the new one.
            if (isSpace && line.isEmpty()) continue
            line.add(Placed(atom, x, w))
            x += w
        }
        commitLine()
        // Spans made only of spaces, or breaks with no text, produce no lines; they are still
        // given one line box.
        if (lines.isEmpty()) return lineBoxH

        // --- place + alignment offset ---
        var cursorTop = yTop
        for (placedLine in lines) {
            // Trailing spaces have already been removed, so the last placed atom marks the visible
            // right edge.
            val lineW = if (placedLine.isEmpty()) 0f else placedLine.last().let { it.x + it.w }
            val xOff = when (align) {
                RichAlign.Left -> left
                // For a line wider than the column, width - lineW is negative, so centred and
                // right-aligned text runs past left.
                RichAlign.Center -> left + (width - lineW) * 0.5f
                RichAlign.Right -> left + (width - lineW)
            }
            // Center the text band in the line box so text and possibly-taller
            // tiles share the box's centre.
            val extra = (lineBoxH - measurer.lineHeight(role)).coerceAtLeast(0f) * 0.5f
            val textBaselineY = cursorTop + baselineFromTop + extra
            val tileCy = cursorTop + lineBoxH * 0.5f
            for (p in placedLine) {
                val px = xOff + p.x
                when (val a = p.atom) {
                    is Atom.Word -> {
                        // An empty-text word gets its place in the line but adds no op.
                        if (a.text.isEmpty()) continue
                        ops.add(DrawOp.Text(px, textBaselineY, a.text, a.style, role, a.linkHref))
                    }
                    is Atom.Tiles -> {
                        var tx = px
                        a.tiles.forEachIndexed { i, type ->
                            ops.add(DrawOp.Tile(tx + tileWidth * 0.5f, tileCy, tileWidth, tileHeight, type))
                            tx += tileWidth
                            if (i < a.tiles.lastIndex) tx += tileGap
                        }
                    }
                    is Atom.LineBreak -> Unit
                }
            }
            cursorTop += lineBoxH
        }
        return cursorTop - yTop
    }

    private fun lineBoxHeight(role: TextRole): Float {
        val textH = measurer.lineHeight(role)
        // A factor below 1 never shrinks the box below the text's line height.
        val tileH = measurer.lineHeight(role) * params.tileHeightFactor
        return maxOf(textH, tileH)
    }

    /** Flatten the spans into the layout's atom stream. A non-empty tile run is
     * one atom (it wraps as a unit); text spans expand into per-word atoms that
     * carry their style and link. */
    private fun flattenAtoms(spans: List<Inline>): List<Atom> {
        val out = ArrayList<Atom>()
        fun walk(span: Inline) {
            when (span) {
                is Inline.TileRun -> if (span.tiles.isNotEmpty()) out.add(Atom.Tiles(span.tiles))
                is Inline.Text -> out.addAll(splitWords(span.text, span.style, span.linkHref))
                is Inline.LineBreak -> out.add(Atom.LineBreak)
            }
        }
        spans.forEach(::walk)
        return out
    }

    /** Split text into wrap atoms using the [LineBreaker] tokenizer. Every
     * token becomes its own atom, including the whitespace between words;
     * any whitespace token becomes a single space. */
    private fun splitWords(text: String, style: TextStyle, linkHref: String?): List<Atom> {
        if (text.isEmpty()) return emptyList()
        return LineBreaker.tokenize(text).map { token ->
            val isSpace = token == " " || token.isBlank()
            Atom.Word(if (isSpace) " " else token, style, linkHref)
        }
    }

    private fun atomWidth(atom: Atom, role: TextRole, tileWidth: Float, tileGap: Float): Float = when (atom) {
        is Atom.Word -> {
            val base = measurer.width(atom.text, atom.style, role)
            // Blank words get the configured extra word spacing.
            if (atom.text.isBlank()) base + params.wordSpaceExtra else base
        }
        is Atom.Tiles -> atom.tiles.size.let { n -> if (n <= 0) 0f else n * tileWidth + (n - 1) * tileGap }
        is Atom.LineBreak -> 0f
    }

    /**
     * Levels above 2, and any level below 1, all use H3.
     */
    private fun headingRole(level: Int): TextRole = when (level) { 1 -> TextRole.H1; 2 -> TextRole.H2; else -> TextRole.H3 }
}
