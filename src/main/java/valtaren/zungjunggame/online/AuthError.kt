package valtaren.zungjunggame.online

/** An authentication failure and whether retrying may help. */
data class AuthError(
    val message: String,
    val retryable: Boolean,
)
