package valtaren.zungjunggame.tutorial

/**
 * The answer to one quiz question. [selectedIds] is the set of picked option ids; [binByOptionId] maps an
 * option id to the id of the bin it was sorted into. Unused fields stay empty.
 */
data class QuizAnswer(
    val selectedIds: Set<String> = emptySet(),
    val binByOptionId: Map<String, String> = emptyMap(),
)
