/*
 * Converts NotificationPrefs to and from a text record and upgrades older blobs through three
 * migrations. Each migration parses one older layout and rewrites it with one more trailing field.
 * Its output is exactly the next version's input, and the v3 step's output is the layout encode
 * writes. A migration that fails to parse returns Drop, and decode returns null on a reader
 * failure or leftover bytes.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.net.NotificationPrefs
import valtaren.zungjunggame.net.NotificationPrefsScale
import valtaren.zungjunggame.state.Migration
import valtaren.zungjunggame.state.MigrationResult
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/**
 * [NotificationPrefs] as a text record: the `emailOptIn` boolean, the
 * `digestIntervalHours` int, then the optional language and timezone
 * fields (empty = absent).
 */
object NotificationPrefsSchema : Schema<NotificationPrefs> {
    /**
     * Version 4 is the layout encode writes; the three migrations cover versions 1 to 3.
     */
    override val version: Int = 4

    override val migrations: List<Migration> = listOf(
        // v1: the bare opt-in boolean — adds digestIntervalHours at the
        // default cadence.
        Migration { _, bytes ->
            try {
                // Any IllegalArgumentException thrown while reading is turned into Drop below.
                val reader = RecordReader(bytes)
                val emailOptIn = reader.boolean()
                // The new interval comes from NotificationPrefs.DEFAULT, so a v1 blob holding true
                // becomes true followed by the default hours.
                MigrationResult.Migrated(
                    RecordWriter()
                        .boolean(emailOptIn)
                        .int(NotificationPrefs.DEFAULT.digestIntervalHours)
                        .build(),
                )
            } catch (_: IllegalArgumentException) {
                MigrationResult.Drop
            }
        },
        // v2: adds an empty language field.
        Migration { _, bytes ->
            try {
                val reader = RecordReader(bytes)
                val emailOptIn = reader.boolean()
                val digestIntervalHours = reader.int()
                // The interval is copied unchanged here; decode later coerces it onto the
                // supported scale.
                MigrationResult.Migrated(
                    RecordWriter()
                        .boolean(emailOptIn)
                        .int(digestIntervalHours)
                        .field("")
                        .build(),
                )
            } catch (_: IllegalArgumentException) {
                MigrationResult.Drop
            }
        },
        // v3: adds an empty timezone field.
        Migration { _, bytes ->
            try {
                val reader = RecordReader(bytes)
                val emailOptIn = reader.boolean()
                val digestIntervalHours = reader.int()
                val preferredLanguage = reader.field()
                // Language is carried through as stored, empty or not, and the timezone starts
                // empty.
                MigrationResult.Migrated(
                    RecordWriter()
                        .boolean(emailOptIn)
                        .int(digestIntervalHours)
                        .field(preferredLanguage)
                        .field("")
                        .build(),
                )
            } catch (_: IllegalArgumentException) {
                MigrationResult.Drop
            }
        },
    )

    /**
     * A null language or timezone is written as an empty field, which decode maps back to null.
     */
    override fun encode(value: NotificationPrefs): ByteArray =
        RecordWriter()
            .boolean(value.emailOptIn)
            .int(value.digestIntervalHours)
            .field(value.language.orEmpty())
            .field(value.timeZone.orEmpty())
            .build()

    override fun decode(bytes: ByteArray): NotificationPrefs? = try {
        val reader = RecordReader(bytes)
        val emailOptIn = reader.boolean()
        // The stored interval is coerced onto the supported scale.
        val digestIntervalHours = NotificationPrefsScale.coerce(reader.int())
        val language = reader.field()
        val timeZone = reader.field()
        // Empty fields read as absent.
        if (!reader.atEnd()) {
            // Extra bytes mean the blob is not in the four-field layout, so it is rejected whole.
            null
        } else {
            NotificationPrefs(
                emailOptIn = emailOptIn,
                digestIntervalHours = digestIntervalHours,
                language = language.ifEmpty { null },
                timeZone = timeZone.ifEmpty { null },
            )
        }
    } catch (_: IllegalArgumentException) {
        // Malformed blob → null.
        null
    }
}
