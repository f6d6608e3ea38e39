package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.ui.Rect

/**
 * The overlay's rects. [footer] and [retry] may be null.
 */
data class RatingHistoryGeometry(
    val panel: Rect,
    val title: Rect,
    val controls: RatingHistoryControlsGeometry,
    val plot: Rect,
    val footer: Rect?,
    val retry: Rect?,
    val close: Rect
)
