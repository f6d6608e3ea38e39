/*
 * Holds the board's hit regions plus named anchor rects; there are no anchors by default.
 */
package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.ui.Rect

data class BoardMeasurement(
    val regions: List<BoardRegion>,
    val anchors: Map<String, Rect> = emptyMap(),
)
