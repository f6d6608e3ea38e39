/*
 * Four states of the shadow-ranked start flow, held and exposed by ShadowRankedStarter.
 */
package valtaren.zungjunggame.online

import valtaren.zungjunggame.net.ChallengeStart
import valtaren.zungjunggame.net.ShadowRankedStartFailure

/** States of the shadow-ranked start flow. */
sealed interface ShadowRankedStartState {
    data object Idle : ShadowRankedStartState
    data object Starting : ShadowRankedStartState
    data class Started(val start: ChallengeStart) : ShadowRankedStartState
    /**
     * Reached when the client reports a failure; retry only acts from this state.
     */
    data class Failed(val failure: ShadowRankedStartFailure) : ShadowRankedStartState
}
