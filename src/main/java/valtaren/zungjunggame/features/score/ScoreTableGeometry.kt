package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.ui.Rect

/**
 * Measured panel rect of the score-table overlay.
 */
data class ScoreTableGeometry(
    val panel: Rect?,
)
