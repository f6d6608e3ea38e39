/*
 * Stores UiPreferences as a flat record whose fields are written in a fixed order, and upgrades
 * older blobs one version at a time. encodeOf and decodeOf share that order, and each version's
 * fields are included only when the target version is at least the one that added them. Each
 * migration decodes at N and re-encodes at N+1. For example, a v1 blob holds a single boolean; its
 * migration decodes it with every other field at its default, then writes that boolean followed by
 * two 0f floats for v2.
 */
package valtaren.zungjunggame.persist

import valtaren.zungjunggame.state.Migration
import valtaren.zungjunggame.state.MigrationResult
import valtaren.zungjunggame.state.RecordReader
import valtaren.zungjunggame.state.RecordWriter
import valtaren.zungjunggame.state.Schema

object UiPreferencesSchema : Schema<UiPreferences> {
    private const val MIN_READABLE_VERSION = 1

    // v2 adds [UiPreferences.breakdownParkX]/[UiPreferences.breakdownParkY].
    // v3 adds [UiPreferences.breakdownCollapsed].
    // v4 adds [UiPreferences.hintParkX]/[UiPreferences.hintParkY] and
    // [UiPreferences.claimParkX]/[UiPreferences.claimParkY].
    // v5 adds [UiPreferences.breakdownScrollY].
    // v6 adds [UiPreferences.soundsEnabled] and [UiPreferences.soundVolume].
    //
    // Each version's new fields are appended after the previous version's fields.
    override val version: Int = 6

    // One migration per version step: decode at that version (missing fields take their
    // defaults) and re-encode at the next one; a blob that can't be decoded is dropped.
    override val migrations: List<Migration> =
        (MIN_READABLE_VERSION until version).map { version ->
            Migration { _, bytes ->
                decodeOf(bytes, version)?.let { MigrationResult.Migrated(encodeOf(it, version + 1)) }
                    ?: MigrationResult.Drop
            }
        }

    override fun encode(value: UiPreferences): ByteArray = encodeOf(value, version)

    override fun decode(bytes: ByteArray): UiPreferences? = decodeOf(bytes, version)

    /**
     * The write order here must match the read order in decodeOf step for step, or values land in
     * the wrong fields.
     */
    private fun encodeOf(value: UiPreferences, at: Int): ByteArray = RecordWriter()
        .boolean(value.showTileLabels)
        .apply {
            if (at >= 2) {
                float(value.breakdownParkX)
                float(value.breakdownParkY)
            }
        }
        .apply { if (at >= 3) boolean(value.breakdownCollapsed) }
        .apply {
            if (at >= 4) {
                float(value.hintParkX)
                float(value.hintParkY)
                float(value.claimParkX)
                float(value.claimParkY)
            }
        }
        .apply { if (at >= 5) float(value.breakdownScrollY) }
        .apply {
            if (at >= 6) {
                boolean(value.soundsEnabled)
                int(value.soundVolume)
            }
        }
        .build()

    private fun decodeOf(bytes: ByteArray, at: Int): UiPreferences? = try {
        val reader = RecordReader(bytes)
        val show = reader.boolean()
        val parkX = if (at >= 2) reader.float() else 0f
        val parkY = if (at >= 2) reader.float() else 0f
        // Below v3 the && short-circuits, so no byte is read and collapsed is false.
        val collapsed = at >= 3 && reader.boolean()
        val hintParkX = if (at >= 4) reader.float() else 0f
        val hintParkY = if (at >= 4) reader.float() else 0f
        val claimParkX = if (at >= 4) reader.float() else 0f
        val claimParkY = if (at >= 4) reader.float() else 0f
        val scrollY = if (at >= 5) reader.float() else 0f
        // Below v6 the || short-circuits, so no byte is read and sounds default to on, the same as
        // the constructor default.
        val soundsEnabled = at < 6 || reader.boolean()
        val soundVolume = if (at >= 6) reader.int() else UiPreferences.DEFAULT_SOUND_VOLUME
        // Bytes left over mean the data wasn't laid out for version at, so the whole blob yields
        // null instead of half-read values.
        if (reader.atEnd()) {
            // These arguments are positional in constructor order: soundsEnabled and soundVolume
            // come second and third even though they are read last.
            UiPreferences(
                show,
                soundsEnabled,
                soundVolume,
                parkX,
                parkY,
                collapsed,
                scrollY,
                hintParkX,
                hintParkY,
                claimParkX,
                claimParkY,
            )
        } else {
            null
        }
    } catch (_: IllegalArgumentException) {
        null
    }
}
