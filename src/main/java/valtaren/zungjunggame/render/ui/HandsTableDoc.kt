package valtaren.zungjunggame.render.ui

/**
 * Uses IntArray for totals, so the generated equals compares that field by reference, not
 * contents.
 */
data class HandsTableDoc(
    val players: List<HandsTablePlayer>,
    val rows: List<HandsTableRow>,
    val totals: IntArray,
    /** When non-null, the entry to emphasize. */
    val highlight: Int? = null,
)
