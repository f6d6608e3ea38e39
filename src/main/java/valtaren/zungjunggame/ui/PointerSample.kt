package valtaren.zungjunggame.ui

/** The position of one pointer, identified by its pointer id. */
data class PointerSample(
    val id: Int,
    val x: Float,
    val y: Float,
)
