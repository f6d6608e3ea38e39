package valtaren.zungjunggame.state

/**
 * A typed handle to a single [StateKey], so code reads and writes its values without ever passing the key around.
 *
 * [get] / [set] / [clear] / [commit] route through to the owning [StateStore].
 */
class StateSlot<S>(
    private val store: StateStore,
    private val key: StateKey<S>,
) {
    /** The value as read from the store. */
    fun get(): S? = store.read(key)

    /** Like [get], but fails fast if there is no value and the key declares no default — for keys that are always meant to hold something. */
    fun requireValue(): S =
        requireNotNull(get()) { "no stored value for '${key.fullName}' and it declares no default" }

    /**
     * Takes a non-null value; to drop a value use clear() rather than writing null.
     */
    fun set(value: S & Any) = store.write(key, value)
    fun clear() = store.remove(key)
    /**
     * Unlike set(), this also persists and reports success.
     */
    fun commit(value: S): Boolean = store.commit(key, value)
}
