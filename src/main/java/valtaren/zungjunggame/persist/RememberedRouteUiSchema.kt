/*
 * Encodes remembered route UI values as an entry count followed by route, type and text fields for
 * each entry, and decodes them back, returning null on a malformed record or leftover bytes.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema
import valtaren.zungjunggame.ui.RouteUiValue

object RememberedRouteUiSchema : Schema<RememberedRouteUi> {
    override val version = 1
    private const val MaxEntries = 128

    override fun encode(value: RememberedRouteUi): ByteArray {
        val writer = RecordWriter().int(value.entries.size)
        value.entries.forEach { (route, entry) ->
            writer.field(route).field(entry.type).field(entry.text)
        }
        return writer.build()
    }

    override fun decode(bytes: ByteArray): RememberedRouteUi? = try {
        val reader = RecordReader(bytes)
        // The count is read against the 128-entry limit before it is used to size the map.
        val count = reader.count(MaxEntries)
        val entries = LinkedHashMap<String, RouteUiValue>(count)
        repeat(count) {
            val route = reader.field()
            val type = reader.field()
            val text = reader.field()
            // A repeated route replaces the earlier value but keeps its original position.
            entries[route] = RouteUiValue(type = type, text = text)
        }
        if (!reader.atEnd()) null else RememberedRouteUi(entries)
    } catch (_: IllegalArgumentException) {
        null
    }
}
