package valtaren.zungjunggame.state

/**
 * A tiny, dependency-free record format.
 *
 * Fields are length-prefixed — `<len>:<value>` — so any value (commas, colons, spaces, emoji) round-trips with no escaping, and decoding never splits
 * on a delimiter. [build] returns the record as UTF-8 bytes, which [RecordReader] parses back.
 */
class RecordWriter {
    private val sb = StringBuilder()

    fun field(value: String): RecordWriter {
        // The prefix is the UTF-16 length, not the byte length, so "é" writes "1:é" though it
        // takes two UTF-8 bytes; the reader decodes to a String first to match.
        sb.append(value.length).append(':').append(value)
        return this
    }

    fun int(value: Int): RecordWriter = field(value.toString())
    /**
     * Only "1" and "0" are accepted back by the reader's boolean().
     */
    fun boolean(value: Boolean): RecordWriter = field(if (value) "1" else "0")
    fun float(value: Float): RecordWriter = field(value.toString())
    fun long(value: Long): RecordWriter = field(value.toString())

    fun build(): ByteArray = sb.toString().toByteArray(Charsets.UTF_8)
}
