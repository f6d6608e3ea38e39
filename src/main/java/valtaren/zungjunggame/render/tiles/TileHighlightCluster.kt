package valtaren.zungjunggame.render.tiles

/**
 * 계산된 묶음 외곽 박스 1개 — 그릴 때 사용.
 *
 * @property groupKey 그룹 코드.
 * @property cx 외곽 중심 X.
 * @property cy 외곽 중심 Y.
 * @property w 외곽 가로 (회전 전 로컬).
 * @property h 외곽 세로 (회전 전 로컬).
 * @property rotationDeg 로컬 회전각 — 회전각이 섞인 묶음이면 0 (축정렬).
 */
data class TileHighlightCluster(
    val groupKey: Int,
    val cx: Float,
    val cy: Float,
    val w: Float,
    val h: Float,
    val rotationDeg: Float,
)
