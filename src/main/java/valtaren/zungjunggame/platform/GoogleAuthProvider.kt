package valtaren.zungjunggame.platform

/**
 * Platform Google identity: platforms return a Google ID token for the given nonce.
 */
interface GoogleAuthProvider {
    val clientId: String
    val isAvailable: Boolean
    fun requestIdToken(expectedNonce: String?, onDone: (Result<String>) -> Unit)
    fun cancel()
    fun clearCredentialState()

    companion object {
        /** Set by platforms with a real provider; defaults to a no-op provider. */
        var factory: () -> GoogleAuthProvider = { NoOpGoogleAuthProvider() }

        // Reads factory on each call, so a factory installed later affects only later providers.
        fun create(): GoogleAuthProvider = factory()
    }
}
