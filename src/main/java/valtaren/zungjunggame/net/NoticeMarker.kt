package valtaren.zungjunggame.net

/**
 * Marks a set of notices seen in one call. Separate from [NoticeLister]
 */
interface NoticeMarker {
    /** Marks [ids] seen for the session identified by [token] */
    fun markSeen(token: String, ids: List<Long>, onDone: (Result<Unit>) -> Unit)
}
