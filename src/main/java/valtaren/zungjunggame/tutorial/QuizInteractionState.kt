package valtaren.zungjunggame.tutorial

/** 퀴즈 스텝 인터랙션 상태. */
data class QuizInteractionState(
    val answer: QuizAnswer = QuizAnswer(),
    val selectedForBinId: String? = null,
    val failVisible: Boolean = false,
    val answerRevealed: Boolean = false,
    /** Reveal 소비 완료 여부. */
    val showAnswerConsumed: Boolean = false,
    val passed: Boolean = false,
) {
    /**
     * 상태 정합. 재시도 가능한 정답 상태면 `answerRevealed`/`passed`를 세우고 오답 표시를 끄며,
     * 그 외에는 [TutorialDirector]의 오답(`directorFail`) 또는 기존 `failVisible`을 보존.
     * `showAnswerConsumed`는 항상 초기화.
     */
    fun normalized(
        quiz: TutorialStep.Quiz,
        directorAwaitingAdvance: Boolean = false,
        directorFail: Boolean = false,
    ): QuizInteractionState {
        // A dock counts only when the quiz allows retry after a correct answer and any correct
        // signal is present; otherwise answerRevealed and passed are cleared.
        val onRetryableDock = quiz.retryAfterCorrect && (directorAwaitingAdvance || passed || answerRevealed)
        // Priority order matters: a retryable dock always hides the fail mark, even if
        // directorFail is set.
        val failOut =
            when {
                onRetryableDock -> false
                directorFail -> true
                failVisible -> true
                else -> false
            }
        // Returns a copy, so answer and selectedForBinId carry over unchanged.
        return copy(
            failVisible = failOut,
            answerRevealed = onRetryableDock,
            showAnswerConsumed = false,
            passed = onRetryableDock,
        )
    }

    companion object {
        val fresh = QuizInteractionState()
    }
}
