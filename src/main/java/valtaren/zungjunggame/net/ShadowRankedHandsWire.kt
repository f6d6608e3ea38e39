package valtaren.zungjunggame.net

/**
 * Implementations report completion once through onDone.
 */
interface ShadowRankedHandsWire {
    /** The retained hands of a shadow-ranked run. */
    fun loadHands(
        token: String,
        publicId: String,
        onDone: (Result<ChallengeHands>) -> Unit,
    )
}
