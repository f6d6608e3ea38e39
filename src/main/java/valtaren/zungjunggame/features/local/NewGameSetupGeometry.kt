/*
 * Measured rectangles of the setup card's parts; layout uses only panel, skipping gestures when
 * null.
 */
package valtaren.zungjunggame.features.local

import valtaren.zungjunggame.ui.Rect

data class NewGameSetupGeometry(
    val panel: Rect?,
    val rounds: List<NewGameSetupRoundGeometry>,
    val chickenToggle: Rect?,
    val chickenInfo: Rect?,
    val start: Rect?,
    val cancel: Rect?,
)
