package valtaren.zungjunggame.net

/**
 * The persistent-match-history cache.
 *
 * Headless so its merge and pagination logic is unit-testable with no GL.
 * The wire isn't: every fetch routes through [MatchHistorySender], which
 * defaults to [MatchHistoryApi] and tests replace outright.
 *
 * Holds two views that must not fight:
 *  - [recent]: the newest matches, refreshed by [refreshRecent] and patched
 *    by [applySettled];
 *  - [all]: the full history, loaded by [loadFirstPage] and paged on demand.
 *
 * Each view has its own in-flight generation so a stale response can never
 * land: a fetch captures the generation it started under and drops its result
 * if anything, such as [clear] or a newer fetch of the same view, bumped it.
 */
class MatchHistoryClient(private val api: MatchHistorySender = MatchHistoryApi) {

    /** Latest recent matches first, as the server returns them. */
    var recent: List<MatchSummary> = emptyList()
        private set

    /** Total rows on the server for the recent page this client last fetched. */
    var recentTotal = 0
        private set

    /** Full history merged in page order, newest first. */
    var all: List<MatchSummary> = emptyList()
        private set

    /** Total rows on the server across the whole history. */
    var allTotal = 0
        private set

    var recentLoading = false
        private set
    var allLoading = false
        private set
    var recentError: String? = null
        private set
    var allError: String? = null
        private set

    /** Fired with the bearer token whenever a fetch fails as unauthorized. */
    var onUnauthorized: ((String) -> Unit)? = null

    private var recentGen = 0
    private var allGen = 0

    /**
     * The last settled match handed to [applySettled].
     *
     * [mergeSettled] re-applies it after every [refreshRecent], so a refresh
     * that lands later cannot drop it from [recent].
     */
    private var settled: MatchSummary? = null

    /**
     * Clear everything. Generations are bumped so responses already in flight
     * are discarded rather than resurrected.
     */
    fun clear() {
        recentGen++
        allGen++
        settled = null
        recent = emptyList()
        recentTotal = 0
        recentError = null
        recentLoading = false
        all = emptyList()
        allTotal = 0
        allError = null
        allLoading = false
    }

    /**
     * Patch a finished match into the recent view.
     *
     * Not patched into [all]; use [reloadAllIfLoaded] to bring that view up
     * to date.
     *
     * @return true unless this same match was already applied and is present
     * in [recent].
     */
    fun applySettled(match: MatchSummary): Boolean {
        // Both checks are needed: the same id re-applied after a refresh that dropped it from
        // recent still counts as new, because mergeSettled puts it back.
        val already = settled?.id == match.id && recent.any { it.id == match.id }
        settled = match
        mergeSettled()
        return !already
    }

    /** Reload [all] from its first page, unless it has never been requested. */
    fun reloadAllIfLoaded(token: String) {
        // allGen starts at 0 and only fetches and clear raise it, so zero means the full history
        // was never requested since construction; after clear it is nonzero and this reloads.
        if (allGen == 0) return
        loadFirstPage(token)
    }

    private fun mergeSettled() {
        val match = settled ?: return
        // Skipped when the row is already present, so recentTotal is counted once per settled
        // match even across repeated refreshes.
        if (recent.none { it.id == match.id }) {
            // Keep the view at the newest three by dropping the tail.
            recent = listOf(match) + recent.take(RECENT_LIMIT - 1)
            // Counts the prepended row so the total stays consistent with the patched list until
            // the next refresh replaces both.
            recentTotal++
        }
    }

    /** Fetch the newest three matches for the Recent view. */
    fun refreshRecent(token: String) {
        // Pre-increment so this fetch owns the new generation; any older recent fetch still in
        // flight now fails the check and is dropped.
        val gen = ++recentGen
        recentLoading = true
        recentError = null
        // Offset is always 0: recent is the head of the history, never paged.
        api.list(token, RECENT_LIMIT, 0) { result ->
            if (gen != recentGen) return@list
            recentLoading = false
            result.onSuccess { page ->
                recent = page.matches
                recentTotal = page.total
                recentError = null
                // Re-apply the settled match in case the fetched page lacks it.
                mergeSettled()
            }.onFailure { error ->
                recentError = error.message
                // Only a MatchHistoryException flagged unauthorized fires the callback; other
                // failures just set recentError.
                if ((error as? MatchHistoryException)?.unauthorized == true) onUnauthorized?.invoke(token)
            }
        }
    }

    /** Fetch the first page of the full history. */
    fun loadFirstPage(token: String) {
        // A first-page load supersedes any in-flight loadMore, whose append would otherwise land
        // on the fresh page.
        val gen = ++allGen
        allLoading = true
        allError = null
        api.list(token, PAGE_SIZE, 0) { result ->
            if (gen != allGen) return@list
            allLoading = false
            result.onSuccess { page ->
                all = page.matches
                allTotal = page.total
                allError = null
            }.onFailure { error ->
                allError = error.message
                if ((error as? MatchHistoryException)?.unauthorized == true) onUnauthorized?.invoke(token)
            }
        }
    }

    /** True when the server holds rows this client has not yet fetched. */
    val hasMore: Boolean get() = all.size < allTotal

    /**
     * Append the next page. No-op while a page load is in flight or once
     * the loaded prefix already covers the server total.
     */
    fun loadMore(token: String) {
        if (allLoading || !hasMore) return
        // Captures without bumping: a page append must not cancel itself, but clear or a fresh
        // loadFirstPage will still discard it.
        val gen = allGen
        // Offset is the loaded count, so 20 rows loaded asks the server for rows 20 to 39.
        val offset = all.size
        allLoading = true
        allError = null
        api.list(token, PAGE_SIZE, offset) { result ->
            if (gen != allGen) return@list
            allLoading = false
            result.onSuccess { page ->
                all = all + page.matches
                // Total is refreshed from each page so hasMore follows the server as it grows.
                allTotal = page.total
                allError = null
            }.onFailure { error ->
                allError = error.message
                if ((error as? MatchHistoryException)?.unauthorized == true) onUnauthorized?.invoke(token)
            }
        }
    }

    companion object {
        /** Newest three matches in the recent view. */
        const val RECENT_LIMIT = 3
        /** Rows per history page. */
        const val PAGE_SIZE = 20
        /** Sentinel row id for the load-more affordance. */
        const val LOAD_MORE_ID = "load_more"
    }
}
