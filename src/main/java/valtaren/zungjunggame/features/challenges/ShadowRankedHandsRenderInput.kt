package valtaren.zungjunggame.features.challenges

import valtaren.zungjunggame.net.ChallengeHands

/** Render input for the challenge hands view. */
data class ShadowRankedHandsRenderInput(
    val document: ChallengeHands? = null,
    val selectedIndex: Int = 0,
    val dropdownOpen: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val errorCode: String? = null,
)
