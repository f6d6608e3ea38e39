package valtaren.zungjunggame.render.wallbuild

/**
 * 손 위치에 담긴 패 한 건.
 */
data class WallBuildHandoffTile(
    /** 이 패를 소유한 seat. */
    val seat: Int,
    /** 손 패 인덱스. */
    val handIndex: Int,
    val tileType: Int,
    val open: Boolean,
    /** 중심 좌표. */
    val cx: Float,
    val cy: Float,
    /** 크기와 회전. */
    val w: Float,
    val h: Float,
    val rot: Float,
)
