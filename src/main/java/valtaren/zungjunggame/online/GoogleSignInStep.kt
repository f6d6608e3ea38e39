package valtaren.zungjunggame.online

/**
 * The UI-visible phase of one Google sign-in exchange.
 */
enum class GoogleSignInStep { Idle, Challenging, AwaitingGoogle, Exchanging }
