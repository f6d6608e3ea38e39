package valtaren.zungjunggame.features.leaderboard

import valtaren.zungjunggame.ui.Rect

/**
 * Component-owned measured geometry: the panel is painted
 * from and laid out with the same rect.
 */
data class LeaderboardGeometry(
    val panel: Rect?,
)
