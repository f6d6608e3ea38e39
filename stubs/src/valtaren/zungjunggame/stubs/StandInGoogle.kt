// STAND-IN: the stand-in Google sign-in of stubs/ (not Google's). Test sources only.
package valtaren.zungjunggame.stubs

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import valtaren.zungjunggame.platform.GoogleAuthProvider
import valtaren.zungjunggame.platform.postToAppThread

/**
 * The stand-in's ID tokens: `header.payload.signature` like a JWT, signed with a key that only the
 * stand-in holds, so only [StandInServer]'s exchange accepts them.
 */
internal object StandInIdToken {
    const val ISSUER = "stand-in-google"
    const val CLIENT_ID = "stand-in-client.apps.local"
    private val key = "zj-stand-in-sign-in".encodeToByteArray()
    private val enc = Base64.getUrlEncoder().withoutPadding()

    /** An ID token for the account [subject] named [name], carrying [nonce]. */
    fun mint(nonce: String, subject: String, name: String, audience: String = CLIENT_ID): String {
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray())
        val exp = System.currentTimeMillis() / 1000 + 600
        val claims = linkedMapOf<String, Any?>(
            "iss" to ISSUER, "aud" to audience, "sub" to subject, "name" to name,
            "nonce" to nonce, "exp" to exp,
        )
        val payload = enc.encodeToString(StandInJson.write(claims).encodeToByteArray())
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The claims (iss, aud, sub, name, nonce, exp) of a token this stand-in signed; null otherwise. */
    fun verify(token: String): Map<String, String>? {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val json = runCatching { Base64.getUrlDecoder().decode(parts[1]).decodeToString() }.getOrNull()
        val root = StandInJson.read(json) ?: return null
        if (root.getString("iss", "") != ISSUER) return null
        if (root.getLong("exp", 0) < System.currentTimeMillis() / 1000) return null
        return listOf("aud", "sub", "name", "nonce").associateWith { root.getString(it, "") }
    }

    /**
     * HMAC-SHA256 with a shared key; Google's real ID tokens are RS256-signed and checked against
     * Google's public keys.
     */
    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return enc.encodeToString(mac.doFinal(data.encodeToByteArray()))
    }
}

/**
 * Stand-in [GoogleAuthProvider] for the desktop: answers every request with a stand-in ID token for
 * one local account ([subject], [name]) carrying the nonce it was asked for.
 */
class StandInGoogleAuthProvider(
    private val subject: String = System.getProperty("zj.standInAccount") ?: "desktop-" + System.getProperty("user.name", "player"),
    private val name: String = System.getProperty("user.name", "Player"),
) : GoogleAuthProvider {
    override val clientId: String = StandInIdToken.CLIENT_ID
    override val isAvailable: Boolean = true

    override fun requestIdToken(expectedNonce: String?, onDone: (Result<String>) -> Unit) {
        val result = if (expectedNonce.isNullOrBlank()) {
            Result.failure(IllegalStateException("Stand-in sign-in needs the server's nonce"))
        } else {
            Result.success(StandInIdToken.mint(expectedNonce, subject, name))
        }
        postToAppThread { onDone(result) }
    }

    override fun cancel() = Unit

    override fun clearCredentialState() = Unit
}
