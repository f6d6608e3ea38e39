package valtaren.zungjunggame.shuffle

/**
 * 셔플 손 입자 (논리 월드 좌표).
 * 잡은 타일 인덱스·상대 그랩점들은 최대 [MAX_GRIP]개까지 물리 단계 안에서 채워진다.
 */
class ShuffleHand(
    var x: Float = 0f,
    var y: Float = 0f,
    var vx: Float = 0f,
    var vy: Float = 0f
) {
    /** 동시에 잡을 수 있는 최대 타일 수(고정). */
    companion object {
        const val MAX_GRIP = 10
    }

    /** 현재 유효한 그랩 슬롯 수. 잡기 없음이면 0. */
    var gripCount: Int = 0
        private set

    val hasGrip: Boolean get() = gripCount > 0

    /**
     * Slot i of gripTiles, gripOx, gripOy and gripTheta describes one grip; -1 in gripTiles marks
     * an empty slot.
     */
    internal val gripTiles = IntArray(MAX_GRIP) { -1 }
    internal val gripOx = FloatArray(MAX_GRIP)
    internal val gripOy = FloatArray(MAX_GRIP)
    internal val gripTheta = FloatArray(MAX_GRIP)

    fun setMotion(px: Float, py: Float, pvx: Float, pvy: Float) {
        x = px
        y = py
        vx = pvx
        vy = pvy
    }

    /** 속도만 0으로 둔다. 그랩 슬롯은 건드리지 않는다. */
    fun deactivate() {
        vx = 0f
        vy = 0f
    }

    /** 모든 슬롯을 무효화한다(다시 [gripCount] > 0 이 되도록 놓을 때까지). */
    internal fun clearGrip() {
        for (i in 0 until MAX_GRIP) gripTiles[i] = -1
        gripCount = 0
    }

    /**
     * No bounds check: slot must be in 0 until MAX_GRIP, and gripCount stays unchanged until
     * finalizeGripCount.
     */
    internal fun setGripSlot(slot: Int, tileIndex: Int, ox: Float, oy: Float, theta: Float) {
        gripTiles[slot] = tileIndex
        gripOx[slot] = ox
        gripOy[slot] = oy
        gripTheta[slot] = theta
    }

    /**
     * Clamps to 0..MAX_GRIP, e.g. 12 becomes 10, and resets tile indices past the count so stale
     * slots never read as held.
     */
    internal fun finalizeGripCount(count: Int) {
        gripCount = count.coerceIn(0, MAX_GRIP)
        for (i in gripCount until MAX_GRIP) gripTiles[i] = -1
    }
}
