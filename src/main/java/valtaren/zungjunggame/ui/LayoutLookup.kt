package valtaren.zungjunggame.ui

/**
 * Looks up built layouts by route key.
 */
internal interface LayoutLookup {
    /** The layout for [route]. */
    fun of(route: String): Layout
}
