package valtaren.zungjunggame.ui

import valtaren.zungjunggame.ui.stack.RouteKey

/** In-memory UI state keyed by route. */
class RouteUiState(private val remembered: RememberedRouteState? = null) {
    private val values: LinkedHashMap<RouteKey, RouteUiValue> = LinkedHashMap()

    var revision: Long = 0; private set

    fun <T> read(key: RouteKey, codec: RouteStateCodec<T>): T? {
        // In-memory values win; the remembered state is consulted only when the key is absent
        // here.
        val stored = values[key] ?: remembered?.recall(key) ?: return null
        // A family mismatch is a programming error and throws, unlike bad text, which decodes to
        // null.
        if (stored.type != codec.type) {
            throw AssertionError("route state $key is family '${stored.type}', read as '${codec.type}'")
        }
        return codec.decode(stored.text)
    }

    fun <T> write(key: RouteKey, codec: RouteStateCodec<T>, value: T) {
        // Writes stay in memory; only put with remember hands a value to the remembered state.
        values[key] = RouteUiValue(codec.type, codec.encode(value))
        revision++
    }

    /** Read and remove, for one-shot values. */
    fun <T> consume(key: RouteKey, codec: RouteStateCodec<T>): T? {
        val value = read(key, codec)
        // Removal happens even when decoding failed, so an unreadable one-shot value is dropped
        // too.
        remove(key)
        return value
    }

    /** The stored text, undecoded, for code that decodes itself. */
    fun text(key: RouteKey): String? = values[key]?.text

    /** Stores a value as is; with [remember] it is also handed to the remembered state. */
    fun put(key: RouteKey, value: RouteUiValue, remember: Boolean = false) {
        values[key] = value
        revision++
        if (remember) remembered?.store(key, value)
    }

    fun remove(key: RouteKey) {
        // Revision only advances when something was actually removed.
        if (values.remove(key) != null) revision++
    }

    /**
     * The port reads lazily, so each read sees the current value.
     */
    fun <T : Any> port(key: RouteKey, codec: RouteStateCodec<T>): StatePort<T> = StatePort { read(key, codec) }
}
