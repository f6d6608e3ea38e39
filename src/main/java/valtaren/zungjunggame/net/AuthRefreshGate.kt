package valtaren.zungjunggame.net

/**
 * Runs one refresh at a time: a [request] while one is in flight joins it instead of presenting
 * the refresh token again, and every joined caller gets the same result. (Unlike [RequestGate],
 * where the latest request wins.)
 */
class AuthRefreshGate(
    private val refreshRequester: (String, (Result<AuthLogin>) -> Unit) -> Unit,
) {
    private val waiters = mutableListOf<(Result<AuthLogin>) -> Unit>()

    var inFlight: Boolean = false
        private set

    fun request(refreshToken: String, onDone: (Result<AuthLogin>) -> Unit) {
        // The waiter is added before the in-flight check, so the starter and every joiner are all
        // delivered to.
        waiters.add(onDone)
        // A joining caller's refreshToken is never sent; only the first caller's token goes out.
        if (inFlight) return
        inFlight = true
        refreshRequester(refreshToken) { result ->
            // The gate is free again before delivery, so a waiter may start the next refresh.
            val joined = waiters.toList()
            waiters.clear()
            inFlight = false
            joined.forEach { it(result) }
        }
    }
}
