package valtaren.zungjunggame.render.table

/**
 * Whether board pointer interaction is live.
 */
enum class TableInteract {
    Play,
    ReadOnly;

    /**
     * Hover and hit testing are both enabled only in Play; ReadOnly disables all pointer feedback.
     */
    val allowsHover: Boolean get() = this == Play
    val allowsHits: Boolean get() = this == Play

    companion object {
        /** Read-only while the board overlay is shown, unless an action preamble is running. */
        fun forOverlay(boardOverlay: Boolean, actionPreamble: Boolean): TableInteract =
            if (boardOverlay && !actionPreamble) ReadOnly else Play
    }
}
