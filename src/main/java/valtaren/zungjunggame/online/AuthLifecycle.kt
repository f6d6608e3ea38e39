package valtaren.zungjunggame.online

/** The session-level auth phase. */
enum class AuthLifecycle { SignedOut, SigningIn, SignedIn, Refreshing }
