package valtaren.zungjunggame.ui

/**
 * A request from a leaf to its owner, identified by [id] with an optional [payload].
 */
data class ComponentAction(
    val id: String,
    val payload: Map<String, Any?> = emptyMap(),
)
