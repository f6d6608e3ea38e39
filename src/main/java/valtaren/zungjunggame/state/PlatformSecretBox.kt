package valtaren.zungjunggame.state

/**
 * Supplies the platform's [SecretBox] for secret entries.
 *
 * The default provider returns null: no box is available. A platform
 * installs its own provider to supply one.
 */
object PlatformSecretBox {
    /**
     * Read on each create(), so the provider must be installed before stores that need a box are
     * built.
     */
    var provider: () -> SecretBox? = { null }

    /** A box bound to this platform/user, or null when secrecy is unavailable. */
    fun create(): SecretBox? = provider()
}
