package valtaren.zungjunggame.features.online.hub

import valtaren.zungjunggame.online.ShadowRankedStartState

/**
 * Everything the tab renders from. [signedIn] shows the attempts link.
 */
data class ShadowRankedView(
    val signedIn: Boolean = false,
    val start: ShadowRankedStartState = ShadowRankedStartState.Idle,
)
