package valtaren.zungjunggame.render.tiles

/**
 * 묶음 영역 박스 입력 — 한 타일의 월드 좌표·회전·그룹 코드.
 *
 * @property cx 타일 중심 X (월드).
 * @property cy 타일 중심 Y (월드).
 * @property w  로컬 가로 (회전 전).
 * @property h  로컬 세로 (회전 전).
 * @property rotationDeg 회전각 (도).
 * @property groupKey 이 값이 같은 박스끼리만 한 묶음.
 * @property glow 타일 글로우 종류.
 */
data class TileHighlightBox(
    val cx: Float,
    val cy: Float,
    val w: Float,
    val h: Float,
    val rotationDeg: Float = 0f,
    val groupKey: Int = 0,
    val glow: TileFocusGlow = TileFocusGlow.Prompt,
)
