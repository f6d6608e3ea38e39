/*
 * Holds the control row's three button rects; rects lists them in the order zoom out, zoom in, all
 * time, for hit tests.
 */
package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.ui.Rect

/**
 * The control row's button rects.
 */
data class RatingHistoryControlsGeometry(
    val zoomOut: Rect,
    val zoomIn: Rect,
    val allTime: Rect
) {
    val rects: List<Rect> get() = listOf(zoomOut, zoomIn, allTime)
}
