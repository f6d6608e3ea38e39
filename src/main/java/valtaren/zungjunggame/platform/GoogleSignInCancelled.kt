package valtaren.zungjunggame.platform

/** The user cancelled Google Sign-In. */
class GoogleSignInCancelled : RuntimeException("Google Sign-In cancelled")
