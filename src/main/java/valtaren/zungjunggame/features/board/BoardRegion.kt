package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.Rect

/** One interactive table region: hit geometry + the action it produces. */
public data class BoardRegion(
    val rect: Rect,
    val action: ComponentAction,
    /** Region rank: hint 1, claim 2, hand 3. */
    val rank: Int,
)
