package valtaren.zungjunggame.render.handend

/** 칩 모델 한 개(레이블·활성 포함). */
data class HandEndChipSpec(
    val action: HandEndAction,
    val label: String,
    val enabled: Boolean,
)
