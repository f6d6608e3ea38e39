package valtaren.zungjunggame.net

import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue

/**
 * Encodes the auth request bodies and decodes the auth responses with libGDX [JsonReader].
 *
 * Wire shapes: a login is `{"token", "refresh_token", "user"}`; a user is `{"id",
 * "display_name", "statuses", "elo_rating", "alias_customized_at", "starting_level",
 * "starting_level_set_at"}`; an error body is `{"error": message, "code": code}`.
 */
object AuthJson {

    /** The JSON string literal for [value], quotes included. */
    fun quote(value: String): String = buildString(value.length + 2) {
        append('"')
        // Quotes, backslashes and the short-escape controls get two-character escapes.
        for (ch in value) when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            // Other control characters have no short escape and go out as \u00XX.
            else -> if (ch < ' ') append(String.format("\\u%04x", ch.code)) else append(ch)
        }
        append('"')
    }

    fun refreshRequestBody(refreshToken: String): String =
        """{"refresh_token":${quote(refreshToken)}}"""

    fun googleChallengeRequestBody(clientId: String, verifierHash: String): String =
        """{"client_id":${quote(clientId)},"verifier_hash":${quote(verifierHash)}}"""

    fun googleExchangeRequestBody(verifier: String, idToken: String): String =
        """{"verifier":${quote(verifier)},"id_token":${quote(idToken)}}"""

    fun patchMeRequestBody(displayName: String): String =
        """{"display_name":${quote(displayName)}}"""

    fun startingLevelRequestBody(level: String): String =
        """{"starting_level":${quote(level)}}"""

    /**
     * The server's `error` text, or [fallback] when the body is empty, is not JSON, or carries no
     * non-blank `error` string.
     */
    fun parseErrorMessage(body: String?, fallback: String): String =
        errorField(body, "error")?.takeIf { it.isNotBlank() } ?: fallback

    /** The machine-readable `code` of an error body; null when there is none. */
    fun parseErrorCode(body: String?): String? = errorField(body, "code")

    /** Throws IllegalArgumentException on an empty body or a missing token, refresh token or user. */
    fun parseLogin(body: String): AuthLogin {
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty login response")
        return AuthLogin(
            token = requiredString(root, "token"),
            refreshToken = requiredString(root, "refresh_token"),
            user = parseUser(root.get("user") ?: throw IllegalArgumentException("missing user")),
        )
    }

    /** The body is the user object itself. */
    fun parseMe(body: String): AuthUser =
        parseUser(JsonReader().parse(body) ?: throw IllegalArgumentException("empty user response"))

    fun parseGoogleChallenge(body: String): GoogleChallenge {
        val root = JsonReader().parse(body) ?: throw IllegalArgumentException("empty challenge response")
        // The field is required. Its numeric value is read with asLong.
        val expires = root.get("expires_in_seconds") ?: throw IllegalArgumentException("missing expires_in_seconds")
        return GoogleChallenge(nonce = requiredString(root, "nonce"), expiresInSeconds = expires.asLong())
    }

    /**
     * Only id and display_name are required. Missing or JSON-null optional fields read as null,
     * and missing statuses as an empty list.
     */
    internal fun parseUser(value: JsonValue): AuthUser {
        val statuses = mutableListOf<String>()
        // JSON null or a missing field gives no child, so statuses stays empty. Elements are
        // walked through the child/next links.
        var status = value.get("statuses")?.takeUnless { it.isNull }?.child
        while (status != null) {
            statuses.add(status.asString())
            status = status.next
        }
        return AuthUser(
            id = requiredString(value, "id"),
            displayName = requiredString(value, "display_name"),
            statuses = statuses,
            eloRating = value.get("elo_rating")?.takeUnless { it.isNull }?.asDouble(),
            aliasCustomizedAt = optionalString(value, "alias_customized_at"),
            startingLevel = optionalString(value, "starting_level"),
            startingLevelSetAt = optionalString(value, "starting_level_set_at"),
        )
    }

    private fun requiredString(value: JsonValue, name: String): String =
        optionalString(value, name) ?: throw IllegalArgumentException("missing $name")

    private fun optionalString(value: JsonValue, name: String): String? {
        val field = value.get(name) ?: return null
        // A JSON null reads as null rather than as a string.
        return if (field.isNull) null else field.asString()
    }

    /** Any body that does not parse to an object with a string [name] gives null. */
    private fun errorField(body: String?, name: String): String? {
        if (body.isNullOrBlank()) return null
        // Malformed JSON throws from JsonReader and is caught below, giving null.
        return try {
            val root = JsonReader().parse(body) ?: return null
            // A root that is an array or scalar carries no fields, so it gives null.
            if (root.isObject) optionalString(root, name) else null
        } catch (e: Exception) {
            null
        }
    }
}
