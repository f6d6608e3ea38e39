package valtaren.zungjunggame.persist

import org.junit.Assert.assertEquals
import org.junit.Test
import valtaren.zungjunggame.net.QueueChicken
import valtaren.zungjunggame.net.QueueRounds
import valtaren.zungjunggame.state.DefaultStateStore
import valtaren.zungjunggame.state.InMemoryStateBackend
import valtaren.zungjunggame.state.RecordWriter
import java.nio.ByteBuffer

/** Damaged, foreign or older stored values read as the key's default or migrate; they never throw. */
class SchemaDecodeTest {
    private val backend = InMemoryStateBackend()
    private val store = DefaultStateStore(backend)

    /**
     * Stored values are a 4-byte big-endian version followed by the payload, which is the
     * ByteBuffer default order.
     */
    private fun frame(version: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + payload.size).putInt(version).put(payload).array()

    @Test
    fun damagedValuesReadAsDefault() {
        val prefs = UiPreferences(showTileLabels = true, soundVolume = 7)
        store.write(uiPreferencesKey, prefs)
        assertEquals(prefs, store.read(uiPreferencesKey))

        val stored = backend.get(uiPreferencesKey.fullName)!!
        // Truncated payload, a frame shorter than its version header, and a newer version.
        backend.put(uiPreferencesKey.fullName, stored.copyOf(stored.size - 3))
        assertEquals(UiPreferences.DEFAULT, store.read(uiPreferencesKey))
        // Two bytes cannot hold the 4-byte version.
        backend.put(uiPreferencesKey.fullName, byteArrayOf(0, 0))
        assertEquals(UiPreferences.DEFAULT, store.read(uiPreferencesKey))
        // The same payload under a version newer than the schema reads as the default.
        backend.put(uiPreferencesKey.fullName, frame(UiPreferencesSchema.version + 1, stored.copyOfRange(4, stored.size)))
        assertEquals(UiPreferences.DEFAULT, store.read(uiPreferencesKey))
    }

    @Test
    fun olderVersionsMigrateOrDrop() {
        // A version 1 record holds an int, two enum names and a boolean. It migrates to the
        // current FindGamePreferences.
        val v1 = RecordWriter().int(2).field("Two").field("Allowed").boolean(true).build()
        backend.put(findGamePreferencesKey.fullName, frame(1, v1))
        assertEquals(FindGamePreferences(2, QueueRounds.Two, QueueChicken.Allowed), store.read(findGamePreferencesKey))

        // An out-of-range floor in the old record drops it to the defaults.
        val bad = RecordWriter().int(9).field("Two").field("Allowed").boolean(true).build()
        backend.put(findGamePreferencesKey.fullName, frame(1, bad))
        assertEquals(FindGamePreferences.DEFAULT, store.read(findGamePreferencesKey))

        // A v5 UI record gains the v6 sound fields at their defaults.
        val v5 = RecordWriter().boolean(true).float(1f).float(2f).boolean(false)
            .float(0f).float(0f).float(0f).float(0f).float(3f).build()
        backend.put(uiPreferencesKey.fullName, frame(5, v5))
        // Fields not named here keep their UiPreferences defaults.
        assertEquals(
            UiPreferences(showTileLabels = true, breakdownParkX = 1f, breakdownParkY = 2f, breakdownScrollY = 3f),
            store.read(uiPreferencesKey),
        )
    }
}
