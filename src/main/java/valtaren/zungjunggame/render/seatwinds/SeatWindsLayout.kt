package valtaren.zungjunggame.render.seatwinds

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 자리/바람 디스플레이의 순수 배치 산법 — 좌석 변 번호(0..3)별 자리 레이블 위치, 바람 타일의 홈 슬롯과 회전.
 *
 * 바람 타일 k는 홈 각도 `pi/2*k − pi/2` 에서 출발해 회전량(turn)만큼 원 위를 돈다.
 * 자리 레이블은 회전과 무관하게 정사각 각 변 중점 바깥에 고정된다.
 */
internal object SeatWindsLayout {

    /** 바람 타일 순서(TileType 27..30) — 고정, 회전과 무관. */
    val WIND_TYPES = intArrayOf(
        27, 28, 29, 30,
    )

    /** 바람 타일 k의 홈 각도(rad) — k=0 은 −pi/2, 이후 pi/2씩 증가. */
    fun homeAngleRad(side: Int): Float = (side and 3) * HALF_PI - HALF_PI

    /**
     * 한 프레임의 디스플레이 배치(순수 산법). 영역 중앙에 정사각을 두되, 패딩과 양쪽의 자리 레이블
     * (간격 + 레이블 크기)이 들어갈 만큼 한 변을 줄인다. 바람 타일은 정사각 반변에서 [Metrics.windInset]
     * 만큼 안쪽 원 위에 놓인다.
     *
     * @param rotationTurns 현재 회전량(turn) — 1 turn = pi/2. 홈 각도에 그대로 더해진다.
     */
    fun plan(
        left: Float,
        bottom: Float,
        areaW: Float,
        areaH: Float,
        rotationTurns: Float,
        metrics: Metrics,
    ): Plan {
        val innerW = (areaW - 2f * metrics.pad).coerceAtLeast(0f)
        val innerH = (areaH - 2f * metrics.pad).coerceAtLeast(0f)
        // 양쪽에 자리 레이블(간격 + 레이블 크기)을 비워 정사각 한 변을 산정한다.
        val marginX = metrics.seatGap + metrics.seatLabelW
        val marginY = metrics.seatGap + metrics.seatLabelH
        // Labels and gaps are reserved on both sides; if they don't fit, the side clamps to 0.
        // Example: area 400×300, pad 10, gap 4, label 40×20 gives min(380−88, 280−48) = 232.
        val side = min(innerW - 2f * marginX, innerH - 2f * marginY).coerceAtLeast(0f)
        val cx = left + areaW * 0.5f // == 컨테이너 중점
        val cy = bottom + areaH * 0.5f
        val outerL = cx - side * 0.5f
        val outerB = cy - side * 0.5f
        // The wind circle sits windInset inside the half side and is clamped so the radius never
        // goes negative. Example: side 232, inset 16 gives r = 100.
        val r = (side * 0.5f - metrics.windInset).coerceAtLeast(0f)
        // Inside this lambda, `side` is the tile index k and shadows the square side. r and cx/cy
        // are already computed from the square side.
        val winds = WIND_TYPES.mapIndexed { side, type ->
            val a = homeAngleRad(side) + rotationTurns * HALF_PI
            WindPose(type, side, cx + r * cos(a), cy + r * sin(a))
        }
        // 자리 레이블 = 정사각 변 중점에서 간격만큼 바깥(회전과 무관).
        val outer = side * 0.5f + metrics.seatGap
        val seats = (0..3).map { s ->
            when (s) {
                // Y grows upward here (bottom is the origin), so the bottom seat subtracts from cy
                // and the top seat adds to it.
                0 -> SeatCaption(0, cx, cy - outer - metrics.seatLabelH * 0.5f) // 하단
                1 -> SeatCaption(1, cx + outer + metrics.seatLabelW * 0.5f, cy) // 우단
                2 -> SeatCaption(2, cx, cy + outer + metrics.seatLabelH * 0.5f) // 상단
                else -> SeatCaption(3, cx - outer - metrics.seatLabelW * 0.5f, cy) // 좌단
            }
        }
        return Plan(outerL, outerB, side, cx, cy, winds, seats)
    }

    data class Metrics(
        val pad: Float,
        val seatGap: Float,
        val seatLabelW: Float,
        val seatLabelH: Float,
        val windInset: Float,
    )

    data class Plan(
        val squareLeft: Float,
        val squareBottom: Float,
        val squareSide: Float,
        val tableCx: Float,
        val tableCy: Float,
        /** homeSide = 바람 타일 k 의 홈 슬롯 번호. */
        val winds: List<WindPose>,
        /** side = 좌석 변 번호(0 하단·1 우·2 상단·3 좌). */
        val seats: List<SeatCaption>,
    )

    data class WindPose(val tileType: Int, val homeSide: Int, val cx: Float, val cy: Float)

    data class SeatCaption(val side: Int, val cx: Float, val cy: Float)

    private const val HALF_PI = PI.toFloat() * 0.5f
}
