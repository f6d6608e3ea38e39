/*
 * Lays out a tutorial slide's title, body text, optional tile diagram and centred primary button
 * in a space where y grows upward. The button sits padY above the bottom edge, and the title's top
 * sits padY below the top edge. plan() reads viewport flags and calls the measuring callbacks. It
 * picks paddings, widths, scale caps and a copy-height budget, shrinks text scales when a diagram
 * scene overflows, then stacks title, body and diagram into a Plan. buttonPadY and buttonHeight
 * feed both plan() and the viewport form of buttonBandTop, and copyScrimBottom reads a finished
 * Plan.
 */
package valtaren.zungjunggame.tutorial.slide.layout

import kotlin.math.max
import kotlin.math.min

/**
 * 제목·본문 타이포 스케일 + 하단 버튼 밴드를 한 번에 잰다.
 * [Plan.fixedCopyBand] 이면 제목/본문 칸 높이가 페이지 내용에 관계없이 고정된다.
 */
object SlideChromeLayout {

    /**
     * Holds every result of plan(). Title and body are placed by their top edges, with their
     * heights extending downward, while the diagram and button are placed by left and bottom
     * edges.
     */
    data class Plan(
        val padX: Float,
        val padY: Float,
        val maxTextW: Float,
        val textLeft: Float,
        val titleTop: Float,
        val titleH: Float,
        val titleScale: Float,
        val bodyTop: Float,
        val bodyH: Float,
        val bodyScale: Float,
        val compactBodyFace: Boolean,
        val titleGap: Float,
        val bodyGap: Float,
        val diagramLeft: Float,
        val diagramBottom: Float,
        val diagramW: Float,
        val diagramH: Float,
        val primaryLeft: Float,
        val primaryBottom: Float,
        val primaryW: Float,
        val primaryH: Float,
        val fixedCopyBand: Boolean,
    )

    /**
     * Height of the bottom button strip from the viewport alone: pad, button, pad. It equals
     * buttonBandTop(plan) for a plan built from the same viewport and button line height, because
     * plan() sets primaryBottom to buttonPadY.
     */
    fun buttonBandTop(vp: SlideViewport, buttonLineHeight: Float): Float {
        return buttonPadY(vp) + buttonHeight(vp, buttonLineHeight) + buttonPadY(vp)
    }

    fun buttonBandTop(plan: Plan): Float =
        plan.primaryBottom + plan.primaryH + plan.padY

    /**
     * Vertical pad in dp before vp.px: 8 for compact touch, 12 for touch or compact alone, and 18
     * otherwise.
     */
    fun buttonPadY(vp: SlideViewport): Float {
        val density = if (vp.isCompact && vp.touch) 8f else if (vp.touch) 12f else if (vp.isCompact) 12f else 18f
        return vp.px(density)
    }

    /**
     * The label line plus vertical padding, but never below the touch or pointer minimum; e.g. a
     * non-touch 20-unit line plus 16 padding gives 36, so the 44 minimum wins.
     */
    fun buttonHeight(vp: SlideViewport, buttonLineHeight: Float): Float {
        val minH = vp.px(if (vp.touch) 48f else 44f)
        val padY = vp.px(if (vp.touch) 18f else 16f)
        return max(minH, padY + buttonLineHeight)
    }

    /**
     * 제목·본문 ink 밑점 중 더 낮은 곳에서 [Plan.bodyGap] 만큼 내린 y — 스크림이 여기서 멈춘다.
     * 제목·본문이 둘 다 비어 있으면 [Plan.titleTop].
     */
    fun copyScrimBottom(
        plan: Plan,
        titleOffsetY: Float = 0f,
        bodyOffsetY: Float = 0f,
    ): Float {
        // An empty block (height 0) becomes +infinity so it never wins the minOf below.
        val titleInkBottom = if (plan.titleH > 0f) plan.titleTop + titleOffsetY - plan.titleH
        else Float.POSITIVE_INFINITY
        val bodyInkBottom = if (plan.bodyH > 0f) plan.bodyTop + bodyOffsetY - plan.bodyH
        else Float.POSITIVE_INFINITY
        // The lower ink edge is the smaller y. Example: titleTop 1000, titleH 40, bodyTop 940,
        // bodyH 100 give 960 and 840, so the scrim ends at 840 minus bodyGap.
        val copyInkBottom = minOf(titleInkBottom, bodyInkBottom)
        if (copyInkBottom == Float.POSITIVE_INFINITY) return plan.titleTop
        return copyInkBottom - plan.bodyGap
    }

    /**
     * measureTitleH and measureBodyH run once up front and again at every shrink step, but never
     * for an empty block; measurePrimaryLabelW runs once.
     */
    fun plan(
        vp: SlideViewport,
        hasTileDiagram: Boolean,
        titleEmpty: Boolean,
        bodyEmpty: Boolean,
        titleLineHeight: Float,
        bodyLineHeight: Float,
        buttonLineHeight: Float,
        /** 주어진 scale·줄바꿈 폭으로 잰 제목 높이 */
        measureTitleH: (textScale: Float, wrapWidth: Float) -> Float,
        measureBodyH: (textScale: Float, wrapWidth: Float) -> Float,
        measurePrimaryLabelW: () -> Float,
    ): Plan {
        val touch = vp.touch
        val compact = vp.isCompact
        // Horizontal padding in dp: 12 for compact touch, 16 for touch, 18 for compact, and 28
        // otherwise.
        val padX = vp.px(if (compact && touch) 12f else if (touch) 16f else if (vp.isCompact) 18f else 28f)
        val padY = buttonPadY(vp)
        val bodyGapDp = if (hasTileDiagram && vp.isCompact) 10f
        else if (hasTileDiagram) 14f
        else 12f
        val bodyGap = vp.px(bodyGapDp)

        // The text column is the narrower of the padded width and a dp cap chosen by the diagram
        // and portrait flags.
        val maxTextW = min(
            vp.width - padX * 2f,
            vp.px(
                if (hasTileDiagram && vp.isPortrait) 560f
                else if (hasTileDiagram) 720f
                else if (vp.isPortrait) 520f
                else 680f,
            ),
        )
        val textLeft = (vp.width - maxTextW) * 0.5f

        val primaryH = buttonHeight(vp, buttonLineHeight)
        val primaryLabelW = measurePrimaryLabelW()
        // Label plus 48 dp, at least 140 dp, and never wider than the padded viewport; the next
        // line centres it.
        val primW = max(vp.px(140f), primaryLabelW + vp.px(48f)).coerceAtMost(vp.width - padX * 2f)
        val primLeft = (vp.width - primW) * 0.5f
        val buttonBottom = padY
        val titleBottom = vp.height - padY
        // Lowest y that the copy or diagram may use: just above the button plus bodyGap.
        val chromeFloor = buttonBottom + primaryH + bodyGap
        // The 64 dp floor keeps the budgets positive on very short viewports.
        val availableH = (titleBottom - chromeFloor).coerceAtLeast(vp.px(64f))

        /** 다이어그램 씬만 제목/본문 스케일을 조정하고 칸 높이를 고정한다. */
        val fixedCopyBand = hasTileDiagram
        // Caps above or below 1 apply only to diagram scenes; text-only slides keep scale 1 and
        // never enter the shrink loop.
        val titleScaleMax = if (!hasTileDiagram) 1f
        else if (vp.sizeClass == SlideSizeClass.Comfortable && !vp.isPortrait) 1.05f
        else if (vp.sizeClass == SlideSizeClass.Compact) 0.92f else 1f
        val bodyScaleMax = if (!hasTileDiagram) 1f
        else if (vp.sizeClass == SlideSizeClass.Comfortable) 1.05f
        else if (vp.sizeClass == SlideSizeClass.Compact) 0.95f else 1f
        val titleScaleMin = 0.72f
        val bodyScaleMin = 0.78f
        /** 제목+본문 블록이 가용 높이에서 차지할 최대 비율. */
        val copyFrac = if (!hasTileDiagram) 0.72f
        else if (vp.isPortrait && vp.isCompact) 0.26f
        else if (vp.isPortrait) 0.30f
        else if (vp.isCompact) 0.28f else 0.32f
        /** 다이어그램에 보장되는 가용 높이의 최소 비율. */
        val diagramMinFrac = if (!hasTileDiagram) 0f
        else if (vp.isPortrait && vp.isCompact) 0.48f
        else if (vp.isPortrait) 0.50f
        else if (vp.isCompact) 0.46f else 0.46f

        var tScale = titleScaleMax
        var bScale = bodyScaleMax
        // No gap when either block is empty. Diagram scenes use 45% of the scaled title line with
        // a 12/16 dp floor; e.g. a 40-unit line at scale 1 gives 18, which beats a floor of 16.
        fun titleGapFor(tS: Float): Float = if (bodyEmpty || titleEmpty) 0f
        else {
            val lh = titleLineHeight * tS
            if (hasTileDiagram) max(vp.px(if (touch) 12f else 16f), lh * 0.45f)
            else vp.px(10f)
        }

        var titleH = if (titleEmpty) 0f else measureTitleH(tScale, maxTextW)
        var bodyH = if (bodyEmpty) 0f else measureBodyH(bScale, maxTextW)
        var titleGap = titleGapFor(tScale)

        /**
         * 다이어그램이 있을 때만 제목+본문이 예산을 넘으면 스케일을 0.04 씩 깎아
         * 예산에 들어오는 가장 큰 블록을 찾는다.
         */
        val copyNatural = titleH + titleGap + bodyH
        /**
         * 제목+본문 칸 예산 — 다이어그램 씬은 가용의 [copyFrac] 과 고정 밴드 중 작은 쪽(최소 제목·본문 한 줄씩),
         * 아니면 가용의 0.72.
         */
        val copyBudget = if (!hasTileDiagram) availableH * 0.72f
        else {
            // The budget uses line heights at the maximum scales, not the page's measured text, so
            // the copy band has the same height on every page.
            val bodyLhC = bodyLineHeight * bodyScaleMax
            val titleLhC = titleLineHeight * titleScaleMax
            val titleGapC = titleGapFor(titleScaleMax)
            // A title line, the gap, 2.6 body lines and a quarter of bodyGap, or the copyFrac
            // share of availableH if smaller.
            val proportional = min(availableH * copyFrac, titleLhC + titleGapC + bodyLhC * 2.6f + bodyGap * 0.25f)
            proportional.coerceAtLeast(titleLhC + bodyLhC)
        }
        // The 0.5 tolerance skips shrinking for tiny overflows.
        if (hasTileDiagram && copyNatural > copyBudget + 0.5f) {
            /** 최대 12스텝, 매 스텝 다시 측정해 줄 바뀜을 반영한다. */
            for (step in 0 until 12) {
                // Both scales at their minimums: stop, even if the copy still exceeds the budget.
                // Starting at 1.05/1.05, the title drops to 1.01 first, then the body,
                // alternating.
                if (tScale <= titleScaleMin && bScale <= bodyScaleMin) break
                // 본문 스케일이 제목보다 크면 본문 먼저
                if (bScale > tScale && bScale > bodyScaleMin) bScale = max(bodyScaleMin, bScale - 0.04f)
                else if (tScale > titleScaleMin) tScale = max(titleScaleMin, tScale - 0.04f)
                else if (bScale > bodyScaleMin) bScale = max(bodyScaleMin, bScale - 0.04f)
                else break
                // Re-measure, since a smaller scale can change line wrapping.
                titleH = if (titleEmpty) 0f else measureTitleH(tScale, maxTextW)
                bodyH = if (bodyEmpty) 0f else measureBodyH(bScale, maxTextW)
                titleGap = titleGapFor(tScale)
                // Stops at the first step that fits, which keeps the largest scales that fit.
                if (titleH + titleGap + bodyH <= copyBudget) break
            }
        }

        val effectiveTitleGap = if (!bodyEmpty && !titleEmpty) titleGap else 0f
        val titleTop = titleBottom
        val bodyTop = titleTop - titleH - effectiveTitleGap

        val diagramBottom = chromeFloor
        val diagramW = vp.width - 2f * padX
        val diagramH = if (hasTileDiagram) {
            // 다이어그램은 예산을 뺀 남는 높이를 받되 최소 보장만큼은 지키고, 제목 위쪽까지는 넘지 않는다.
            val budgetedH = (titleTop - copyBudget - diagramBottom).coerceAtLeast(0f)
            val minDiagramH = availableH * diagramMinFrac
            // Takes the larger of the budgeted space and the minimum share, at least 72 dp, capped
            // 4 dp under titleTop, so the minimum share can reach into the copy band.
            max(budgetedH, minDiagramH).coerceAtLeast(vp.px(72f))
                .coerceAtMost((titleTop - diagramBottom - vp.px(4f)).coerceAtLeast(vp.px(72f)))
        } else {
            // Without a diagram, the area runs from chromeFloor up to bodyGap below the lowest
            // text, or is 0 if nothing is left.
            val copyTop = if (bodyEmpty) bodyTop else bodyTop - bodyH
            (copyTop - bodyGap - diagramBottom).coerceAtLeast(0f)
        }

        // compactBodyFace and fixedCopyBand both mirror hasTileDiagram.
        return Plan(
            padX = padX,
            padY = padY,
            maxTextW = maxTextW,
            textLeft = textLeft,
            titleTop = titleTop,
            titleH = titleH,
            titleScale = tScale,
            bodyTop = bodyTop,
            bodyH = bodyH,
            bodyScale = bScale,
            compactBodyFace = hasTileDiagram,
            titleGap = effectiveTitleGap,
            bodyGap = bodyGap,
            diagramLeft = padX,
            diagramBottom = diagramBottom,
            diagramW = diagramW,
            diagramH = diagramH,
            primaryLeft = primLeft,
            primaryBottom = buttonBottom,
            primaryW = primW,
            primaryH = primaryH,
            fixedCopyBand = fixedCopyBand,
        )
    }
}
