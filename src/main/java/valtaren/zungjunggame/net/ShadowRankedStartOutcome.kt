/*
 * A start request ends as either the started challenge or a failure reason.
 */
package valtaren.zungjunggame.net

sealed interface ShadowRankedStartOutcome {
    data class Started(val start: ChallengeStart) : ShadowRankedStartOutcome
    data class Failed(val failure: ShadowRankedStartFailure) : ShadowRankedStartOutcome
}
