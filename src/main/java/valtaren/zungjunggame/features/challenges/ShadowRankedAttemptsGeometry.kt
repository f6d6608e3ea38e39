/*
 * Carries the overlay's panel rectangle, which is null until a render sizes it.
 */
package valtaren.zungjunggame.features.challenges

import valtaren.zungjunggame.ui.Rect

data class ShadowRankedAttemptsGeometry(
    val panel: Rect?,
)
