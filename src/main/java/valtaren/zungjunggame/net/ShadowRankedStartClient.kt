/*
 * Starts a shadow-ranked run and reports the result through onDone, as Started with the challenge
 * or Failed with a reason. A null or blank token fails at once with NoSession and no request is
 * sent. Otherwise the wire's Result is folded, and failures are mapped by failureFor.
 */
package valtaren.zungjunggame.net

/** One-shot client for starting a shadow-ranked run through a swappable
 *  [ShadowRankedStartWire], mapping wire errors to [ShadowRankedStartFailure]. */
class ShadowRankedStartClient(
    private val sender: ShadowRankedStartWire = ShadowRankedWire,
    private val onUnauthorized: (String) -> Unit = {},
) {

    fun start(
        token: String?,
        rounds: ChallengeRounds,
        allowChicken: Boolean,
        onDone: (ShadowRankedStartOutcome) -> Unit,
    ) {
        if (token.isNullOrBlank()) {
            onDone(ShadowRankedStartOutcome.Failed(ShadowRankedStartFailure.NoSession))
            return
        }
        sender.start(token, rounds, allowChicken) { result ->
            onDone(
                result.fold(
                    onSuccess = { ShadowRankedStartOutcome.Started(it) },
                    onFailure = { ShadowRankedStartOutcome.Failed(failureFor(it, token)) },
                )
            )
        }
    }

    // Only ShadowRankedWireException carries a wire error. Any other throwable takes the null
    // branch and, like Refused, becomes Unavailable.
    private fun failureFor(error: Throwable, token: String): ShadowRankedStartFailure =
        when ((error as? ShadowRankedWireException)?.error) {
            ShadowRankedWireError.Unauthorized -> {
                // The unauthorized hook runs with the rejected token before the failure is
                // returned.
                onUnauthorized(token)
                ShadowRankedStartFailure.Unauthorized
            }
            ShadowRankedWireError.Refused -> ShadowRankedStartFailure.Unavailable
            ShadowRankedWireError.Timeout -> ShadowRankedStartFailure.Timeout
            ShadowRankedWireError.Network -> ShadowRankedStartFailure.Network
            null -> ShadowRankedStartFailure.Unavailable
        }
}
