package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/**
 * The persisted online table id as a text record: one length-prefixed
 * field.
 */
object OnlineTableIdSchema : Schema<String> {
    override val version: Int = 1

    /**
     * A single field with no count prefix; the empty string is the key's default.
     */
    override fun encode(value: String): ByteArray = RecordWriter().field(value).build()

    override fun decode(bytes: ByteArray): String? = try {
        val reader = RecordReader(bytes)
        val id = reader.field()
        // Requires exactly one field; any trailing data makes the stored id unreadable.
        if (!reader.atEnd()) null else id
    } catch (_: IllegalArgumentException) {
        // Malformed blob → null.
        null
    }
}
