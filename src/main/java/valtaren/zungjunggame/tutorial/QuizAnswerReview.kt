package valtaren.zungjunggame.tutorial

/**
 * Per-option marks for [QuizFeedbackMode.SelectionReview]. Map is keyed by option id; missing ids
 * mean [QuizOptionMark.Idle].
 */
data class QuizAnswerReview(
    val fullyCorrect: Boolean,
    val marksByOptionId: Map<String, QuizOptionMark>,
) {
    fun markOf(optionId: String): QuizOptionMark =
        marksByOptionId[optionId] ?: QuizOptionMark.Idle

    /**
     * Recomputed on every read; Idle entries never appear in any of these three sets.
     */
    val hitIds: Set<String>
        get() = marksByOptionId.filterValues { it == QuizOptionMark.Hit }.keys

    val falsePositiveIds: Set<String>
        get() = marksByOptionId.filterValues { it == QuizOptionMark.FalsePositive }.keys

    val missIds: Set<String>
        get() = marksByOptionId.filterValues { it == QuizOptionMark.Miss }.keys
}
