/*
 * Sizes, positions and draws a coach speech bubble. layout wraps the text into a Layout that paint
 * and paintLeader consume. paintLeader puts the bubble above or below an anchor, draws a gold
 * stem, then delegates to paint. place only returns a bottom-left corner and draws nothing. The
 * one GlyphLayout is overwritten by each layout call.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.UiPlate

/**
 * 코치 말풍선 본문의 줄바꿈·기하를 계산하고, 배치하고, 그린다.
 */
class CoachCallout(private val glyphLayout: GlyphLayout = GlyphLayout()) {
    /**
     * Sizes here are unscaled; paint and paintLeader multiply them by scale.
     */
    data class Layout(
        val text: String,
        val bubbleW: Float,
        val bubbleH: Float,
        val padX: Float,
        val padY: Float,
        val align: Int,
    )

    /** 본문을 [maxBubbleW] 안에 감싸 말풍선 기하를 계산한다. */
    fun layout(text: String, maxBubbleW: Float, align: Int): Layout {
        val border = maxOf(1.5f, Fonts.px(2f))
        val padX = Fonts.px(16f) + border
        val padY = Fonts.px(12f) + border
        /**
         * First wrap uses the widest inner width, e.g. maxBubbleW 200 with padX 20 gives 160.
         */
        val innerMax = (maxBubbleW - padX * 2f).coerceAtLeast(1f)
        glyphLayout.setText(Fonts.button, text, Color.WHITE, innerMax, align, true)
        /**
         * Wrapped text width plus padding, raised to a minimum and then capped at maxBubbleW.
         */
        val bubbleW = (glyphLayout.width + padX * 2f).coerceAtLeast(Fonts.px(88f)).coerceAtMost(maxBubbleW)
        val innerW = (bubbleW - padX * 2f).coerceAtLeast(1f)
        /**
         * Rewrap at the final inner width so the height matches the width paint wraps at.
         */
        glyphLayout.setText(Fonts.button, text, Color.WHITE, innerW, align, true)
        val bubbleH = glyphLayout.height + padY * 2f
        return Layout(text, bubbleW, bubbleH, padX, padY, align)
    }

    /** 화면 너비에 맞춘 말풍선 최대 폭(본문 줄바꿈 폭의 기준). */
    fun maxBubbleW(screenW: Float): Float = minOf(0.42f * screenW, Fonts.px(280f))

    /** scale 은 좌하단 기준 배율. 본문은 위쪽 안쪽 여백부터 그린다. */
    fun paint(
        batch: SpriteBatch, px: Texture, layout: Layout,
        left: Float, bottom: Float, scale: Float, alpha: Float,
    ) {
        val w = layout.bubbleW * scale
        val h = layout.bubbleH * scale
        val padX = layout.padX * scale
        val padY = layout.padY * scale
        val bg = CoachPalette.calloutBg
        // Fill and border alpha are both multiplied by the fade alpha.
        UiPlate.drawPlate(
            batch, px, left, bottom, w, h,
            Color(bg.r, bg.g, bg.b, bg.a * alpha),
            Color(CoachPalette.gold.r, CoachPalette.gold.g, CoachPalette.gold.b, 0.9f * alpha),
            maxOf(1.5f, Fonts.px(2f)),
        )
        val font = Fonts.button
        // The font is shared through Fonts, so its colour is set per draw and reset to white
        // afterwards.
        font.color = Color(CoachPalette.ivory.r, CoachPalette.ivory.g, CoachPalette.ivory.b, alpha)
        font.draw(batch, layout.text, left + padX, bottom + h - padY, (w - padX * 2f).coerceAtLeast(1f), layout.align, true)
        font.color = Color.WHITE
    }

    /**
     * 말풍선을 앵커 위나 아래에 두고 앵커까지 이어지는 지시선을 그린다.
     * 말풍선은 [copyScrimBottom] 아래, [buttonBandTop] 위 구간에 들어가게 한다.
     */
    fun paintLeader(
        batch: SpriteBatch, px: Texture, screenW: Float,
        anchor: AnchorRect, layout: Layout, scale: Float, alpha: Float,
        copyScrimBottom: Float,
        buttonBandTop: Float,
    ) {
        val bubbleW = layout.bubbleW * scale
        val bubbleH = layout.bubbleH * scale
        val margin = Fonts.px(10f)
        val stem = Fonts.px(22f) // 말풍선과 앵커 사이 간격. 이 구간에 지시선을 긋는다.
        val gap = Fonts.px(8f)

        val tileTop = anchor.bottom + anchor.h
        val tileBottom = anchor.bottom
        // 말풍선 수직 구간을 [minBottom, maxTop] 이내로 묶는다.
        val maxTop = copyScrimBottom - margin
        val minBottom = buttonBandTop + margin
        // The half-pixel tolerance lets an exact fit count as fitting.
        val aboveFits = tileTop + stem + bubbleH <= maxTop + 0.5f
        val belowFits = tileBottom - stem - bubbleH >= minBottom - 0.5f
        // E.g. maxTop 500, tileTop 480, tileBottom 400, minBottom 100, stem 22, bubbleH 60: above
        // needs 562 ≤ 500.5 and fails, below gives 318 ≥ 99.5, so the bubble goes below.
        val placeAbove = when {
            aboveFits -> true
            belowFits -> false
            else -> (maxTop - tileTop) >= (tileBottom - minBottom) // 둘 다 빠듯하면 더 넓은 쪽.
        }
        val bubbleBottom: Float
        val stemFromY: Float // 지시선 아래쪽 끝
        val stemToY: Float   // 지시선 위쪽 끝
        if (placeAbove) {
            var b = tileTop + stem
            // Sliding down stops at gap above the tile, so the bubble may still pass maxTop.
            if (b + bubbleH > maxTop) b = (maxTop - bubbleH).coerceAtLeast(tileTop + gap)
            bubbleBottom = b
            stemFromY = tileTop
            stemToY = b
        } else {
            var b = tileBottom - stem - bubbleH
            // Pinned at minBottom; the stem then shortens, and it is not drawn once it is 0.5 or
            // less.
            if (b < minBottom) b = minBottom
            bubbleBottom = b
            stemFromY = b + bubbleH
            stemToY = tileBottom
        }
        // On a screen narrower than bubble plus margins, the upper bound collapses to margin, so
        // the bubble sits at the left margin.
        val bubbleLeft = (anchor.cx - bubbleW * 0.5f).coerceIn(margin, (screenW - bubbleW - margin).coerceAtLeast(margin))
        // 지시선 x 는 앵커 중심을 따르되 말풍선 폭 안으로 묶는다.
        val stemLineW = maxOf(2f, Fonts.px(2.25f))
        val stemX = anchor.cx.coerceIn(bubbleLeft + stemLineW, bubbleLeft + bubbleW - stemLineW)
        val stemH = (stemToY - stemFromY).coerceAtLeast(0f)
        if (stemH > 0.5f) {
            batch.setColor(CoachPalette.gold.r, CoachPalette.gold.g, CoachPalette.gold.b, alpha * 0.92f)
            batch.draw(px, stemX - stemLineW * 0.5f, stemFromY, stemLineW, stemH)
        }
        paint(batch, px, layout, bubbleLeft, bubbleBottom, scale, alpha)
    }

    /** 앵커에서 여백(gap)만큼 떨어진 말풍선 위치(좌하단). 우→좌→위→아래 순으로 화면 안에 들어가는 쪽을 고른다. */
    fun place(
        anchor: AnchorRect,
        bubbleW: Float, bubbleH: Float,
        screenW: Float, screenH: Float,
        avoidBottom: Float,
    ): Pair<Float, Float> {
        val gap = Fonts.px(10f)
        // minBottom stays at least gap even when avoidBottom is zero or negative.
        val minBottom = maxOf(gap, avoidBottom + gap) // [avoidBottom] 위로
        // A bubble taller than the free height collapses maxBottom to minBottom, so coerceIn never
        // gets an inverted range.
        val maxBottom = (screenH - bubbleH - gap).coerceAtLeast(minBottom)
        fun clampBottom(b: Float) = b.coerceIn(minBottom, maxBottom)
        val centeredBottom = clampBottom(anchor.cy - bubbleH * 0.5f)

        val rightX = anchor.left + anchor.w + gap
        // E.g. anchor left 100, w 50, gap 10, bubbleW 120, screenW 300: rightX is 160 and 280 ≤
        // 290, so the bubble goes right.
        if (rightX + bubbleW <= screenW - gap) return rightX to centeredBottom
        val leftX = anchor.left - bubbleW - gap
        if (leftX >= gap) return leftX to centeredBottom
        fun clampLeft(l: Float) = l.coerceIn(gap, (screenW - bubbleW - gap).coerceAtLeast(gap))
        val aboveBottom = anchor.bottom + anchor.h + gap
        if (aboveBottom + bubbleH <= screenH - gap) return clampLeft(anchor.cx - bubbleW * 0.5f) to aboveBottom
        // This is the fallback and is clamped, so it can overlap the anchor when space is short.
        val belowBottom = clampBottom(anchor.bottom - bubbleH - gap)
        return clampLeft(anchor.cx - bubbleW * 0.5f) to belowBottom
    }

}
