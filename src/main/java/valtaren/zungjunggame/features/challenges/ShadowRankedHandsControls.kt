package valtaren.zungjunggame.features.challenges

/**
 * Hit-test ids of the ranked-hands shadow modal; attempt ids carry the attempt index.
 */
object ShadowRankedHandsControls {
    const val NEXT = "shadowRankedHands.next"
    const val PREV = "shadowRankedHands.prev"
    const val WHO = "shadowRankedHands.who"
    private const val ATTEMPT_PREFIX = "shadowRankedHands.attempt:"

    fun attempt(index: Int): String = "$ATTEMPT_PREFIX$index"

    /**
     * Inverse of attempt: "…attempt:3" gives 3; a null id, another prefix or a non-integer suffix
     * gives null.
     */
    fun attemptIndex(selectedId: String?): Int? =
        selectedId?.takeIf { it.startsWith(ATTEMPT_PREFIX) }?.removePrefix(ATTEMPT_PREFIX)?.toIntOrNull()
}
