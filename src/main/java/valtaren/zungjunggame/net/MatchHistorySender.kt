package valtaren.zungjunggame.net

/** Network surface for [MatchHistoryClient]; defaults to [MatchHistoryApi], tests inject. */
fun interface MatchHistorySender {
    /**
     * onDone must be called exactly once per call; the client clears its loading flag only in that
     * callback.
     */
    fun list(
        token: String,
        limit: Int,
        offset: Int,
        onDone: (Result<MatchList>) -> Unit,
    )
}
