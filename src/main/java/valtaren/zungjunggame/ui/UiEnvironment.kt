package valtaren.zungjunggame.ui

/** Environment values: density scaling and the safe area. */
interface UiEnvironment {
    /**
     * Given in the same bottom-left coordinates as Rect.
     */
    val safeArea: Rect?
    fun dp(value: Float): Float
}
