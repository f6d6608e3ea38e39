package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/**
 * Ids of the first-login prompts the player dismissed. Sorted on encode
 * for determinism, count capped at 32 on decode. All-or-nothing: any
 * corrupt entry fails the whole blob.
 */
object DismissedFirstLoginPromptsSchema : Schema<Set<String>> {
    override val version = 1

    override fun encode(value: Set<String>): ByteArray {
        val writer = RecordWriter().int(value.size)
        // Sorting makes equal sets encode to identical bytes regardless of the set's iteration
        // order.
        for (code in value.sorted()) writer.field(code)
        return writer.build()
    }

    override fun decode(bytes: ByteArray): Set<String>? = try {
        val reader = RecordReader(bytes)
        // Rejects a stored count above 32 before anything is allocated or read.
        val count = reader.count(32)
        val codes = LinkedHashSet<String>(count)
        repeat(count) { codes.add(reader.field()) }
        // Trailing bytes after the last id fail the whole blob rather than being ignored.
        codes.takeIf { reader.atEnd() }
    } catch (_: IllegalArgumentException) {
        null
    }
}
