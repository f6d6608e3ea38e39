package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.UiEnvironment

/**
 * Libgdx-backed [UiEnvironment]: [dp] scales logical px to real px by
 * [densityScale]. The default `1.0f` leaves sizes unscaled.
 *
 * [safeArea] is sourced from [safeAreaProvider]. The default returns `null`,
 * meaning no safe area is reported.
 */
class GdxUiEnvironment(
    private val densityScale: Float = 1f,
    private val safeAreaProvider: () -> Rect? = { null },
) : UiEnvironment {
    // Linear scale, so with densityScale 2.5f a 16f logical size becomes 40f real px.
    override fun dp(value: Float): Float = value * densityScale
    // The provider is called on every read, so a changed safe area shows up without rebuilding
    // this environment.
    override val safeArea: Rect? get() = safeAreaProvider()
}
