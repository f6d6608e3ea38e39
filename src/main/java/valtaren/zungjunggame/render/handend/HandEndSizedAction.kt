package valtaren.zungjunggame.render.handend

/** 칩 하나에 크기가 붙은 형태(줄 구성 단위). */
data class HandEndSizedAction(
    val action: HandEndAction,
    val label: String,
    val w: Float,
    val h: Float,
    val enabled: Boolean,
)
