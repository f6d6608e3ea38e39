package valtaren.zungjunggame.net

/** Swap-in seam for the start request. */
fun interface ShadowRankedStartWire {
    /**
     * A single method, so tests can supply a lambda.
     */
    fun start(
        token: String,
        rounds: ChallengeRounds,
        allowChicken: Boolean,
        onDone: (Result<ChallengeStart>) -> Unit,
    )
}
