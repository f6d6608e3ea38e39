package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.OnlineTab

/** Layout rectangles of the online hub panel, together with the tab that is active. */
data class OnlineHubGeometry(
    val panel: Rect,
    val header: Rect,
    val identityRow: Rect,
    val rankedRow: Rect,
    val tabStrip: Rect,
    val liveTab: Rect,
    val shadowTab: Rect,
    val leaderboard: Rect,
    val rating: Rect? = null,
    val close: Rect,
    val body: Rect,
    val activeTab: OnlineTab,
    val rejoin: Rect? = null,
    val accountControl: Rect? = null,
    val liveSearchIndicator: Rect? = null,
)
