package valtaren.zungjunggame.net

/**
 * State holder for the notice inbox: the fetched [notices], the load
 * state, and [popupNotice] - the first notice that is unseen, not
 * emailed and not yet acknowledged locally.
 */
class NoticeListClient(
    private val api: NoticeLister = NoticeApi,
    private val marker: NoticeMarker = NoticeApi,
) {
    var notices: List<NoticeEntry> = emptyList()
        private set
    var loading = false
        private set
    var error: String? = null
        private set

    /** First notice currently warranting a popup, or null */
    var popupNotice: NoticeEntry? = null
        private set

    /** Called with the token when a request was rejected as unauthorized */
    var onUnauthorized: ((token: String) -> Unit)? = null

    var onNoticesChanged: (() -> Unit)? = null

    private val gate = RequestGate()

    /**
     * Ids dismissed as a popup or marked seen in this session; skipped
     * when choosing [popupNotice]. Cleared by [clear].
     */
    private val acknowledged = mutableSetOf<Long>()

    /** Clears every displayed value back to a pre-fetch state (logout) */
    fun clear() {
        // Superseding the gate keeps a fetch still in flight from writing its result back after
        // logout.
        gate.supersede()
        notices = emptyList()
        loading = false
        error = null
        popupNotice = null
        acknowledged.clear()
    }

    /** Fetches the inbox */
    fun refresh(token: String) {
        loading = true
        error = null
        // The callback runs only if this request is still current, so an older refresh cannot
        // overwrite a newer one.
        val capturedToken = gate.begin { result: Result<NoticeList> ->
            loading = false
            if (result.isSuccess) {
                val list = result.getOrThrow()
                notices = list.notices
                error = null
                recomputePopup()
                onNoticesChanged?.invoke()
            } else {
                val err = result.exceptionOrNull()!!
                error = err.message
                if (err is NoticeException && err.unauthorized) onUnauthorized?.invoke(token)
            }
        }
        api.list(token, capturedToken)
    }

    /** Marks [ids] seen on the server and reflects that locally right away */
    fun markSeen(token: String, ids: List<Long>) {
        // Empty input makes no server call, so markAllSeen with nothing unseen does no work.
        if (ids.isEmpty()) return
        // Ids are acknowledged before the server answers, so a later refresh that still reports
        // them unseen does not pop them up again.
        acknowledged.addAll(ids)
        val idSet = ids.toSet()
        notices = notices.map { if (it.id in idSet) it.copy(seen = true) else it }
        marker.markSeen(token, ids) {
            // Fire-and-forget: the result is ignored.
        }
    }

    /** Marks every currently-unseen notice in the local list seen */
    fun markAllSeen(token: String) {
        val unseenIds = notices.filter { !it.seen }.map { it.id }
        markSeen(token, unseenIds)
    }

    /**
     * Dismisses [popupNotice] without opening the full inbox and moves
     * on to the next popup-worthy notice, if any
     */
    fun acknowledgePopup() {
        val current = popupNotice ?: return
        acknowledged.add(current.id)
        popupNotice = null
        recomputePopup()
    }

    private fun recomputePopup() {
        // A popup already showing is kept until acknowledgePopup clears it, even if a refresh
        // changes the list.
        if (popupNotice != null) return
        popupNotice = notices.firstOrNull { !it.seen && !it.emailed && it.id !in acknowledged }
    }
}
