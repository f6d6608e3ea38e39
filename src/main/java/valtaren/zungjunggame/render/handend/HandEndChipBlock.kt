package valtaren.zungjunggame.render.handend

/** 칩 한 묶음의 레이아웃 결과. */
data class HandEndChipBlock(
    val primary: HandEndChipRow,
    val under: HandEndChipRow?,   // null이면 아래줄 없음
    val rowGap: Float,
    val width: Float,             // 블록 외곽 폭
    val height: Float,            // 블록 외곽 높이
)
