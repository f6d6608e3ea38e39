package valtaren.zungjunggame.net

/** One page of match history. */
data class MatchList(
    val matches: List<MatchSummary>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)
