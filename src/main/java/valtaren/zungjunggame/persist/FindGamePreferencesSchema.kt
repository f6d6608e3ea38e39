package valtaren.zungjunggame.persist

import valtaren.zungjunggame.net.QueueChicken
import valtaren.zungjunggame.net.QueueRounds
import valtaren.zungjunggame.state.Migration
import valtaren.zungjunggame.state.MigrationResult
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

/**
 * [FindGamePreferences] as a record: the humans floor as an int plus
 * the two enums stored BY NAME (not ordinal). An unknown name or an
 * out-of-range floor drops the blob.
 *
 * v1 blobs carried a trailing boolean after the two names; the
 * migration reads and discards it.
 */
object FindGamePreferencesSchema : Schema<FindGamePreferences> {
    /**
     * Bumping this requires appending a migration from the previous version to the list.
     */
    override val version: Int = 2

    override val migrations: List<Migration> = listOf(
        // v1: int humans floor + name fields + a retired boolean.
        Migration { _, bytes ->
            val reader = RecordReader(bytes)
            try {
                val minOtherHumans = reader.int()
                val rounds = reader.field()
                val chicken = reader.field()
                // Must still be consumed so the field layout matches v1, even though its value is
                // discarded.
                reader.boolean() // retired filter — parsed, ignored
                val r = QueueRounds.entries.firstOrNull { it.name == rounds }
                val c = QueueChicken.entries.firstOrNull { it.name == chicken }
                // Applies the same range and name checks as decode, so a migrated blob always
                // decodes.
                if (minOtherHumans in 0..FindGamePreferences.MAX_MIN_OTHER_HUMANS && r != null && c != null) {
                    MigrationResult.Migrated(
                        encode(FindGamePreferences(minOtherHumans, r, c)),
                    )
                } else {
                    MigrationResult.Drop
                }
            } catch (_: IllegalArgumentException) {
                MigrationResult.Drop
            }
        },
    )

    /**
     * Names rather than ordinals, so reordering enum entries keeps stored values readable;
     * renaming an entry drops them.
     */
    override fun encode(value: FindGamePreferences): ByteArray =
        RecordWriter().int(value.minOtherHumans).field(value.rounds.name).field(value.chicken.name).build()

    override fun decode(bytes: ByteArray): FindGamePreferences? = try {
        val reader = RecordReader(bytes)
        val minOtherHumans = reader.int()
        val rounds = reader.field()
        val chicken = reader.field()
        // Checked before validation so a blob with extra trailing data is rejected outright.
        if (!reader.atEnd()) {
            null
        } else if (minOtherHumans !in 0..FindGamePreferences.MAX_MIN_OTHER_HUMANS) {
            // Out-of-range floor: drop to defaults rather than clamp.
            null
        } else {
            // An enum name no longer present drops the whole blob instead of falling back to
            // Either.
            val r = QueueRounds.entries.firstOrNull { it.name == rounds } ?: return null
            val c = QueueChicken.entries.firstOrNull { it.name == chicken } ?: return null
            FindGamePreferences(minOtherHumans, r, c)
        }
    } catch (_: IllegalArgumentException) {
        // Malformed blob → null.
        null
    }
}
