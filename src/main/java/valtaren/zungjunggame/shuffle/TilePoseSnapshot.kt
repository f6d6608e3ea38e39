package valtaren.zungjunggame.shuffle

/**
 * 뷰 인터폴레이션용 불변 스냅샷.
 */
data class TilePoseSnapshot(
    val id: Int,
    val type: Int,
    val x: Float,
    val y: Float,
    val theta: Float,
    val vx: Float,
    val vy: Float,
    val omega: Float,
    val awake: Boolean
)
