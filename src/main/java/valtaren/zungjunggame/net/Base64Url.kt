package valtaren.zungjunggame.net

import java.util.Base64

/** URL-safe Base64 (JWT segments), padding optional. */
object Base64Url {
    /** The UTF-8 text of [value]; null when it is not valid Base64url. */
    fun decodeToString(value: String): String? = try {
        // Malformed UTF-8 becomes replacement characters and does not fail; only bad Base64
        // returns null.
        Base64.getUrlDecoder().decode(value).decodeToString()
    } catch (e: IllegalArgumentException) {
        null
    }
}
