package valtaren.zungjunggame.state

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle

/**
 * File-backed [StateBackend]: each entry is a single file holding the
 * framed bytes.
 *
 * Layout:
 * - The storage root is `<root>/<directoryName>/` where `<root>` is the
 *   app's external storage on desktop and the local storage on Android
 *   and WebGL. Every name is a flat file name directly in the directory,
 *   so wiping a namespace is removing files with one prefix.
 *
 * Resilient: every read and write swallows its exceptions and logs them,
 * and the directory is re-checked on each call, so a transient storage
 * failure heals on a later call instead of latching the backend off.
 * A file squatting on the directory path simply makes the operations
 * fail, each individually.
 */
class FileStateBackend(private val directoryName: String) : StateBackend {

    /** The directory exists as a directory; null when unavailable. */
    private fun directory(): FileHandle? {
        val root = platformRoot() ?: return null
        val dir = root.child(directoryName) ?: return null
        if (dir.exists()) {
            if (dir.isDirectory) return dir
            logOnce("State path ${dir.path()} is a file, not a directory: nothing persists here")
            return null
        }
        // The mkdirs result is not checked; a directory that could not be created shows up later
        // as failures in get or put.
        dir.mkdirs()
        return dir
    }

    /** The entry file for [name], or null when no directory is available. */
    fun file(name: String): FileHandle? = directory()?.child(name)

    /** Logged once per backend: a banner, not a per-call message. */
    private var blockedLogged = false
    /**
     * Only the first blocked-path message is logged for this instance; later calls fail without
     * logging.
     */
    private fun logOnce(message: String) {
        if (blockedLogged) return
        blockedLogged = true
        Gdx.app?.error(TAG, message)
    }

    override fun isAvailable(): Boolean = directory() != null

    override fun get(name: String): ByteArray? {
        val file = file(name) ?: return null
        // A missing file is an absent entry, not an error, so it is not logged.
        if (!file.exists()) return null
        return try {
            file.readBytes()
        } catch (e: Exception) {
            // An unreachable read returns null, it never crashes the
            // read path.
            Gdx.app?.error(TAG, "Failed to read $name: ${e.message}")
            null
        }
    }

    override fun put(name: String, value: ByteArray) {
        try {
            // With no directory available the write is skipped without an error; the caller finds
            // out only through a later get().
            file(name)?.writeBytes(value, /* append = */ false)
        } catch (e: Exception) {
            // Never crash; a commit verifies via get() after its put,
            // so a failed write is reported back as a failed save.
            Gdx.app?.error(TAG, "Failed to write $name: ${e.message}")
        }
    }

    override fun remove(name: String) {
        try {
            val file = file(name) ?: return
            // Deleting a file that does not exist is a no-op, so removing twice is harmless.
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            Gdx.app?.error(TAG, "Failed to remove $name: ${e.message}")
        }
    }

    /**
     * Every file in the directory is listed as a name, including files this backend did not write.
     */
    override fun names(): Set<String> =
        directory()?.list()?.map { it.name() }?.toSet() ?: emptySet()

    /**
     * Nothing to do here, so publish() in the store always succeeds on this backend.
     */
    override fun flush() {
        // Writes are fully committed when they return: no buffering.
    }

    companion object {
        const val TAG = "FileStateBackend"

        /** Root directory under external storage on desktop. */
        const val DESKTOP_ROOT = ".zj-game/"

        /** Directory name under the root. */
        const val STATE_DIR = "zj-files"

        /**
         * Overrides the `.zj-game/` root on desktop with an absolute
         * path; null keeps the default root.
         */
        @Volatile
        var rootOverride: String? = null
    }
}
