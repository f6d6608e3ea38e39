package valtaren.zungjunggame.shuffle

/**
 * 물리 스텝 스케줄·수렴 품질 조정 (튜닝 단일 소스).
 * UI 프레임레이트가 아니라 누적된 시간을 고정 [fixedDt]로 소비할 때 사용한다.
 */
data class ShuffleSolverSchedule(
    /** 고정 물리 타임스텝(초). 120Hz 기본. */
    val fixedDt: Float = 1f / 120f,
    /** 한 프레임에서 누적 dt로 돌릴 최대 물리 틱 수(긴 멈춤 시 폭주 방지). */
    val maxSubSteps: Int = 4,
    /** 틱당 SI(충돌·접촉) 반복 횟수. */
    val solverIterations: Int = 10,
    /** 관통 깊이를 틱마다 분할 보정하는 비율(0~1). 초과 잔량은 마지막 hard 가 치운다. */
    val softPositionCorrection: Float = 0.5f,
    /**
     * 루프 종료 뒤 추가로 돌릴 "관통 해소 전용" 최소 패스(속도 재-SI 없음).
     */
    val hardSeparationIterations: Int = 8,
    /**
     * 프레임당 물리 스텝에 쓸 최대 벽시계 시간(ms). 0이면 이 예산으로 틱 수를 줄이지 않음.
     */
    val stepTimeBudgetMs: Float = 0f
) {
    /**
     * Rejects schedules that would stall or diverge: zero dt never advances time, zero substeps or
     * iterations do no work.
     */
    init {
        require(fixedDt > 0f) { "fixedDt must be > 0" }
        require(maxSubSteps >= 1) { "maxSubSteps must be >= 1" }
        require(solverIterations >= 1) { "solverIterations must be >= 1" }
        // Above 1 would overshoot penetration and push bodies apart further than they overlap.
        require(softPositionCorrection in 0f..1f) { "softPositionCorrection must be in [0, 1]" }
        require(hardSeparationIterations >= 0) { "hardSeparationIterations must be >= 0" }
        require(stepTimeBudgetMs >= 0f) { "stepTimeBudgetMs must be >= 0" }
    }

    companion object {
        /**
         * 제스처(손 이동) 프레임용.
         * 틱은 60Hz로 낮추고, 보정·반복 횟수는 줄여 프레임 내 walltime을 맞춤.
         */
        val interactive = ShuffleSolverSchedule(
            fixedDt = 1f / 60f,
            maxSubSteps = 2,
            solverIterations = 6,
            softPositionCorrection = 0.4f,
            hardSeparationIterations = 2,
            stepTimeBudgetMs = 10f
        )

        /** 품질·수렴을 더 쓸 때. */
        val high = ShuffleSolverSchedule(
            fixedDt = 1f / 120f,
            maxSubSteps = 4,
            solverIterations = 10,
            softPositionCorrection = 0.55f,
            hardSeparationIterations = 10,
            stepTimeBudgetMs = 0f
        )
    }
}
