/*
 * Builds, sizes, places and draws the clickable action chips shown when a hand ends. Callers turn
 * actions into specs with chipSpecs and underRowSpecs, then measureChipBlock sizes each chip from
 * its label, gives both rows one shared height and shrinks them by one common factor to fit a
 * width limit. placeChipBlock turns that block into positioned chips centred on an x, with the
 * primary row above the optional under row. drawRectChip paints each chip and passes the row's
 * shrink scale on to the label font, and actionAt maps a pointer position back to an action
 * through hit rectangles. The colour pickers give the disabled state priority over hover and
 * primary.
 */
package valtaren.zungjunggame.render.handend

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.render.fonts.Fonts

object HandEndActionChrome {

    val BTN_BG = Color(0.14f, 0.18f, 0.20f, 0.94f)
    val BTN_BG_PRIMARY = Color(0.14f, 0.28f, 0.20f, 0.95f)
    val BTN_BG_HOVER = Color(0.22f, 0.28f, 0.32f, 0.96f)
    val BTN_BG_PRIMARY_HOVER = Color(0.24f, 0.40f, 0.30f, 0.96f)
    val BTN_BG_DISABLED = Color(0.12f, 0.14f, 0.15f, 0.88f)
    val BTN_BORDER = Color(0.93f, 0.90f, 0.80f, 0.82f)
    val BTN_BORDER_PRIMARY = Color(0.70f, 0.92f, 0.72f, 0.90f)
    val BTN_BORDER_HOVER = Color(1f, 0.90f, 0.48f, 0.98f)
    val BTN_BORDER_DISABLED = Color(0.55f, 0.55f, 0.50f, 0.55f)
    val LABEL = Color(0.96f, 0.94f, 0.88f, 1f)
    val LABEL_DISABLED = Color(0.70f, 0.68f, 0.62f, 0.85f)

    /**
     * NextHand, NewGame and PlayAgain count as primary. ScoreTable, ReturnHome and ChallengeHands
     * do not.
     */
    fun isPrimary(action: HandEndAction) =
        action == HandEndAction.NextHand ||
            action == HandEndAction.NewGame ||
            action == HandEndAction.PlayAgain

    /** 남은 시간이 있으면 올림한 초를 라벨 뒤에 붙인다. */
    fun withCountdown(base: String, remainingMs: Long?): String {
        val ms = remainingMs ?: return base
        // Negative values clamp to 0 and partial seconds round up. For example, 1500 ms gives 2, 1
        // ms gives 1, and 0 gives 0.
        val secs = kotlin.math.ceil(ms.coerceAtLeast(0L) / 1000.0).toInt()
        // A zero count leaves the label bare. A positive count is appended after two spaces.
        return if (secs > 0) "$base  $secs" else base
    }

    fun actionAt(
        hits: List<HandEndActionHit>,
        worldX: Float,
        worldY: Float,
    ): HandEndAction? =
        hits.lastOrNull { it.contains(worldX, worldY) }?.takeIf { it.enabled }?.action

    /** 주 액션 줄 — 점수표·도전 패·메인 액션. */
    fun chipSpecs(
        primaryAction: HandEndAction,
        primaryLabel: String,
        primaryEnabled: Boolean,
        showScoreTable: Boolean = true,
        showChallengeHands: Boolean = false,
    ): List<HandEndChipSpec> = buildList {
        // The order is score table, challenge hands, then the primary action. placeRow lays chips
        // out left to right, so the primary chip ends up rightmost.
        if (showScoreTable) {
            add(HandEndChipSpec(HandEndAction.ScoreTable, L10n.get("hand.scores"), true))
        }
        if (showChallengeHands) {
            add(HandEndChipSpec(
                HandEndAction.ChallengeHands,
                L10n.get("shadowRanked.hands.open"),
                true,
            ))
        }
        add(HandEndChipSpec(primaryAction, primaryLabel, primaryEnabled))
    }

    /** 보조 액션 줄 — 액션이 없으면 빈 목록. */
    fun underRowSpecs(action: HandEndAction?, label: String): List<HandEndChipSpec> =
        if (action == null) {
            // An empty list makes measureChipBlock treat the block as having no under row.
            emptyList()
        } else {
            listOf(HandEndChipSpec(action, label, true))
        }

    fun measureChipBlock(
        glyph: GlyphLayout,
        primarySpecs: List<HandEndChipSpec>,
        underSpecs: List<HandEndChipSpec> = emptyList(),
        touch: Boolean = InputProfile.detect() == InputProfile.Touch,
        maxRowW: Float = Float.POSITIVE_INFINITY,
    ): HandEndChipBlock {
        val rowGap = Fonts.px(if (touch) 10f else 8f)
        val primaryRaw = measureRow(glyph, primarySpecs, touch)
        val underRaw = if (underSpecs.isEmpty()) null else measureRow(glyph, underSpecs, touch)
        // Both rows take the taller row's height, so chips in the two rows line up in size.
        val h = maxOf(primaryRaw.maxH, underRaw?.maxH ?: 0f)
        val primary = primaryRaw.equalized(h)
        val under = underRaw?.equalized(h)
        // 칩 행이 maxRowW를 넘으면 두 줄 모두 같은 비율로 축소
        val scale = minOf(
            rowFitScale(primary.rowW, maxRowW),
            rowFitScale(under?.rowW ?: 0f, maxRowW),
        )
        // Suppose maxRowW is 300, the primary row is 400 wide and the under row is 200 wide. The
        // factors are 0.75 and 1, and both rows shrink by 0.75. An absent under row reports 1 and
        // never limits the result.
        val primaryFitted = primary.shrunkBy(scale)
        val underFitted = under?.shrunkBy(scale)
        // The gap between rows shrinks by the same factor, so the block keeps its proportions.
        val fittedGap = rowGap * scale
        val rowW = maxOf(primaryFitted.rowW, underFitted?.rowW ?: 0f)
        // With an under row the height is the primary height plus the gap plus the under height,
        // for example 44 + 10 + 44 = 98. Without one it is just the primary height.
        val rowH = primaryFitted.maxH + (underFitted?.let { fittedGap + it.maxH } ?: 0f)
        return HandEndChipBlock(primaryFitted, underFitted, fittedGap, rowW, rowH)
    }

    fun placeChipBlock(
        block: HandEndChipBlock,
        centerX: Float,
        bottom: Float,
    ): List<HandEndPlacedChip> {
        val placed = ArrayList<HandEndPlacedChip>(
            block.primary.chips.size + (block.under?.chips?.size ?: 0),
        )
        // The primary row sits at the top of the block. For example, with bottom 100, height 98,
        // row height 44 and gap 10, the primary bottom is 154 and the under row's bottom is 154 -
        // 10 - 44 = 100.
        val primaryBottom = bottom + block.height - block.primary.maxH
        placeRow(placed, block.primary, primaryBottom, centerX)
        block.under?.let { row ->
            placeRow(placed, row, primaryBottom - block.rowGap - row.maxH, centerX)
        }
        return placed
    }

    private fun placeRow(
        into: MutableList<HandEndPlacedChip>,
        row: HandEndChipRow,
        bottom: Float,
        centerX: Float,
    ) {
        // rowW already includes the gaps between chips. Starting half of it left of centerX and
        // stepping by each width plus the gap therefore centres the row on centerX.
        var x = centerX - row.rowW * 0.5f
        // The per-chip height is ignored and the row's maxH is used, which matches it after
        // equalized.
        row.chips.forEach { (action, label, w, _, enabled) ->
            into += HandEndPlacedChip(
                action, label, enabled, x, bottom, w, row.maxH, scale = row.scale,
            )
            x += w + row.gap
        }
    }

    /** 폭이 한정(finite)일 때 행을 maxRowW 안에 맞추는 균일 축소 비율 — 맞으면 1. */
    fun rowFitScale(rowW: Float, maxRowW: Float): Float= when {
        // A non-finite or non-positive limit means there is no limit.
        !maxRowW.isFinite() || maxRowW <= 0f -> 1f
        // Empty rows and rows that already fit keep factor 1.
        rowW <= 0f || rowW <= maxRowW -> 1f
        else -> maxRowW / rowW
    }

    private fun measureRow(
        glyph: GlyphLayout,
        specs: List<HandEndChipSpec>,
        touch: Boolean,
    ): HandEndChipRow {
        // Touch input gets larger padding, minimum sizes and gaps than pointer input.
        val padX = Fonts.px(if (touch) 18f else 14f)
        val padY = if (touch) Fonts.px(12f) else Fonts.px(8f)
        val minH = Fonts.px(if (touch) 44f else 30f)
        val gap = if (touch) Fonts.px(12f) else Fonts.px(10f)
        val minW = Fonts.px(if (touch) 120f else 96f)
        // An empty spec list returns before any text is measured.
        if (specs.isEmpty()) return HandEndChipRow(emptyList(), 0f, gap, 0f)

        val font = Fonts.button
        var rowH = minH
        // The shared GlyphLayout is overwritten for each label, so its contents after this call
        // reflect only the last label.
        val sized = specs.map { (action, label, enabled) ->
            glyph.setText(font, label)
            // If padX resolves to 14 and minW to 96, a 50-wide label gives max(78, 96) = 96.
            val w = maxOf(glyph.width + padX * 2f, minW)
            val h = maxOf(glyph.height + padY * 2f, minH)
            // rowH only grows while mapping. The following copy then gives every chip the tallest
            // height found.
            rowH = maxOf(rowH, h)
            HandEndSizedAction(action, label, w, h, enabled)
        }.map { it.copy(h = rowH) }

        // Widths are summed as Double, and n chips add n - 1 gaps. For example, three 96-wide
        // chips with a gap of 10 give 308.
        val rowW = sized.sumOf { it.w.toDouble() }.toFloat() +
            (sized.size - 1).coerceAtLeast(0) * gap
        return HandEndChipRow(sized, rowH, gap, rowW)
    }

    private fun HandEndChipRow.equalized(h: Float): HandEndChipRow =
        if (maxH == h) {
            this
        } else {
            copy(
                maxH = h,
                chips = chips.map { (action, label, w, _, enabled) ->
                    HandEndSizedAction(action, label, w, h, enabled)
                },
            )
        }

    /** 비율에 따라 칩 크기·간격·행 너비를 균일 축소하고 비율을 기록한다(라벨은 그리기 단계에서 글꼴 스케일로 맞춘다). */
    private fun HandEndChipRow.shrunkBy(s: Float): HandEndChipRow = if (s == 1f) {
        // A factor of exactly 1 leaves the row as it is, including its existing scale value.
        this
    } else {
        copy(
            maxH = maxH * s,
            gap = gap * s,
            rowW = rowW * s,
            scale = s,
            chips = chips.map { it.copy(w = it.w * s, h = it.h * s) },
        )
    }

    fun bgColor(hovered: Boolean, primary: Boolean, enabled: Boolean): Color= when {
        // Disabled wins over everything, and hover wins over primary. A hovered primary chip gets
        // its own colour.
        !enabled -> BTN_BG_DISABLED
        hovered && primary -> BTN_BG_PRIMARY_HOVER
        hovered -> BTN_BG_HOVER
        primary -> BTN_BG_PRIMARY
        else -> BTN_BG
    }

    fun borderColor(hovered: Boolean, primary: Boolean, enabled: Boolean): Color= when {
        !enabled -> BTN_BORDER_DISABLED
        // The hover border is the same for primary and ordinary chips.
        hovered -> BTN_BORDER_HOVER
        primary -> BTN_BORDER_PRIMARY
        else -> BTN_BORDER
    }

    fun labelColor(enabled: Boolean): Color= if (enabled) LABEL else LABEL_DISABLED

    fun drawRectChip(
        batch: SpriteBatch,
        px: Texture,
        glyph: GlyphLayout,
        label: String,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        hovered: Boolean,
        primary: Boolean,
        enabled: Boolean,
        scale: Float = 1f,
    ) {
        val bg = bgColor(hovered, primary, enabled)
        val border = borderColor(hovered, primary, enabled)
        // The border is a fixed minimum or 6% of the chip height, whichever is larger. For
        // example, h = 50 gives 3 if the minimum is smaller. h already carries the row's shrink
        // scale.
        val borderT = maxOf(Fonts.px(1.8f), h * 0.06f)
        val shadow = Fonts.px(2f) * scale
        // The drawing order is a translucent black shadow offset down and right, then the full
        // rectangle in the border colour, then the background inset by borderT. This leaves a
        // frame of border colour around the background.
        batch.setColor(0f, 0f, 0f, 0.28f)
        batch.draw(px, left + shadow * 0.4f, bottom - shadow, w, h)
        batch.setColor(border)
        batch.draw(px, left, bottom, w, h)
        batch.setColor(bg)
        batch.draw(px, left + borderT, bottom + borderT, w - borderT * 2f, h - borderT * 2f)
        // The batch tint is reset so later draws are not coloured by the chip background.
        batch.setColor(Color.WHITE)
        drawLabel(batch, glyph, label, left, bottom, w, h, enabled, scale)
    }

    /**
     * 버튼 글꼴 면을 [scale]만큼 조정한 채 라벨을 칩 가운데에 그린다.
     */
    fun drawLabel(
        batch: SpriteBatch,
        glyph: GlyphLayout,
        label: String,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        enabled: Boolean,
        scale: Float = 1f,
    ) {
        val font = Fonts.button
        Fonts.withFaceScale(font, scale) {
            // Measuring inside withFaceScale gives glyph widths for the scaled font, so centring
            // uses the size actually drawn.
            glyph.setText(font, label)
            font.color = labelColor(enabled)
            // libGDX draws text downward from the given y. Adding half the glyph height to the
            // chip's middle therefore centres the text vertically.
            font.draw(
                batch,
                label,
                left + (w - glyph.width) * 0.5f,
                bottom + h * 0.5f + glyph.height * 0.5f,
            )
            // The shared button font's colour is restored to white so other text drawn with it is
            // not tinted.
            font.color = Color.WHITE
        }
    }
}
