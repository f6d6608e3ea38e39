package valtaren.zungjunggame.platform

/**
 * No automatic Google account is available on this platform. Fails fast.
 */
class NoOpGoogleAuthProvider : GoogleAuthProvider {
    override val isAvailable: Boolean = false
    override val clientId: String = ""

    override fun requestIdToken(expectedNonce: String?, onDone: (Result<String>) -> Unit) {
        // Posting keeps the failure asynchronous, so callers always get onDone after
        // requestIdToken returns, the same as a real provider.
        postToAppThread {
            onDone(Result.failure(IllegalStateException("Google Sign-In is not available on this platform")))
        }
    }

    override fun cancel() = Unit

    override fun clearCredentialState() = Unit
}
