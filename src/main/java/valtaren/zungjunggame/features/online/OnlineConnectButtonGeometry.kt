/*
 * Holds one button's rectangle and the pointer result a hit on it yields.
 */
package valtaren.zungjunggame.features.online

import valtaren.zungjunggame.ui.Rect

data class OnlineConnectButtonGeometry(
    val rect: Rect,
    val action: OnlineConnectOverlay.PointerResult,
)
