package valtaren.zungjunggame.render.ui

/** Optional tint for a list item's semantic state. */
enum class ListItemStatusTint {
    /**
     * Tints carry no color here; drawing code maps each case to its own shade.
     */
    Muted,
    Warm,
    Success,
}
