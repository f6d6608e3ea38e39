/*
 * Typed exceptions for failed rating history fetches, each with a message and an optional cause.
 * Each of the seven subclasses is either retryable or not through retryable.
 */
package valtaren.zungjunggame.net

sealed class RatingHistoryFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /**
     * The when covers every sealed subclass without an else, so adding a subclass will not compile
     * until it is marked retryable or not.
     */
    val retryable: Boolean get() = when (this) {
        is Network, is Timeout, is Server, is Unauthorized -> true
        is NotFound, is Rejected, is Unreadable -> false
    }

    class Network(message: String, cause: Throwable? = null) : RatingHistoryFailure(message, cause)
    class Timeout(message: String, cause: Throwable? = null) : RatingHistoryFailure(message, cause)
    class Unauthorized(message: String, cause: Throwable? = null) : RatingHistoryFailure(message, cause)
    class NotFound(message: String, cause: Throwable? = null) : RatingHistoryFailure(message, cause)
    class Rejected(message: String, cause: Throwable? = null) : RatingHistoryFailure(message, cause)
    class Server(message: String, cause: Throwable? = null) : RatingHistoryFailure(message, cause)
    class Unreadable(message: String, cause: Throwable? = null) : RatingHistoryFailure(message, cause)
}
