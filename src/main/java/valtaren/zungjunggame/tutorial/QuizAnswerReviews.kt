package valtaren.zungjunggame.tutorial

/**
 * Builds [QuizAnswerReview] rows from quiz answers.
 */
object QuizAnswerReviews {
    /**
     * Multi-select: **Hit** = chosen and correct. **FalsePositive** = chosen but wrong.
     * **Miss** = correct option the player did not pick.
     */
    fun forIdSelection(
        optionIds: Iterable<String>,
        selectedIds: Set<String>,
        correctIds: Set<String>,
    ): QuizAnswerReview {
        // Duplicate option ids collapse to one entry with the same mark.
        val marks = optionIds.associateWith { id ->
            val picked = id in selectedIds
            val ok = id in correctIds
            when {
                picked && ok -> QuizOptionMark.Hit
                picked && !ok -> QuizOptionMark.FalsePositive
                !picked && ok -> QuizOptionMark.Miss
                else -> QuizOptionMark.Idle
            }
        }
        // Exact set equality, independent of the marks: a selected id outside optionIds still
        // makes this false, and an empty key needs an empty selection.
        val fully = selectedIds == correctIds
        return QuizAnswerReview(fullyCorrect = fully, marksByOptionId = marks)
    }

    /**
     * Null unless the quiz uses SelectionReview, so callers must treat null as "show no marks".
     */
    fun review(quiz: TutorialStep.Quiz, answer: QuizAnswer): QuizAnswerReview? {
        if (quiz.feedbackMode != QuizFeedbackMode.SelectionReview) return null
        return when (quiz.kind) {
            QuizKind.MultiChoice, QuizKind.TileSelect -> forIdSelection(
                optionIds = quiz.options.map { it.id },
                selectedIds = answer.selectedIds,
                correctIds = quiz.correctIds,
            )

            // Bin assignments have no selection review.
            QuizKind.BinAssign -> null
        }
    }
}
