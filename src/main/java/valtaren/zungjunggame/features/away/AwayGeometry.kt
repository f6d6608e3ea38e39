package valtaren.zungjunggame.features.away

import valtaren.zungjunggame.ui.Rect

/** Measured panel and resume rects for the away overlay. */
data class AwayGeometry(
    val panel: Rect?,
    val resume: Rect?,
)
