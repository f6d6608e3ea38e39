package valtaren.zungjunggame.tutorial

/** 퀴즈 선택지 채점 표시. */
enum class QuizOptionMark {
    /**
     * Hit, FalsePositive and Miss grade an option; Idle means ungraded.
     */
    Hit,
    FalsePositive,
    Miss,
    Idle,
}
