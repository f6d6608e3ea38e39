package valtaren.zungjunggame.ui.stack

/**
 * The persisted slice of the stack: persistable entries in order, bottom → top,
 * transient entries skipped.
 */
data class StackState(val entries: List<RouteEntryState>) {
    companion object {
        /**
         * Empty state makes restore return false, so the caller falls through to its default
         * entry.
         */
        val EMPTY = StackState(emptyList())
    }
}
