/*
 * The measured panel, which may be null, and its list of buttons.
 */
package valtaren.zungjunggame.features.online

import valtaren.zungjunggame.ui.Rect

data class OnlineConnectGeometry(
    val panel: Rect?,
    val buttons: List<OnlineConnectButtonGeometry>,
)
