package valtaren.zungjunggame.net

/** Each overload delegates to the other by default; implementations override at least one. */
interface ShadowRankedAttemptsWire {
    /**
     * If an implementation overrides neither overload, the two call each other without end.
     */
    fun list(token: String, onDone: (Result<ChallengeList>) -> Unit): Unit =
        list(token, ShadowRankedAttemptsClient.PAGE_SIZE, null, onDone)

    /**
     * Overriding only the short form ignores limit and cursor, so paging would keep returning the
     * first page.
     */
    fun list(
        token: String,
        limit: Int = ShadowRankedAttemptsClient.PAGE_SIZE,
        cursor: String? = null,
        onDone: (Result<ChallengeList>) -> Unit,
    ): Unit = list(token, onDone)
}
