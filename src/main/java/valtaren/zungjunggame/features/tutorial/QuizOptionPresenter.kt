/*
 * Lays out and draws a tutorial quiz's options inside the rectangle given by left, bottom, areaW
 * and areaH, and registers each option's rectangle with the hit registrar as it is drawn. draw
 * chooses one of two layouts. When every option has a tile type and no label key, the options
 * become rows of tile images through drawTileHand and drawTileOption. Otherwise they become a grid
 * of labelled chips through drawLabeledGrid, buildOptionLabel and QuizTableChip. Selection, bin
 * assignment and result marks arrive with each call and are only read; the one object kept between
 * calls is a GlyphLayout used to measure bin labels.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.tutorial.QuizBin
import valtaren.zungjunggame.tutorial.QuizKind
import valtaren.zungjunggame.tutorial.QuizOption
import valtaren.zungjunggame.tutorial.QuizOptionMark
import valtaren.zungjunggame.tutorial.TutorialStep

import kotlin.math.max
import kotlin.math.min

/**
 * 퀴즈 선택지 영역 — 패만 있는 선택지는 패 타일 줄로, 그 외에는 라벨 칩 격자로 그린다.
 */
object QuizOptionPresenter {

    /**
     * This single layout object is reused for every bin-label measurement, and its width is read
     * right after setText, so no other text may be set on it between those two steps.
     */
    private val glyphLayout = GlyphLayout()

    /**
     * @param selectedForBin 영역 배정 전 마지막으로 고른 선택지 id (강조 표시).
     * @param binByOption 선택지 id별로 이미 배정된 영역 id.
     */
    fun draw(
        batch: SpriteBatch,
        px: Texture,
        drawer: TileDrawer,
        q: TutorialStep.Quiz,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        touch: Boolean,
        pointerX: Float,
        pointerY: Float,
        selectedIds: Set<String>,
        selectedForBin: String?,
        binByOption: Map<String, String>,
        markOf: (String) -> QuizOptionMark?,
        hits: QuizHitRegistrar,
    ) {
        val n = q.options.size
        // With no options, nothing is drawn and no hit regions are registered.
        if (n == 0) return
        // An option with a label key, or with no tile type, sends the whole quiz to the grid
        // layout, even if every other option is a bare tile.
        val tileOnly = q.options.all { it.tileType != null && it.labelKey == null }
        // Both layouts use this one spacing, which is wider on touch screens.
        val gap = Fonts.px(if (touch) 12f else 10f)
        if (tileOnly) {
            drawTileHand(
                batch, drawer, q, left, bottom, areaW, areaH, touch, gap,
                pointerX, pointerY, selectedIds, selectedForBin, binByOption, markOf, hits,
            )
        } else {
            drawLabeledGrid(
                batch, px, drawer, q, left, bottom, areaW, areaH, touch, gap,
                pointerX, pointerY, selectedIds, selectedForBin, binByOption, markOf, hits,
            )
        }
    }

    /** 패 타일의 가로/세로 비율. */
    private const val PATTERN_TILE_ASPECT = 0.72f

    private fun drawTileHand(
        batch: SpriteBatch,
        drawer: TileDrawer,
        q: TutorialStep.Quiz,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        touch: Boolean,
        gap: Float,
        pointerX: Float,
        pointerY: Float,
        selectedIds: Set<String>,
        selectedForBin: String?,
        binByOption: Map<String, String>,
        markOf: (String) -> QuizOptionMark?,
        hits: QuizHitRegistrar,
    ) {
        val n = q.options.size
        val pxCap = Fonts.px(if (touch) 96f else 84f)
        var tileH = min(pxCap, areaH * 0.85f)
        var tileW = tileH * PATTERN_TILE_ASPECT
        // Adding one gap to the width accounts for n tiles having only n-1 gaps; with areaW 500,
        // gap 10 and tileW 60, the result is 510 / 70, or 7 tiles per row.
        var perRow = max(1, ((areaW + gap) / (tileW + gap)).toInt())
        // 한 줄에 다 안 들어가면 타일을 줄여 한 줄에 맞추고, 너무 작아지면 여러 줄로 나눈다.
        if (perRow < n) {
            // This is the width each tile would get if all n tiles shared one row; for example,
            // with n 9, areaW 500 and gap 10 it is (500 - 80) / 9, about 46.7.
            val fitW = (areaW - gap * (n - 1)) / n
            if (fitW >= Fonts.px(36f)) {
                tileW = min(tileW, fitW)
                // Height is recomputed from width so the aspect ratio holds, and because of the
                // min above, tiles can only shrink here.
                tileH = tileW / PATTERN_TILE_ASPECT
                perRow = n
            } else {
                // When one row would make tiles too narrow, a nominal 40-unit tile decides how
                // many fit per row, and the tile width is then fitted to that count.
                perRow = max(1, ((areaW + gap) / (Fonts.px(40f) + gap)).toInt())
                tileW = min(tileW, (areaW - gap * (perRow - 1)) / perRow)
                tileH = tileW / PATTERN_TILE_ASPECT
            }
        }
        val topPad = Fonts.px(if (touch) 10f else 8f)
        // y starts at the bottom edge of the top row, below the top padding, and moves down one
        // row height plus gap per row.
        var y = bottom + areaH - topPad - tileH
        var i = 0
        while (i < n) {
            // The last row may hold fewer tiles, and each row is centred on its own.
            val rowCount = min(perRow, n - i)
            val rowW = rowCount * tileW + (rowCount - 1) * gap
            var x = left + (areaW - rowW) * 0.5f
            for (j in 0 until rowCount) {
                val opt = q.options[i + j]
                hits.add(QuizControlKind.Option, opt.id, x, y, tileW, tileH)
                // An option counts as selected if it is in the selection set or is the pending
                // pick for bin assignment.
                val selected = opt.id in selectedIds || selectedForBin == opt.id
                val assigned = binByOption[opt.id]
                val mark = markOf(opt.id)
                drawTileOption(
                    batch, drawer, opt, x, y, tileW, tileH, selected, assigned, q.bins,
                    pointerX, pointerY, mark,
                )
                x += tileW + gap
            }
            y -= tileH + gap
            i += rowCount
        }
    }

    private fun drawLabeledGrid(
        batch: SpriteBatch,
        px: Texture,
        drawer: TileDrawer,
        q: TutorialStep.Quiz,
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        touch: Boolean,
        gap: Float,
        pointerX: Float,
        pointerY: Float,
        selectedIds: Set<String>,
        selectedForBin: String?,
        binByOption: Map<String, String>,
        markOf: (String) -> QuizOptionMark?,
        hits: QuizHitRegistrar,
    ) {
        val n = q.options.size
        // One or two options get one column and three or four get two; with more options, three
        // columns are used only when the area is wider than 1.2 times its height, so 5 options in
        // a 600 by 300 area get 3 columns.
        val cols = when {
            n <= 2 -> 1
            n <= 4 -> 2
            areaW > areaH * 1.2f -> 3
            else -> 2
        }
        // Ceiling division: 5 options in 3 columns give 7 / 3, or 2 rows.
        val rows = (n + cols - 1) / cols
        val cellW = (areaW - gap * (cols - 1)) / cols
        val idealH = max(
            Fonts.px(if (touch) 56f else 48f),
            Fonts.button.lineHeight + Fonts.px(22f),
        )
        // Cell height is capped both by the ideal height and by each row's share of the area, but
        // never drops below px(40f), so with many rows the block can be taller than areaH.
        val cellH = min(idealH, (areaH - gap * (rows - 1)) / rows).coerceAtLeast(Fonts.px(40f))
        val blockH = rows * cellH + (rows - 1) * gap
        val blockW = cols * cellW + (cols - 1) * gap
        val originX = left + (areaW - blockW) * 0.5f
        // The block is centred vertically, and y starts at the bottom of its top row.
        var y = bottom + (areaH - blockH) * 0.5f + blockH - cellH
        var i = 0
        while (i < n) {
            val rowCount = min(cols, n - i)
            val rowW = rowCount * cellW + (rowCount - 1) * gap
            // A short last row is centred within the block; with 5 options in 3 columns, the
            // 2-cell second row is shifted right by half of one cell plus one gap.
            var x = originX + (blockW - rowW) * 0.5f
            for (j in 0 until rowCount) {
                val opt = q.options[i + j]
                hits.add(QuizControlKind.Option, opt.id, x, y, cellW, cellH)
                val selected = opt.id in selectedIds || selectedForBin == opt.id
                val mark = markOf(opt.id)
                val label = buildOptionLabel(opt, q, binByOption)
                // A chip is emphasised when it is selected or carries any result mark other than
                // Idle.
                QuizTableChip.draw(
                    batch, px, label, x, y, cellW, cellH, pointerX, pointerY,
                    primary = selected || (mark != null && mark != QuizOptionMark.Idle),
                    mark = mark,
                )
                // The tile sits over the chip's left side, about 10 units in; as in
                // drawTileOption, drawOpen receives the tile's centre point.
                opt.tileType?.let { type ->
                    val th = cellH * 0.72f
                    val tw = th * 0.72f
                    drawer.drawOpen(batch, type, x + Fonts.px(10f) + tw * 0.5f, y + cellH * 0.5f, tw, th)
                }
                x += cellW + gap
            }
            y -= cellH + gap
            i += rowCount
        }
    }

    private fun buildOptionLabel(
        opt: QuizOption,
        q: TutorialStep.Quiz,
        binByOption: Map<String, String>,
    ): String {
        // An option without a label key shows its id as its label.
        val base = opt.labelKey?.let { L10n.get(it) } ?: opt.id
        // Only bin-assignment quizzes append the assigned bin, and an assignment to a bin id
        // missing from q.bins leaves the plain label.
        if (q.kind != QuizKind.BinAssign) return base
        val bid = binByOption[opt.id] ?: return base
        val bin = q.bins.firstOrNull { it.id == bid } ?: return base
        return "$base → ${L10n.get(bin.labelKey)}"
    }

    private fun drawTileOption(
        batch: SpriteBatch,
        drawer: TileDrawer,
        opt: QuizOption,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        selected: Boolean,
        assignedBin: String?,
        bins: List<QuizBin>,
        pointerX: Float,
        pointerY: Float,
        mark: QuizOptionMark? = null,
    ) {
        // In the tile-hand path this never returns early, because that layout is chosen only when
        // every option has a tile type.
        val type = opt.tileType ?: return
        // A NaN coordinate means there is no pointer, and the edges count as inside.
        val hovered = !pointerX.isNaN() && !pointerY.isNaN() &&
            pointerX >= left && pointerX <= left + w && pointerY >= bottom && pointerY <= bottom + h
        // A result mark's colour takes priority over selection, and selection over hover; an Idle
        // mark yields null and falls through to them.
        val glow = QuizPalette.markGlowColor(mark)
            ?: when {
                selected -> Color(1f, 0.92f, 0.35f, 0.90f)
                hovered -> Color(0.75f, 0.95f, 0.75f, 0.60f)
                else -> null
            }
        // The tile is drawn at 90 percent of its cell so the full-size outline surrounds it.
        drawer.drawOpen(batch, type, left + w * 0.5f, bottom + h * 0.5f, w * 0.90f, h * 0.90f)
        if (glow != null) {
            drawer.drawGlowOutline(batch, left + w * 0.5f, bottom + h * 0.5f, w, h, color = glow)
        }
        if (assignedBin != null) {
            // If the assigned id matches no bin, the raw id is shown.
            val binLabel = bins.firstOrNull { it.id == assignedBin }?.let { L10n.get(it.labelKey) } ?: assignedBin
            val bf = Fonts.small
            glyphLayout.setText(bf, binLabel)
            // The label takes the mark's colour, or gold when there is no mark or it is Idle.
            bf.color = QuizPalette.markGlowColor(mark) ?: QuizPalette.gold
            bf.draw(batch, binLabel, left + (w - glyphLayout.width) * 0.5f, bottom + Fonts.px(12f))
            // The font object is shared, so its colour is restored to white for later text.
            bf.color = Color.WHITE
        }
    }
}
