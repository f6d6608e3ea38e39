package valtaren.zungjunggame.features.online.hub

/** 선택지 한 칸. */
class ShadowChoice(
    val label: String,
    val action: HubVerdict,
    val selected: Boolean,
)
