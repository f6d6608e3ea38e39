package valtaren.zungjunggame.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthRefreshGateTest {

    private val user = AuthUser("u1", "Mei", emptyList(), null, null, null, null)

    @Test
    fun laterRequestJoinsTheOneInFlight() {
        val presented = mutableListOf<String>()
        var finish: ((Result<AuthLogin>) -> Unit)? = null
        val gate = AuthRefreshGate { token, done -> presented += token; finish = done }
        val got = mutableListOf<String>()

        gate.request("r1") { got += "first:" + it.getOrThrow().token }
        gate.request("r1") { got += "second:" + it.getOrThrow().token }
        assertTrue(gate.inFlight)
        assertEquals(listOf("r1"), presented)

        finish!!(Result.success(AuthLogin("t2", "r2", user)))
        assertEquals(listOf("first:t2", "second:t2"), got)
        assertFalse(gate.inFlight)

        // Once settled, the next request presents its token again.
        gate.request("r2") { }
        assertEquals(listOf("r1", "r2"), presented)
    }
}
