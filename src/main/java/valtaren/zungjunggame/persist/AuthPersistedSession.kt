/*
 * Pairs a refresh token with the signed-in AuthUser it belongs to.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.net.AuthUser

data class AuthPersistedSession(
    val refreshToken: String,
    val user: AuthUser,
)
