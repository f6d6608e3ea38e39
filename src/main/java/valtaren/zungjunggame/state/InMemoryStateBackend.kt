/*
 * Keeps entries in an insertion-ordered map in memory only, copying arrays on put and get so
 * callers never share the stored bytes.
 */
package valtaren.zungjunggame.state

/**
 * In-memory [StateBackend]; values are copied in and out.
 */
class InMemoryStateBackend : StateBackend {
    private val map = LinkedHashMap<String, ByteArray>()

    override fun isAvailable(): Boolean = true

    override fun get(name: String): ByteArray? = map[name]?.copyOf()

    override fun put(name: String, value: ByteArray) {
        map[name] = value.copyOf()
    }

    override fun remove(name: String) {
        map.remove(name)
    }

    /**
     * A snapshot copy, so callers such as clearNamespace can remove entries while iterating it.
     */
    override fun names(): Set<String> = map.keys.toSet()

    override fun flush() {}
}
