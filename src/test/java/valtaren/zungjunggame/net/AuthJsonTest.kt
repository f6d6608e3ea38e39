/*
 * Exercises three jobs of AuthJson. It pulls an error message and code out of server bodies, with
 * a caller-supplied fallback. It decodes login and profile responses into AuthUser with its
 * first-login gates. It builds JSON request bodies with escaped strings.
 */
package valtaren.zungjunggame.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthJsonTest {

    @Test
    fun errorBodiesAndCodes() {
        val body = """{"error":"Alias change rate-limited","code":"alias_cooldown"}"""
        assertEquals("Alias change rate-limited", AuthJson.parseErrorMessage(body, "fallback"))
        assertEquals("alias_cooldown", AuthJson.parseErrorCode(body))
        // No usable error text: empty, not JSON, blank, or a body without the key.
        for (bad in listOf(null, "", "<html>502 Bad Gateway</html>", """{"error":"  "}""", """{"code":"x"}""")) {
            assertEquals("Refresh failed (502)", AuthJson.parseErrorMessage(bad, "Refresh failed (502)"))
        }
        // A code is reported only when its own key is present; an error message alone gives null.
        assertNull(AuthJson.parseErrorCode("""{"error":"gone"}"""))
        assertNull(AuthJson.parseErrorCode("not json"))
    }

    @Test
    fun loginUserAndGates() {
        val login = AuthJson.parseLogin(
            """{"token":"a.b.c","refresh_token":"r1","user":{"id":"u1","display_name":"Mei",
               "statuses":["new"],"elo_rating":1512.5,"alias_customized_at":null}}""",
        )
        assertEquals("r1", login.refreshToken)
        assertEquals(listOf("new"), login.user.statuses)
        assertEquals(1512.5, login.user.eloRating!!, 0.0)
        // A null alias_customized_at and absent starting_level fields leave both gates open, so a
        // new user is asked for an alias and a level.
        assertTrue(login.user.needsFirstLoginAlias())
        assertTrue(login.user.needsStartingLevel())
        val set = AuthJson.parseMe(
            """{"id":"u1","display_name":"Mei","alias_customized_at":"2026-01-02T00:00:00Z",
               "starting_level":"intermediate","starting_level_set_at":"2026-01-02T00:00:00Z"}""",
        )
        // With both timestamps present, both gates close.
        assertFalse(set.needsFirstLoginAlias())
        assertFalse(set.needsStartingLevel())
    }

    @Test
    fun requestBodiesQuote() {
        assertEquals("""{"display_name":"a\"b\\c\n"}""", AuthJson.patchMeRequestBody("a\"b\\c\n"))
        assertEquals("{\"refresh_token\":\"r\\u0001\"}", AuthJson.refreshRequestBody("r\u0001"))
    }
}
