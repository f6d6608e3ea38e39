/*
 * Describes one bin; construction throws IllegalArgumentException when the id or label key is
 * blank.
 */
package valtaren.zungjunggame.tutorial

/** One destination row for [QuizKind.BinAssign]. */
data class QuizBin(
    val id: String,
    val labelKey: String,
) {
    init {
        require(id.isNotBlank()) { "quiz bin id blank" }
        // The id passes its check first, so this message can name it.
        require(labelKey.isNotBlank()) { "quiz bin $id label blank" }
    }
}
