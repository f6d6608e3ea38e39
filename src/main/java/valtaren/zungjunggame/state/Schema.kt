package valtaren.zungjunggame.state

/**
 * The serialization layer for a single named piece of state.
 *
 * A [Schema] owns the concrete representation of [S]: [encode] turns a value into bytes and [decode] parses them back.
 *
 * @property version the schema version this codec writes and reads.
 * @property migrations upgrade steps for data stored under older versions; empty by default.
 */
interface Schema<S> {
    val version: Int
    /**
     * Defaults to no migrations, so data under an older version has no upgrade steps unless a
     * schema overrides this.
     */
    val migrations: List<Migration> get() = emptyList()

    /** Serialize [value]. */
    fun encode(value: S): ByteArray

    /** Inverse of [encode]; null when the bytes are corrupt under this schema. */
    fun decode(bytes: ByteArray): S?
}
