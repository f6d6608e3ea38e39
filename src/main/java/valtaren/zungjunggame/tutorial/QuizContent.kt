package valtaren.zungjunggame.tutorial

/**
 * Authored options and answer key of a quiz.
 */
data class QuizContent(
    val options: List<QuizOption>,
    /** Ids of the correct options. */
    val correctIds: Set<String> = emptySet(),
    /** BinAssign: columnId -> binId. */
    val correctBins: Map<String, String> = emptyMap(),
) {
    /**
     * Only options must be non-empty; both answer keys may stay empty.
     */
    init {
        require(options.isNotEmpty()) { "quiz content has no options" }
    }
}
