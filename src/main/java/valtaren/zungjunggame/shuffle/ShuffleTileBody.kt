package valtaren.zungjunggame.shuffle

/**
 * 셔플 월드 타일 단일 인스턴스.
 * 논리 좌표계에서만 다루며 픽셀 변환은 뷰 레이어 담당.
 */
class ShuffleTileBody(
    var id: Int = 0,
    var type: Int = 0,
    var x: Float = 0f,
    var y: Float = 0f,
    var theta: Float = 0f,
    var vx: Float = 0f,
    var vy: Float = 0f,
    var omega: Float = 0f
) {
    var fx = 0f
    var fy = 0f
    var kinematic = false
    var sleepTimer = 0f
    var torque = 0f
    /** 깨어 있는지 여부. 임펄스나 속도 설정 시 다시 true가 된다. */
    var awake = true

    /**
     * 드래그로 손에 붙어 있을 때 손 인덱스(0..n). -1이면 자유 물체.
     */
    var grippedBy: Int = -1

    fun speedSq(): Float = vx * vx + vy * vy

    fun clearForces() { fx = 0f; fy = 0f; torque = 0f }

    /**
     * 임펄스를 선/각속도에 적용하고 물체를 깨운다.
     * 키네마틱이거나 [invMass]가 0이면 무시한다.
     */
    fun applyImpulse(jx: Float, jy: Float, rx: Float, ry: Float, invMass: Float, invInertia: Float) {
        // Zero inverse mass means an immovable body, so it keeps its velocity and stays asleep.
        if (kinematic || invMass == 0f) return
        vx += jx * invMass
        vy += jy * invMass
        // Torque impulse is the 2D cross product r × j, scaled by inverse inertia.
        omega += (rx * jy - ry * jx) * invInertia
        awake = true
        sleepTimer = 0f
    }

    fun setPose(px: Float, py: Float, angle: Float) {
        x = px; y = py; theta = angle
    }

    /** 선/각속도를 설정하고, 움직임이 있으면 깨운다. */
    fun setVelocity(lvx: Float, lvy: Float, ang: Float) {
        vx = lvx; vy = lvy; omega = ang
        // Squared-speed threshold avoids a sqrt; near-zero assignments leave a sleeping tile
        // asleep and keep its timer.
        if (lvx * lvx + lvy * lvy > 1e-10f || kotlin.math.abs(ang) > 1e-10f) {
            awake = true
            sleepTimer = 0f
        }
    }

    /**
     * Copies current values, so later physics steps do not change the snapshot.
     */
    fun snapshot(): TilePoseSnapshot =
        TilePoseSnapshot(id, type, x, y, theta, vx, vy, omega, awake)
}
