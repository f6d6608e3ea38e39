package valtaren.zungjunggame.platform

/** Test double for [OverlayTextPrompt]. */
class MemoryOverlayTextPrompt(
    override val replacesKeyboard: Boolean = false
) : OverlayTextPrompt {

    var requestCount = 0
        private set

    var lastRequest: LineRequest? = null
        private set

    private var pending: ((String?) -> Unit)? = null

    override fun request(request: LineRequest, onDone: (String?) -> Unit) {
        requestCount += 1
        lastRequest = request
        // A new request overwrites the pending callback, so the earlier one is never completed.
        pending = onDone
    }

    override fun dismiss() {
        pending = null
    }

    /** Act as the platform returning the user's answer. No-op with nothing pending. */
    fun complete(value: String?) {
        val done = pending ?: return
        // Cleared before the callback runs, so a request made from inside onDone becomes the new
        // pending one.
        pending = null
        done(value)
    }

}
