package valtaren.zungjunggame.state

/**
 * A persistent byte store.
 *
 * It knows nothing about schemas or formats — just names and opaque byte arrays.
 */
interface StateBackend {
    /** The names currently stored. */
    fun names(): Set<String>

    /** Opaque bytes for [name], or null if absent. */
    fun get(name: String): ByteArray?

    fun put(name: String, value: ByteArray)
    /**
     * The shown interface does not say whether removing an absent name is an error.
     */
    fun remove(name: String)

    /** Whether the backing storage is open and usable. */
    fun isAvailable(): Boolean

    /** Force any buffered writes to durable storage. */
    fun flush()
}
