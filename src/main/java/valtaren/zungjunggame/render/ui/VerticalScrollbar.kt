package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts

/**
 * 패널 세로 스크롤용 스크롤바(렌더 + 트랙/썸 드래그).
 *
 * **레이아웃**: 오른쪽에 얇은 트랙/썸(실제 막대), 그 위로 더 넓은 히트 스트립이 겹침(보이기와 잡기를 분리).
 * **규약**: `scrollY`는 콘텐츠가 위로 밀린 정도(0=최상단). 썸이 트랙 **최상단**에 붙을 때 `scrollY=0`,
 * 최하단일 때 `scrollY=max`. 렌더 t= scrollY/max.
 *
 * 호출 순서(매 프레임): [layout] 으로 지오메트리 계산(스크롤 불필요분은 null) -> [draw].
 */
class VerticalScrollbar {

    /** layout 이 계산한 지오메트리(한 프레임분). 이후 [draw]/핸들러에 동일 값 공유. */
    data class Geom(
        val trackX: Float,
        val trackBottom: Float,
        val trackW: Float,
        val trackH: Float,
        val thumbBottom: Float,
        val thumbH: Float,
        val travel: Float,
        val viewLeft: Float,
        val viewW: Float,
        val maxScrollY: Float,
    )

    /** 마지막 [layout] 결과. 스크롤이 필요 없으면 null. */
    private var lastGeom: Geom? = null

    private var dragging = false
    private var grabOffsetY = 0f

    val isDragging: Boolean get() = dragging

    fun clearDrag() {
        dragging = false
        grabOffsetY = 0f
    }

    fun clear() {
        clearDrag()
        lastGeom = null
    }

    /**
     * 스크롤바 지오메트리를 계산.
     * @param left 뷰포트 왼쪽(월드)
     * @param bottom 뷰포트 하단(월드)
     * @param width 뷰포트 폭
     * @param height 뷰포트 높이
     * @param contentHeight 콘텐츠 전체 높이
     * @param scrollY 콘텐츠가 위로 밀린 정도(0..max)
     * @param maxScrollY 최대 스크롤
     */
    fun layout(
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        contentHeight: Float,
        scrollY: Float,
        maxScrollY: Float,
    ): Geom? {
        // The 0.5 and 1 thresholds drop the scrollbar for near-zero scroll range or a collapsed
        // viewport, and dividing by contentHeight stays safe.
        if (maxScrollY <= 0.5f || contentHeight <= 0.5f || width <= 1f || height <= 1f) {
            lastGeom = null
            return null
        }
        val trackW = Fonts.px(5f)
        val inset = Fonts.px(3f)
        val vPad = Fonts.px(4f)
        val trackH = (height - vPad * 2f).coerceAtLeast(1f)
        val trackBottom = bottom + vPad
        val trackX = left + width - inset - trackW

        val minThumbPx = Fonts.px(24f).coerceAtMost(trackH)
        // The thumb is proportional to the visible fraction but never shorter than 24px or taller
        // than the track; viewport 300 over content 1200 on a 292 track gives 73.
        val thumbH = maxOf(minThumbPx, height / contentHeight * trackH).coerceAtMost(trackH)
        // When the minimum size fills the track, travel becomes 0 and the thumb cannot move;
        // scrollYFromThumbBottom then returns 0.
        val travel = (trackH - thumbH).coerceAtLeast(0f)

        // 썸 하단 ↔ 스크롤폭 선형 매핑. scrollY=0(최상단) -> 썸 하단이 트랙 최상단(bottom+travel),
        // scrollY=max -> 썸 하단이 트랙 최하단(bottom).
        val t = if (maxScrollY > 0f) (scrollY / maxScrollY).coerceIn(0f, 1f) else 0f
        // The mapping is inverted: with travel 100 and t 0.25, the thumb bottom sits 75 above the
        // track bottom, so the thumb stays near the top.
        val thumbBottom = trackBottom + (1f - t) * travel

        val g = Geom(trackX, trackBottom, trackW, trackH, thumbBottom, thumbH, travel,
            left, width, maxScrollY)
        lastGeom = g
        return g
    }

    /** 트랙 + 썸 그리기. 드래그/호버 중일 때 밝아짐(시인성). */
    fun draw(
        batch: SpriteBatch,
        px: Texture,
        geom: Geom,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        // NaN coordinates mean no pointer, so hover highlighting is skipped.
        val hot = !pointerWorldX.isNaN() && !pointerWorldY.isNaN() && hitsStrip(geom, pointerWorldX, pointerWorldY)
        val active = dragging || hot
        batch.setColor(if (active) TRACK_HOVER else TRACK)
        batch.draw(px, geom.trackX, geom.trackBottom, geom.trackW, geom.trackH)
        if (active) {
            val glow = Fonts.px(3f)
            batch.setColor(GLOW)
            // The glow extends 3px around the thumb on every side, drawn before the thumb so the
            // thumb stays on top.
            batch.draw(px, geom.trackX - glow, geom.thumbBottom - glow, geom.trackW + glow * 2f, geom.thumbH + glow * 2f)
        }
        batch.setColor(
            when {
                dragging -> THUMB_ACTIVE
                hot -> THUMB_HOVER
                else -> THUMB
            },
        )
        batch.draw(px, geom.trackX, geom.thumbBottom, geom.trackW, geom.thumbH)
        // The batch tint is reset to white so later draws are not tinted.
        batch.setColor(Color.WHITE)
    }

    /**
     * 히트 스트립 판정: 가로는 뷰포트 오른쪽 끝에서 [gutterWidth] 만큼 안쪽 ~ 2px 바깥,
     * 세로는 트랙 범위.
     */
    fun hitsStrip(geom: Geom, worldX: Float, worldY: Float): Boolean {
        val x0 = geom.viewLeft + geom.viewW - gutterWidth()
        // The strip reaches 2px past the viewport's right edge so a press just outside it still
        // catches the bar.
        val x1 = geom.viewLeft + geom.viewW + Fonts.px(2f)
        val y0 = geom.trackBottom
        val y1 = geom.trackBottom + geom.trackH
        return worldX in x0..x1 && worldY in y0..y1
    }

    /**
     * 드래그 시작. 썸 위를 클릭했으면 '잡은 지점 유지' 드래그,
     * 트랙의 다른 곳을 클릭했으면 썸을 그 지점으로 즉시 점프.
     * 반환: 새 scrollY. 지오메트리가 없거나 히트하지 않으면 null.
     */
    fun beginDrag(worldX: Float, worldY: Float, current: Float, max: Float): Float? {
        val g = lastGeom ?: return null
        if (!hitsStrip(g, worldX, worldY)) return null
        // A press exactly on the thumb's top or bottom edge counts as on the thumb, so it keeps
        // the grab point instead of jumping.
        val onThumb = worldY in g.thumbBottom..(g.thumbBottom + g.thumbH)
        // For a track click the grab point is the thumb's centre, so the following dragTo moves
        // the thumb by its middle, matching the jump.
        grabOffsetY = if (onThumb) worldY - g.thumbBottom else g.thumbH * 0.5f
        dragging = true
        return if (onThumb) {
            // Clicking the thumb only starts a drag, so the current scroll is returned clamped to
            // 0..max.
            current.coerceIn(0f, max.coerceAtLeast(0f))
        } else {
            // 트랙 다른 지점 클릭: 썸 중심을 포인터로 이동(중심 기준).
            val newBottom = (worldY - g.thumbH * 0.5f)
            scrollYFromThumbBottom(g, newBottom)
        }
    }

    /** 진행 중인 드래그의 새 scrollY. 드래그 중이 아니면 [current] 그대로. */
    fun dragTo(worldY: Float, current: Float, max: Float): Float {
        if (!dragging) return current
        // dragTo and beginDrag read the geometry from the last layout call, so layout must run
        // before input in each frame.
        val g = lastGeom ?: return current
        // The stored grab offset keeps the same point of the thumb under the pointer for the whole
        // drag.
        val newBottom = (worldY - grabOffsetY)
        return scrollYFromThumbBottom(g, newBottom)
            .coerceIn(0f, max.coerceAtLeast(0f))
    }

    fun endDrag(): Boolean {
        val was = dragging
        clearDrag()
        return was
    }

    companion object {
        private val TRACK = Color(1f, 1f, 1f, 0.10f)
        private val TRACK_HOVER = Color(1f, 1f, 1f, 0.18f)
        private val THUMB = Color(1f, 1f, 1f, 0.32f)
        private val THUMB_HOVER = Color(1f, 0.94f, 0.68f, 0.58f)
        private val THUMB_ACTIVE = Color(1f, 0.92f, 0.55f, 0.72f)
        private val GLOW = Color(1f, 0.92f, 0.55f, 0.16f)

        /**
         * 썸 하단 y 위치 -> scrollY(규약의 역함수).
         */
        fun scrollYFromThumbBottom(geom: Geom, thumbBottom: Float): Float {
            if (geom.travel <= 0f || geom.maxScrollY <= 0f) return 0f
            val clamped = thumbBottom.coerceIn(geom.trackBottom, geom.trackBottom + geom.travel)
            // Thumb bottom at trackBottom + travel gives 0, at trackBottom gives 1, inverting
            // layout's mapping.
            val tFrac = 1f - ((clamped - geom.trackBottom) / geom.travel)
            return (geom.maxScrollY * tFrac).coerceIn(0f, geom.maxScrollY)
        }

        /** 히트 스트립(거터) 폭. */
        fun gutterWidth(): Float = Fonts.px(12f)
    }
}
