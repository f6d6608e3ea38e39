package valtaren.zungjunggame.state

/**
 * Typed access to stored state, addressed by [StateKey].
 */
interface StateStore {
    /**
     * The stored value, else the key's default; null when the key declares no default.
     */
    fun <S> read(key: StateKey<S>): S?

    fun <S> write(key: StateKey<S>, value: S)

    /** Store [value] for [key] (null removes it) and persist it; returns whether that succeeded. */
    fun <S> commit(key: StateKey<S>, value: S?): Boolean

    fun remove(key: StateKey<*>)

    /** Drop every value owned by [namespace]. */
    fun clearNamespace(namespace: String)

    /**
     * Takes a star-projected key so callers can test presence without knowing the value type.
     */
    fun contains(key: StateKey<*>): Boolean

    fun flush()
}
