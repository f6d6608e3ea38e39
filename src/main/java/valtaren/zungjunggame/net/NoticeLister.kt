package valtaren.zungjunggame.net

/**
 * Fetches the whole notice inbox. Kept as an interface so tests can
 * avoid a live server call
 */
interface NoticeLister {
    /** Fetches the notice list for the session identified by [token] */
    fun list(token: String, onDone: (Result<NoticeList>) -> Unit)
}
