package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Encodes/decodes the `/notification-prefs` JSON bodies with libGDX's `JsonReader`.
 */
object NotificationPrefsJson {

    /** Parse a `{"email_opt_in": bool, "digest_interval_hours": n, "language": …, "timezone": …}` body. */
    fun parse(body: String): NotificationPrefs {
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty notification prefs response")
        return NotificationPrefs(root.getBoolean("email_opt_in", false), NotificationPrefsScale.coerce(root.getInt("digest_interval_hours", NotificationPrefs.DEFAULT.digestIntervalHours)), root.getString("language", null), root.getString("timezone", null), )
    }

    /**
     * Encode [prefs] into the PUT body
     * (`{"email_opt_in": bool, "digest_interval_hours": n,
     * "language": tag-or-null, "timezone": zone-or-null}`).
     */
    fun encode(prefs: NotificationPrefs): String = buildString {
        append("{\"email_opt_in\":").append(prefs.emailOptIn)
        append(",\"digest_interval_hours\":").append(prefs.digestIntervalHours)
        append(",\"language\":").append(prefs.language.orNullLiteral())
        append(",\"timezone\":").append(prefs.timeZone.orNullLiteral())
        append('}')
    }

    /** JSON-quote [value], or the bare `null` literal when it's absent. */
    private fun String?.orNullLiteral(): String = if (this == null) "null" else "\"" + escaped() + "\""

    /**
     * Minimal JSON string escaping: quotes and backslashes are escaped, newlines
     * and carriage returns are dropped.
     */
    private fun String.escaped(): String = buildString(length + 2) {
        for (ch in this@escaped) when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("")
            '\r' -> append("")
            else -> append(ch)
        }
    }
}
