/*
 * Cancels one fetch; None is a handle whose cancel does nothing.
 */
package valtaren.zungjunggame.net

fun interface RatingHistoryHandle {
    fun cancel()

    companion object {
        val None = RatingHistoryHandle {}
    }
}
