/*
 * Serializes navigation state for the reference pages to a text record and back: encode writes a
 * version number, then the section name, page id, two scroll offsets and the drawer flag, and
 * decode reads them in that order. Decode accepts versions 1 and 2 and returns null on any other
 * version, leftover data, an unknown section name, a blank page id or an IllegalArgumentException
 * from the reader.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.render.reference.ReferenceCatalog
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.ui.RouteStateCodec

object ReferenceNavCodec : RouteStateCodec<ReferenceNavState> {
    override val type = "referenceNav"
    const val VERSION = 2
    private const val MinReadableVersion = 1

    override fun encode(value: ReferenceNavState): String =
        RecordWriter()
            .int(VERSION)
            .field(value.section.name)
            .field(value.pageId)
            .float(value.tocScrollY)
            .float(value.contentScrollY)
            .boolean(value.drawerOpen)
            .build()
            .decodeToString()

    override fun decode(text: String): ReferenceNavState? { return try {
        val r = RecordReader(text.encodeToByteArray())
        val version = r.int()
        if (version !in MinReadableVersion..VERSION) return null
        val sectionName = r.field()
        val pageId = r.field()
        val tocScrollY = r.float()
        val contentScrollY = r.float()
        // Version 1 records have no drawer field, so the drawer is treated as closed.
        val drawerOpen = if (version >= 2) r.boolean() else false
        if (!r.atEnd()) return null
        val section = ReferenceCatalog.Section.entries.find { it.name == sectionName }
            ?: return null
        if (pageId.isBlank()) return null
        ReferenceNavState(
            section = section,
            pageId = pageId,
            tocScrollY = tocScrollY.coerceAtLeast(0f),
            contentScrollY = contentScrollY.coerceAtLeast(0f),
            drawerOpen = drawerOpen,
        )
    } catch (_: IllegalArgumentException) {
        null
    } }
}
