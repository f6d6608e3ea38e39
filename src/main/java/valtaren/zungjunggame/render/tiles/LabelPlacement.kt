/*
 * Holds a label box; bottomY subtracts height from topY, so Y grows upward.
 */
package valtaren.zungjunggame.render.tiles

/** 한 라벨의 배치 상자 */
data class LabelPlacement(
    val leftX: Float,
    val topY: Float,
    val inkW: Float,
    val inkH: Float,
    val scale: Float,
) {
    val rightX: Float get() = leftX + inkW
    val bottomY: Float get() = topY - inkH
}
