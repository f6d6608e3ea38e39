/*
 * Picks each quiz kind's default feedback: selection quizzes get SelectionReview, bin assignment
 * gets MessageOnly.
 */
package valtaren.zungjunggame.tutorial

enum class QuizFeedbackMode {
    MessageOnly,
    SelectionReview;

    companion object {
        /**
         * With no else branch, any new QuizKind must be given a mode here before this compiles.
         */
        fun defaultFor(kind: QuizKind): QuizFeedbackMode = when (kind) {
            QuizKind.MultiChoice, QuizKind.TileSelect -> SelectionReview
            QuizKind.BinAssign -> MessageOnly
        }
    }
}
