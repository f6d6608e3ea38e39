package valtaren.zungjunggame.engine

/**
 * Data class representing one scoring component of a hand.
 *
 * @property id The ID of the component.
 * @property points The points awarded by the component.
 * @property formatArgs Optional formatting arguments.
 */
data class HandScoreComponent(
    val id: String,
    val points: Int,
    val formatArgs: List<Any> = emptyList(),
)
