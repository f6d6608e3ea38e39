/*
 * Rectangle stored as left, bottom, width and height, with derived centre and a bounding-box
 * union.
 */
package valtaren.zungjunggame.features.tutorial

/**
 * 좌하단 기준, Y 상향 UI 좌표의 사각형. 하이라이트·말풍선 기하에 쓴다.
 */
data class AnchorRect(val left: Float, val bottom: Float, val w: Float, val h: Float) {
    val cy: Float get() = bottom + h * 0.5f
    val cx: Float get() = left + w * 0.5f

    /**
     * Bounding box of both rectangles: (0,0,2,2) with (3,1,1,4) gives (0,0,4,5).
     */
    fun union(other: AnchorRect): AnchorRect {
        val l = minOf(left, other.left)
        val b = minOf(bottom, other.bottom)
        val r = maxOf(left + w, other.left + other.w)
        val t = maxOf(bottom + h, other.bottom + other.h)
        return AnchorRect(l, b, r - l, t - b)
    }
}
