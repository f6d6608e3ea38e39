package valtaren.zungjunggame.state

/**
 * Seals and opens opaque byte payloads.
 */
interface SecretBox {
    /**
     * The result is opaque; only open() is expected to read it.
     */
    fun seal(plain: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray
}
