package valtaren.zungjunggame.net

/**
 * Ticket-gated completion. [begin] mints a ticket and returns a
 * callback that delivers only while that ticket is still current;
 * [supersede] retires every outstanding ticket without delivering.
 * Opening a second request therefore invalidates the first, so a slow
 * stale completion is dropped instead of delivered.
 */
class RequestGate {
    private var current = 0

    fun <T> begin(onDone: (Result<T>) -> Unit): (Result<T>) -> Unit {
        current++
        val mine = current
        // Each callback captures its own ticket. After a later begin or supersede, it silently
        // drops its result.
        return { result ->
            if (mine == current) onDone(result)
        }
    }

    /**
     * Bumping the counter makes every earlier callback stale, so none of them will deliver.
     */
    fun supersede() {
        current++
    }
}
