/*
 * Pairs a pattern info rectangle with its page id.
 */
package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.ui.Rect

data class ScoreBreakdownInfoGeometry(
    val rect: Rect,
    val pageId: String,
)
