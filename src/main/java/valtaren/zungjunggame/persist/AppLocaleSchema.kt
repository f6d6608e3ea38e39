/*
 * Stores an AppLocale as a one-field record holding its tag, and reads it back by matching that
 * tag.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.i18n.AppLocale
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/** Record schema for the device-local [AppLocale] preference. */
object AppLocaleSchema : Schema<AppLocale> {

    override val version: Int = 1

    override fun encode(value: AppLocale): ByteArray =
        RecordWriter().field(value.tag).build()

    override fun decode(bytes: ByteArray): AppLocale? = try {
        val reader = RecordReader(bytes)
        val tag = reader.field()
        // Extra data after the tag, or a tag matching no AppLocale in any letter case, decodes to
        // null.
        if (!reader.atEnd()) null
        else AppLocale.entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
