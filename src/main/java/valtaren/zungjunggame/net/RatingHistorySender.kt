package valtaren.zungjunggame.net

/**
 * The seam between the rating history state and the transport that
 * fetches published coverage.
 */
interface RatingHistorySender {
    /**
     * Run [query] for the principal bound to [token] and report the
     * resulting page to [onDone].
     */
    fun fetch(
        query: RatingHistoryQuery,
        token: String?,
        onDone: (Result<RatingHistoryPage>) -> Unit,
    ): RatingHistoryHandle
}
