package valtaren.zungjunggame.render.richtext

import valtaren.zungjunggame.ui.Rect

/**
 * 레이아웃된 op 리스트에서 [InlineStyle.linkHref] 가 붙은 [DrawOp.Text] 의 클릭 사각형 / 히트 판정.
 *
 * [RichTextRenderer.draw] 가 적용하는 오프셋과 맞추려면 같은 `originX` / `originY` 를 넘겨야 합니다.
 */
object RichTextLinkHit {

    /**
     * @param contentX 히트 셀 X (레이아웃 로컬 좌표, [originX] 보정 전 그대로)
     * @param contentY 히트 셀 Y (레이아웃 로컬, [originY] 보정 전 그대로)
     * @param yPad 줄 사각형 위·아래로 늘리는 픽셀 (너비는 글자 폭만 쓰므로 넓히지 않음)
     * @param wordSpaceExtra 공백만 있는 조각 측정에 더하는 추가 폭
     */
    fun hrefAt(
        ops: List<DrawOp>,
        contentX: Float,
        contentY: Float,
        measurer: TextMeasurer,
        wordSpaceExtra: Float = 0f,
        yPad: Float = 0f,
    ): String? {
        var hit: String? = null
        for (op in ops) {
            // Only text ops carrying a link can be hit; fills, underlines and tiles never produce
            // an href.
            if (op !is DrawOp.Text || op.linkHref == null) continue
            val w0 = measurer.width(op.text, op.style, op.role)
            // A blank piece gets the extra word spacing so the gap between linked words stays
            // clickable.
            val w = if (op.text.isBlank()) w0 + wordSpaceExtra else w0
            // Zero-width pieces are skipped so an empty string never matches a point on its edge.
            if (w <= 0f) continue
            val h = measurer.lineHeight(op.role)
            val asc = measurer.baselineFromTop(op.role)
            // Adding the ascent gives the line top and subtracting the height gives its bottom, so
            // Y grows upward here.
            val lineTop = op.baselineY + asc
            val lineBottom = lineTop - h
            val y0 = lineBottom - yPad
            val y1 = lineTop + yPad
            // Edges are inclusive, so a point exactly on a boundary between two pieces matches
            // both.
            if (contentX < op.x || contentX > op.x + w) continue
            if (contentY < y0 || contentY > y1) continue
            // No early return: when rectangles overlap, the last matching op in list order wins.
            hit = op.linkHref
        }
        return hit
    }

    /**
     * 각 링크 글리프 줄에 대한 사각형(레이아웃 좌표 + [originX],[originY] 오프셋).
     */
    fun rects(
        ops: List<DrawOp>,
        originX: Float,
        originY: Float,
        measurer: TextMeasurer,
        wordSpaceExtra: Float = 0f,
        yPad: Float = 0f,
    ): List<Pair<String, Rect>> {
        val out = ArrayList<Pair<String, Rect>>()
        for (op in ops) {
            if (op !is DrawOp.Text || op.linkHref == null) continue
            val w0 = measurer.width(op.text, op.style, op.role)
            val w = if (op.text.isBlank()) w0 + wordSpaceExtra else w0
            // Same skip rule as the hit test, so every rectangle here matches an area that hit
            // test can report.
            if (w <= 0f) continue
            val h = measurer.lineHeight(op.role)
            val asc = measurer.baselineFromTop(op.role)
            val lineTop = op.baselineY + asc
            val lineBottom = lineTop - h
            // The height grows by yPad on both sides, e.g. h=20, yPad=2 gives a 24-pixel rectangle
            // starting 2 below the line bottom.
            out += op.linkHref to Rect(
                originX + op.x,
                originY + lineBottom - yPad,
                w,
                h + 2f * yPad,
            )
        }
        return out
    }
}
