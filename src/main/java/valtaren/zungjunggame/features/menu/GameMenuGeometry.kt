package valtaren.zungjunggame.features.menu

import valtaren.zungjunggame.ui.Rect

/** World rectangles of the Game Menu panel and its dropdown item. */
data class GameMenuGeometry(
    val panel: Rect?,
    val dropdownItem: Rect?,
)
