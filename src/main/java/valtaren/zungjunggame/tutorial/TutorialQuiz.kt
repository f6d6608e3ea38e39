package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.tutorial.TutorialStep.Quiz

// ─── 채점 ───────────────────────────────────────────────────────────────────

/**
 * 답안이 정답인지 판정한다. 완전 일치만 정답(부분 점수 없음).
 * - MultiChoice — 정확히 한 개 선택: 단일 선택이 정답
 * - TileSelect  — 선택 집합이 정답 집합과 일치
 * - BinAssign   — 정답표의 모든 항목이 같은 칸에 분류됨
 */
fun isCorrect(quiz: Quiz, answer: QuizAnswer): Boolean = when (quiz.kind) {
    // The size check makes an empty selection wrong even when correctIds is empty.
    QuizKind.MultiChoice -> answer.selectedIds.size == 1 && answer.selectedIds == quiz.correctIds
    QuizKind.TileSelect -> answer.selectedIds == quiz.correctIds
    // An empty answer table is never correct. Extra entries for options outside correctBins are
    // ignored.
    QuizKind.BinAssign ->
        quiz.correctBins.isNotEmpty() &&
            quiz.correctBins.all { (optId, bin) -> answer.binByOptionId[optId] == bin } &&
            answer.binByOptionId.keys.containsAll(quiz.correctBins.keys)
}

/** "정답 보기"용 정답 답안. */
fun correctAnswer(quiz: Quiz): QuizAnswer = when (quiz.kind) {
    // Both id-based kinds reveal the full correctIds set.
    QuizKind.MultiChoice, QuizKind.TileSelect -> QuizAnswer(selectedIds = quiz.correctIds)
    QuizKind.BinAssign -> QuizAnswer(binByOptionId = quiz.correctBins)
}

/**
 * 오답 검토. 퀴즈 전용 검토가 있으면 그것을, 없으면 종류별 기본 검토를 돌려준다.
 */
fun Quiz.answerReview(answer: QuizAnswer): QuizAnswerReview? =
    QuizAnswerReviews.review(this, answer)
        ?: when (kind) {
            // The default review compares the selection against every option id.
            QuizKind.MultiChoice, QuizKind.TileSelect ->
                QuizAnswerReviews.forIdSelection(options.map { it.id }, answer.selectedIds, correctIds)
            // BinAssign에는 기본 검토가 없다.
            QuizKind.BinAssign -> null
        }

/**
 * 통과했거나 오답이 표시된 뒤에만 검토를 돌려주고, 그 외에는 null.
 */
fun Quiz.reviewFor(attempt: QuizInteractionState): QuizAnswerReview? =
    if (!attempt.passed && !attempt.failVisible) null else answerReview(attempt.answer)
