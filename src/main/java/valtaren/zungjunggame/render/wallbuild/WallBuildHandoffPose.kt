package valtaren.zungjunggame.render.wallbuild

/**
 * 핸드오프 시점의 나머지 타일 하나의 pose (중심, 크기, 회전).
 */
data class WallBuildHandoffPose(
    val tileType: Int,
    val cx: Float,
    val cy: Float,
    val w: Float,
    val h: Float,
    val rot: Float,
)
