package valtaren.zungjunggame.net

/**
 * A signed-in pair from login, Google exchange or refresh: the access token, the refresh token
 * and the account it belongs to.
 */
data class AuthLogin(
    val token: String,
    val refreshToken: String,
    val user: AuthUser,
)
