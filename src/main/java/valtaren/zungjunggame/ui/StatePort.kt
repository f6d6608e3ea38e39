package valtaren.zungjunggame.ui

/** Read-only access to one state value. */
fun interface StatePort<T : Any> {
    /**
     * Null when no value is present.
     */
    fun read(): T?
}
