/*
 * Checks that AccessJwt.expiresAtEpochSeconds reads the exp claim from the middle segment of a
 * dot-separated token. The claim may be a JSON number or a numeric string, and the method yields
 * null instead of throwing when the claim, the Base64url encoding or the payload segment is
 * missing.
 */
package valtaren.zungjunggame.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Base64

class AccessJwtTest {

    /**
     * Builds header.payload.sig from unpadded Base64url segments; only the payload carries data,
     * and the signature is the literal text sig.
     */
    private fun jwt(payload: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." +
            enc.encodeToString(payload.toByteArray()) + ".sig"
    }

    @Test
    fun expReadsFromNumberOrString() {
        assertEquals(1_700_000_000L, AccessJwt.expiresAtEpochSeconds(jwt("""{"sub":"u1","exp":1700000000}""")))
        assertEquals(1_700_000_001L, AccessJwt.expiresAtEpochSeconds(jwt("""{"exp":"1700000001"}""")))
        // No exp, a payload that is not Base64url, or no payload segment at all.
        assertNull(AccessJwt.expiresAtEpochSeconds(jwt("""{"sub":"u1"}""")))
        assertNull(AccessJwt.expiresAtEpochSeconds("a.*not-base64*.c"))
        assertNull(AccessJwt.expiresAtEpochSeconds("opaque"))
    }
}
