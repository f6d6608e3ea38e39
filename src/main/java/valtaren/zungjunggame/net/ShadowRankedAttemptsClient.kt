/*
 * Keeps a paged list of challenge entries fetched through the injected wire: load asks for the
 * first page of PAGE_SIZE entries and replaces the list, while loadMore passes the stored cursor
 * and appends to it. Each call sets its own busy flag and error field, and the callback clears the
 * flag. Both route their callbacks through the request gate, and clear calls the gate's supersede
 * before resetting every field.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.Disposable

/**
 * Holds the caller's shadow ranked attempts, loaded page by page with a cursor.
 */
class ShadowRankedAttemptsClient(
    private val api: ShadowRankedAttemptsWire = ShadowRankedWire,
) : Disposable {
    var entries: List<ChallengeEntry> = emptyList()
        private set
    var nextCursor: String? = null
        private set
    var hasMore: Boolean = false
        private set
    var loading: Boolean = false
        private set
    var loadingMore: Boolean = false
        private set
    var error: String? = null
        private set
    var loadMoreError: String? = null
        private set
    var onUnauthorized: ((String) -> Unit)? = null

    private val gate = RequestGate()

    fun clear() {
        gate.supersede()
        entries = emptyList()
        nextCursor = null
        hasMore = false
        loading = false
        loadingMore = false
        error = null
        loadMoreError = null
    }

    fun load(token: String?) {
        // A null or blank token sends no request and only resets the state.
        if (token.isNullOrBlank()) { clear(); return }
        // Starting a first-page load also clears loadingMore and any earlier load-more error.
        loading = true; loadingMore = false; error = null; loadMoreError = null
        api.list(token, PAGE_SIZE, null, gate.begin { result ->
            loading = false
            result.onSuccess {
                // The first page replaces the entries that were already held.
                entries = it.challenges
                nextCursor = it.nextCursor
                hasMore = it.hasMore
                error = null
            }.onFailure {
                error = it.message
                // Only an Unauthorized wire error reaches onUnauthorized, which gets the token
                // that was sent; any other failure only sets error.
                if ((it as? ShadowRankedWireException)?.error == ShadowRankedWireError.Unauthorized) {
                    onUnauthorized?.invoke(token)
                }
            }
        })
    }

    fun loadMore(token: String?) {
        // The cursor is copied to a local so that the null check also covers the value passed to
        // list.
        val cursor = nextCursor
        // Before any successful load, nextCursor is null and hasMore is false, so nothing is sent;
        // nothing is sent while either request is in flight.
        if (token.isNullOrBlank() || loading || loadingMore || !hasMore || cursor == null) return
        loadingMore = true; loadMoreError = null
        api.list(token, PAGE_SIZE, cursor, gate.begin { result ->
            loadingMore = false
            result.onSuccess {
                // Pages are appended in arrival order, so 20 held entries plus a second page of 20
                // give 40.
                entries = entries + it.challenges
                nextCursor = it.nextCursor
                hasMore = it.hasMore
                loadMoreError = null
            }.onFailure {
                loadMoreError = it.message
                if ((it as? ShadowRankedWireException)?.error == ShadowRankedWireError.Unauthorized) {
                    onUnauthorized?.invoke(token)
                }
            }
        })
    }

    companion object {
        const val PAGE_SIZE = 20
        const val LOAD_MORE_ID = "shadow_ranked_load_more"
    }

    override fun dispose() = clear()
}
