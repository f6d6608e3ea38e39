package valtaren.zungjunggame.state

/**
 * Typed access to stored state, addressed by [StateKey].
 */
interface StateStore {
    /**
     * Declared as S, not S?; a StateKey<S> whose default returns null makes S effectively nullable
     * here.
     */
    fun <S> read(key: StateKey<S>): S

    fun <S> write(key: StateKey<S>, value: S)

    /** Store [value] for [key] and persist it; returns whether that succeeded. */
    fun <S> commit(key: StateKey<S>, value: S): Boolean

    fun remove(key: StateKey<*>)

    /** Drop every value owned by [namespace]. */
    fun clearNamespace(namespace: String)

    /**
     * Takes a star-projected key so callers can test presence without knowing the value type.
     */
    fun contains(key: StateKey<*>): Boolean

    fun flush()
}
