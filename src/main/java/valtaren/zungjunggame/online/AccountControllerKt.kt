package valtaren.zungjunggame.online

import valtaren.zungjunggame.net.AuthUser

/** The name the signed-in chrome shows for the account. */
internal fun AuthUser.identityLabel(): String = displayName
