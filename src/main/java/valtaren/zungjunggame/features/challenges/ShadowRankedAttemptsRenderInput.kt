/*
 * One frame's list data and load flags for the overlay. The defaults describe an empty, idle list,
 * with nowMs read when each instance is created.
 */
package valtaren.zungjunggame.features.challenges

import valtaren.zungjunggame.net.ChallengeEntry

data class ShadowRankedAttemptsRenderInput(
    val attempts: List<ChallengeEntry> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val hasMore: Boolean = false,
    val nowMs: Long = System.currentTimeMillis(),
)
