/*
 * Parses records built by RecordWriter, keeping a cursor into the decoded text. Each typed read
 * consumes the next length-prefixed field through field(), so reads must follow the order the
 * fields were written in. Malformed input throws IllegalArgumentException.
 */
package valtaren.zungjunggame.state

/**
 * Reader for the [RecordWriter] format. A malformed record throws [IllegalArgumentException].
 */
class RecordReader(bytes: ByteArray) {
    private val text = bytes.toString(Charsets.UTF_8)
    private var position = 0

    fun atEnd(): Boolean = position >= text.length

    /**
     * Lengths count UTF-16 chars, the same as value.length in the writer. For example, "3:a:bX"
     * yields "a:b" and leaves the cursor on "X".
     */
    fun field(): String {
        val sep = text.indexOf(':', position)
        require(sep >= 0) { "missing field delimiter at $position" }
        val length = text.substring(position, sep).toIntOrNull()
            ?: throw IllegalArgumentException("not a field length at $position")
        // Rejects negative prefixes such as "-1" and any length above MAX_FIELD.
        require(length in 0..MAX_FIELD) { "field out of range: $length" }
        position = sep + 1
        require(position + length <= text.length) { "truncated field at $position" }
        val value = text.substring(position, position + length)
        position += length
        return value
    }

    fun int(): Int = field().toIntOrNull() ?: throw IllegalArgumentException("not an int")
    /**
     * Only "1" and "0", as the writer emits them, are accepted.
     */
    fun boolean(): Boolean = when (field()) {
        "1" -> true
        "0" -> false
        else -> throw IllegalArgumentException("not a boolean")
    }

    fun float(): Float = field().toFloatOrNull() ?: throw IllegalArgumentException("not a float")
    fun long(): Long = field().toLongOrNull() ?: throw IllegalArgumentException("not a long")

    /** A count that must lie in 0..[max]. */
    fun count(max: Int): Int {
        val n = int()
        require(n in 0..max) { "count out of range: $n" }
        return n
    }

    private companion object {
        const val MAX_FIELD = 4096
    }
}
