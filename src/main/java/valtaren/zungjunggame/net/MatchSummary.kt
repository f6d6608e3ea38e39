package valtaren.zungjunggame.net

/** Summary of one finished match as returned by the server. */
data class MatchSummary(
    val id: String,
    val endedAt: String,
    /** Kept as the raw string the server sends. */
    val rounds: String,
    val allowChicken: Boolean,
    val status: MatchStatus,
    val placement: Int,
    val finalScore: Int,
    val oldRating: Double?,
    val newRating: Double?,
    val delta: Double?,
)
