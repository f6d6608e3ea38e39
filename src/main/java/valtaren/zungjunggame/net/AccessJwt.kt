/*
 * Returns the `exp` claim as epoch seconds by Base64url-decoding the token's second dot-separated
 * segment and parsing it as JSON.
 */
package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Minimal access-JWT `exp` reader (no signature verification).
 */
object AccessJwt {
    fun expiresAtEpochSeconds(token: String): Long? {
        val parts = token.split('.')
        if (parts.size < 2) return null
        val payload = Base64Url.decodeToString(parts[1]) ?: return null
        return try {
            val root: JsonValue? = JsonReader().parse(payload)
            if (root == null) return null
            val expNode = root.get("exp") ?: return null
            when {
                expNode.isNumber -> expNode.asLong()
                // A string claim such as "1700" becomes 1700, and a non-numeric string gives null.
                expNode.isString -> expNode.asString().toLongOrNull()
                else -> null
            }
        } catch (e: Exception) {
            // Malformed JSON or a failed conversion gives null instead of throwing.
            null
        }
    }
}
