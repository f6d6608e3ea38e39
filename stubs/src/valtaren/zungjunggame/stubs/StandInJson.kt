// STAND-IN: part of the stand-in game server in stubs/ (not the real server). Test sources only.
package valtaren.zungjunggame.stubs

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import valtaren.zungjunggame.net.AuthJson

/**
 * JSON for the stand-in server: answers are written from maps and lists, requests are read with
 * libGDX's [JsonReader] as the client's own parsers do.
 */
internal object StandInJson {

    /** Writes maps, lists, strings, numbers, booleans and null; map order is kept. */
    fun write(value: Any?): String = buildString { writeTo(this, value) }

    fun read(body: String?): JsonValue? =
        if (body.isNullOrBlank()) null else runCatching { JsonReader().parse(body) }.getOrNull()

    private fun writeTo(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> out.append(AuthJson.quote(value))
            is Boolean, is Int, is Long -> out.append(value)
            is Double -> out.append(if (value.isFinite()) value.toString() else "null")
            is Number -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, v) in value) {
                    if (!first) out.append(',')
                    first = false
                    out.append(AuthJson.quote(k.toString())).append(':')
                    writeTo(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                var first = true
                for (v in value) {
                    if (!first) out.append(',')
                    first = false
                    writeTo(out, v)
                }
                out.append(']')
            }
            is IntArray -> writeTo(out, value.toList())
            else -> out.append(AuthJson.quote(value.toString()))
        }
    }
}
