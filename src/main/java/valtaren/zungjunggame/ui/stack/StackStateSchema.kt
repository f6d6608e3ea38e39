/*
 * Converts a stack state to and from a flat byte record, writing each route entry's fields in a
 * fixed order that decode reads back in the same order. Decode returns null instead of a partial
 * state when a kind or presentation name is unknown, bytes remain after the last entry, or the
 * reader throws IllegalArgumentException.
 */
package valtaren.zungjunggame.ui.stack

import valtaren.zungjunggame.state.Migration
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/** [StackState]를 route entry 목록으로 직렬화하는 schema. */
object StackStateSchema : Schema<StackState> {
    override val version: Int = 3

    override fun encode(value: StackState): ByteArray {
        val writer = RecordWriter().int(value.entries.size)
        value.entries.forEach { entry ->
            writer.field(entry.routeKey)
            writer.field(entry.kind.name)
            // A null id is written as an empty string, so an id that really is empty decodes back
            // as null.
            writer.field(entry.id ?: "")
            // args는 key 순으로 정렬해 기록한다.
            val sortedArgs = entry.args.entries.sortedBy { it.key }
            writer.int(sortedArgs.size)
            sortedArgs.forEach { (key, argValue) ->
                writer.field(key)
                writer.field(argValue)
            }
            writer.field(entry.componentState ?: "")
            writer.field(entry.policy.presentation.name)
            writer.boolean(entry.policy.persists)
        }
        return writer.build()
    }

    override fun decode(bytes: ByteArray): StackState? { return try {
        val reader = RecordReader(bytes)
        // The count is capped before it sizes the list below.
        val count = reader.count(MAX_ENTRIES)
        val entries = ArrayList<RouteEntryState>(count)
        repeat(count) {
            val routeKey = reader.field()
            val kindName = reader.field()
            // This return exits decode itself, because repeat is inline.
            val kind = RouteKind.entries.find { it.name == kindName } ?: return null
            val id = reader.field().ifEmpty { null }
            val argCount = reader.count(MAX_ARGS)
            val args = LinkedHashMap<String, String>(argCount)
            // Key is read before value; a repeated key keeps its last value.
            repeat(argCount) { args[reader.field()] = reader.field() }
            val componentState = reader.field().ifEmpty { null }
            val presentationName = reader.field()
            val presentation = Presentation.entries
                .find { it.name == presentationName } ?: return null
            entries += RouteEntryState(
                routeKey = routeKey,
                kind = kind,
                id = id,
                args = args,
                componentState = componentState,
                policy = LayerPolicy(
                    presentation = presentation,
                    persists = reader.boolean(),
                ),
            )
        }
        // Leftover bytes mean the record does not match this layout.
        if (!reader.atEnd()) return null
        StackState(entries)
    } catch (_: IllegalArgumentException) {
        null
    } }

    private const val MAX_ENTRIES = 64
    private const val MAX_ARGS = 32
}
