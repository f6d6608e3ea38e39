package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.ui.Rect

/**
 * Rects of the Starting Level card: [panel] is the card frame;
 * [novice], [amateur] and [strong] are the option buttons.
 */
data class StartingLevelGeometry(
    val panel: Rect?,
    val novice: Rect?,
    val amateur: Rect?,
    val strong: Rect?,
)
