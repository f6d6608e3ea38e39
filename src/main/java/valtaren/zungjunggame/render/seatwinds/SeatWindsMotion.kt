package valtaren.zungjunggame.render.seatwinds

import valtaren.zungjunggame.tutorial.slide.SlideEase

/**
 * 자리/바람 디스플레이의 자동재생 연출 — 경과초만으로 정해지는 순수 시간 함수.
 *
 * 한 주기([cycleSec])마다 휴지 뒤 한 자리 회전하고, 네 주기([loopSec])로 한 바퀴를 돌아 루프한다.
 */
object SeatWindsMotion {
    /** 회전 이동 전 휴지 시간. */
    const val PAUSE_SEC = 1.55f

    /** 회전 이동 길이. */
    const val ROTATE_SEC = 0.85f

    /** 한 자리의 머묾 시간(휴지 + 회전). */
    val cycleSec get() = PAUSE_SEC + ROTATE_SEC

    /** 한 바퀴(네 자리) 주기. */
    val loopSec get() = cycleSec * 4f

    data class Phase(val steps: Int, val rotateT: Float) {
        /** 다 돌린 이동 횟수 + 진행 중인 이동의 eased 분수. */
        val rotationTurns: Float get() = steps + rotateT

        /** 정지 구간(휴지) 여부. */
        val atRest: Boolean get() = rotateT <= 0f

        /** 지금 몇 번째 손인지(1..4). */
        val handNumber: Int get() = (steps and 3) + 1
    }

    /** 경과초 → 자리·보간. t<0 은 0으로 눌러 첫 자리 정지가 된다. 보간은 [SlideEase.InOutCubic]. */
    fun phase(elapsedSec: Float): Phase {
        val cycle = cycleSec
        // The loop is 2.4 × 4 = 9.6 s. Negative time is clamped first, so the remainder is never
        // negative.
        val t = elapsedSec.coerceAtLeast(0f) % loopSec
        // The clamp keeps steps in 0..3 even if float rounding puts t right at loopSec.
        val steps = (t / cycle).toInt().coerceIn(0, 3)
        val u = ((t - steps * cycle) / cycle).coerceIn(0f, 1f)
        // This is ≈0.646 of each cycle. rotateT runs 0→1 after it, then the next step starts again
        // at 0, so the turn count stays continuous.
        val pauseFrac = PAUSE_SEC / cycle
        val rotateT =
            if (u <= pauseFrac) 0f else SlideEase.InOutCubic.apply((u - pauseFrac) / (1f - pauseFrac))
        return Phase(steps, rotateT)
    }
}
