/*
 * Panel and block rectangles, either possibly null, plus pattern info rectangles.
 */
package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.ui.Rect

data class ScoreBreakdownGeometry(
    val panel: Rect?,
    val block: Rect?,
    val patternInfos: List<ScoreBreakdownInfoGeometry>,
)
