package valtaren.zungjunggame.render.handend

/**
 * 배치된 칩 하나. 좌하단 [left, bottom]과 크기 [w, h], 배율,
 * 그리기에 필요한 정보를 함께 담는다.
 */
data class HandEndPlacedChip(
    val action: HandEndAction,
    val label: String,
    val enabled: Boolean,
    val left: Float,
    val bottom: Float,
    val w: Float,
    val h: Float,
    val scale: Float,
)
