package valtaren.zungjunggame.state

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

/**
 * [StateBackend] on LibGDX [Preferences].
 *
 * Preferences is a flat string key-value store, so binary frames are
 * stored as lower-case hex under the keyed name.
 *
 * Values only become durable on the Preferences store after [flush];
 * until then, puts and removes are tracked in a pending overlay.
 *
 * When there is no LibGDX application, [isAvailable] is false and reads
 * return null.
 */
class PreferencesStateBackend(
    private val prefsName: String,
    preferences: Preferences? = null,
) : StateBackend {

    /** Resolved lazily: the app may not exist yet at construction. */
    private var cached: Preferences? = preferences

    /**
     * Entries put/removed since the last flush, overlaid on the
     * Preferences store until the flush makes them durable. This keeps a
     * name→null recorded as "removed while pending flush" even though
     * Preferences itself has no tombstone, so `names()` hides removed
     * entries before the flush too.
     */
    private val pending = LinkedHashMap<String, ByteArray?>() // null = removed

    private fun prefs(): Preferences? {
        // A Preferences object supplied to the constructor is used without needing Gdx.app.
        cached?.let { return it }
        if (Gdx.app == null) return null
        return Gdx.app.getPreferences(prefsName).also { cached = it }
    }

    override fun isAvailable(): Boolean = prefs() != null

    override fun get(name: String): ByteArray? {
        // An entry put or removed since the last flush is authoritative
        // over Preferences' durable-but-stale value.
        if (name in pending) return pending[name]?.copyOf()
        val prefs = prefs() ?: return null
        if (!prefs.contains(name)) return null
        // Stored text that is not valid even-length hex decodes to null, an absent entry, and the
        // store then reads it as the default.
        return decodeHex(prefs.getString(name, ""))
    }

    override fun put(name: String, value: ByteArray) {
        // Without a Preferences store the put is dropped and nothing goes into pending, so get()
        // later returns null.
        val prefs = prefs() ?: return
        val copy = value.copyOf()
        pending[name] = copy
        prefs.putString(name, encodeHex(copy))
    }

    override fun remove(name: String) {
        val prefs = prefs() ?: return
        // The null marks a removal, so get() and names() hide the entry until flush makes the
        // removal durable.
        pending[name] = null
        prefs.remove(name)
    }

    override fun names(): Set<String> {
        // Preferences keys are unioned with pending puts and then stripped of pending removals.
        val names = prefs()?.get()?.keys?.toMutableSet() ?: mutableSetOf()
        for ((name, value) in pending) {
            if (value == null) names.remove(name) else names.add(name)
        }
        return names
    }

    override fun flush() {
        val prefs = prefs() ?: return
        // If flush throws, pending is kept and the overlay keeps answering reads.
        prefs.flush()
        // The flush committed everything pending to the store, so the
        // overlay can be dropped and future reads trust Preferences.
        pending.clear()
    }

    private fun encodeHex(bytes: ByteArray): String {
        val hex = "0123456789abcdef"
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            // Each byte becomes two lower-case digits: 0xA5 gives "a5".
            sb.append(hex[v ushr 4]).append(hex[v and 0x0F])
        }
        return sb.toString()
    }

    private fun decodeHex(text: String): ByteArray? {
        if (text.length % 2 != 0) return null
        val out = ByteArray(text.length / 2)
        for (i in out.indices) {
            val hi = hexDigit(text[i * 2])
            val lo = hexDigit(text[i * 2 + 1])
            if (hi < 0 || lo < 0) return null
            // Upper-case digits are also accepted, so "A5" decodes to 0xA5 as well.
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private fun hexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }

    companion object {
        /** The Preferences file name used for game state. */
        const val STATE_NAME: String = "zj-state"
    }
}
