package valtaren.zungjunggame.state

import java.nio.ByteBuffer

/**
 * The [StateStore] implementation: typed values serialized through the
 * key's [StateSchema], wrapped in a version envelope, and sealed when
 * the key is secret.
 *
 * Stored representation, per name, in the [backend] store:
 * ```
 *  1. schema.encode(value)                 codec payload
 *  2. version_prefix(payload, version)     4-byte big-endian version
 *  3. secret keys only, when a secret
 *     box is available                     box.seal(frame)
 * ```
 *
 * Evolution: read the 4-byte version, then run the offered [Migration]s
 * sequentially from the stored version up to the schema version. Any
 * uncertainty while migrating — missing migration, version newer than
 * the code knows, a `Drop` result — is read-as-default; corrupt data
 * never crashes.
 */
class DefaultStateStore(
    private val backend: StateBackend,
    private val secretBox: SecretBox? = null,
) : StateStore {

    /**
     * Every failure while decoding, including one thrown by a migration or codec, is caught here.
     */
    override fun <S> read(key: StateKey<S>): S? =
        try {
            decodeStored(key)
        } catch (e: Exception) {
            // Any decoding failure (corrupt data, codec bug) reads as
            // the default. Game code never sees an exception.
            key.default()
        }

    override fun <S> write(key: StateKey<S>, value: S) {
        if (key.secret) {
            // Secret entries always go through the transactional path.
            commit(key, value)
        } else {
            // Non-secret writes are neither flushed nor verified; durability waits for flush().
            backend.put(key.fullName, frame(key, value))
        }
    }

    override fun remove(key: StateKey<*>) {
        if (key.secret) commit(key, value = null)
        else backend.remove(key.fullName)
    }

    /**
     * This is a raw presence check: an entry that is stored but corrupt or undecryptable still
     * counts as present, even though read returns the default.
     */
    override fun contains(key: StateKey<*>): Boolean =
        backend.get(key.fullName) != null

    override fun clearNamespace(namespace: String) {
        // The trailing dot keeps namespace "a" from wiping names under "ab.".
        val prefix = "$namespace."
        backend.names()
            .filter { it.startsWith(prefix) }
            .forEach { backend.remove(it) }
    }

    override fun <S> commit(key: StateKey<S>, value: S?): Boolean {
        // A null value means a remove, which is how remove() sends secret keys through commit.
        if (value == null) {
            backend.remove(key.fullName)
            // A remove is committed once it has been flushed and the
            // entry is gone afterwards. A failed publish is reported as
            // not committed.
            return publish() && backend.get(key.fullName) == null
        }

        // protect() returns the frame unchanged for non-secret keys or without a box, so null here
        // only means sealing failed.
        val stored = protect(key, frame(key, value))
        if (stored == null) {
            // Sealing failed: the entry is not persisted.
            backend.remove(key.fullName)
            // The removal is still flushed so that an older value for this name is not kept after
            // a failed seal.
            publish()
            return false
        }
        backend.put(key.fullName, stored)
        // A failed flush reports not committed even though the put went to the backend.
        if (!publish()) return false
        // Verification is the bytes themselves: one read compared
        // binarily. No codec decode, no envelope parsing.
        return backend.get(key.fullName)?.contentEquals(stored) == true
    }

    override fun flush() {
        backend.flush()
    }

    private fun publish(): Boolean =
        try {
            backend.flush()
            true
        } catch (e: Exception) {
            false
        }

    /** Serialize [value] into the full stored frame. */
    private fun <S> frame(key: StateKey<S>, value: S): ByteArray {
        val payload = key.schema.encode(value)
        // Frame layout: a 4-byte big-endian version followed by the payload, so a 10-byte payload
        // gives a 14-byte frame.
        return ByteBuffer.allocate(4 + payload.size)
            .putInt(key.schema.version)
            .put(payload)
            .array()
    }

    /**
     * Apply the secrecy policy to a stored frame. Without a secret box
     * the frame is kept as is; returns null when sealing fails.
     */
    private fun protect(key: StateKey<*>, frame: ByteArray): ByteArray? {
        if (!key.secret) return frame
        val box = secretBox ?: return frame
        return box.seal(frame)
    }

    private fun <S> decodeStored(key: StateKey<S>): S? {
        val raw = backend.get(key.fullName) ?: return key.default()
        // Non-secret keys, and secret keys when no box exists, are read as plain frames, matching
        // what protect() writes in those cases.
        val frame = if (key.secret && secretBox != null) {
            // Undecryptable secret data is indistinguishable from
            // corrupt data: read-as-default.
            secretBox.open(raw) ?: return key.default()
        } else {
            raw
        }
        // A frame shorter than the 4-byte version header cannot be parsed, so it reads as the
        // default.
        if (frame.size < 4) return key.default()

        var version = ByteBuffer.wrap(frame, 0, 4).int
        var payload = frame.copyOfRange(4, frame.size)

        // Data from a newer version than this code understands cannot be
        // soundly read: read-as-default.
        if (version > key.schema.version) return key.default()

        // Run the declared migrations in order; a missing step falls
        // through to default.
        val migrations = key.schema.migrations
        // Migrations are indexed from the oldest version still covered: with schema version 3 and
        // two migrations, baseVersion is 1, so a stored version 1 uses index 0 and version 2 uses
        // index 1; a stored version 0 gives index -1 and reads as the default.
        val baseVersion = key.schema.version - migrations.size
        while (version < key.schema.version) {
            val migration = migrations.getOrNull(version - baseVersion) ?: return key.default()
            when (val result = migration.migrate(version, payload)) {
                is MigrationResult.Migrated -> payload = result.bytes
                MigrationResult.Drop -> return key.default()
            }
            version++
        }

        // null means the bytes are corrupt under this schema.
        return key.schema.decode(payload) ?: key.default()
    }
}
