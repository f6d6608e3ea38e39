package valtaren.zungjunggame.render.ui

/**
 * One hand in the shared per-hand table: its number, the text cells to
 * paint, the per-column deltas of this hand and the running totals after it.
 */
data class HandsTableRow(
    val number: Int,
    val winner: String,
    val from: String,
    val score: String,
    val patterns: String,
    /** Per-column score change of this hand. */
    val deltas: IntArray,
    /** Per-column cumulative running total after this hand. */
    val totals: IntArray,
)
