package valtaren.zungjunggame.ui

/** Typed bidirectional UI-state boundary. */
interface RouteStateCodec<T> {
    /**
     * The type names the value family; readers compare it before decoding.
     */
    val type: String
    fun encode(value: T): String
    /**
     * Returns null for text this codec cannot read.
     */
    fun decode(text: String): T?
}
