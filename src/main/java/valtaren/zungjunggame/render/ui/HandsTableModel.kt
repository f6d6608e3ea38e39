package valtaren.zungjunggame.render.ui

/**
 * The per-hand tables a board can show, and the index of the one it
 * displays.
 */
data class HandsTableModel(
    val docs: List<HandsTableDoc>,
    /** Index into [docs]; the table the board displays. */
    val selected: Int = 0,
) {
    // Computed property, not a constructor field, so it stays out of the
    // data-class members.
    val shown: HandsTableDoc? get() = docs.getOrNull(selected)

    /**
     * shown is null when docs is empty or selected is out of range, so EMPTY always shows no
     * table.
     */
    companion object {
        /** A model with no tables. */
        val EMPTY = HandsTableModel(docs = emptyList())
    }
}
