/*
 * Describes one quiz answer choice and checks it when it is built.
 */
package valtaren.zungjunggame.tutorial

data class QuizOption(
    val id: String,
    val labelKey: String? = null,
    val tileType: Int? = null,
) {
    init {
        require(id.isNotBlank()) { "quiz option id blank" }
        // A choice must carry a label key, a tile type, or both.
        require(labelKey != null || tileType != null) {
            "quiz option $id needs labelKey and/or tileType"
        }
    }
}
