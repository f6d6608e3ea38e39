package valtaren.zungjunggame.render.handend

/** 칩 한 줄의 레이아웃 결과. */
data class HandEndChipRow(
    val chips: List<HandEndSizedAction>,
    val maxH: Float,              // 줄 높이
    val gap: Float,               // 칩 사이 간격
    val rowW: Float,              // 줄 길이
    val scale: Float = 1.0f,      // 이 줄의 배율(기본 1)
)
