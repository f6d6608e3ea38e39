package valtaren.zungjunggame.features.history

import valtaren.zungjunggame.net.MatchSummary

/** History state matching the data arguments of [MatchHistoryOverlay.render]. */
data class MatchHistoryRenderInput(
    val matches: List<MatchSummary> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = false,
    val nowMs: Long = System.currentTimeMillis(),
)
