/*
 * Drives the shadow-ranked attempts and hands clients through in-memory wire objects whose
 * callbacks complete synchronously, so each load's result is readable right after the call. The
 * attempts test checks that ChallengeJson.parseList maps statuses, rating deltas and score rows,
 * and that loadMore appends the page the cursor selects. The hands test checks that parseHands
 * keeps per-hand totals and patterns, leaves absent fields null, and that the client selects the
 * caller's own attempt.
 */
package valtaren.zungjunggame.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChallengeJsonTest {

    /**
     * Page one ends with next_cursor c2 and has_more true. Its second entry omits scores entirely,
     * which must still read as an empty score list.
     */
    private val page1 = """{"challenges":[
        {"public_id":"K7Q2","status":"finished","created_at":"2026-12-01T10:00:00Z","players":3,
         "rating_delta":-4.25,"rounds":"one","allow_chicken":true,
         "scores":[{"name":null,"score":-8,"is_bot":true,"is_you":false},{"name":"Mei","score":8,"is_bot":false,"is_you":true}]},
        {"public_id":"P9X1","status":"started","created_at":"2026-12-02T10:00:00Z","players":1,
         "rounds":"two","allow_chicken":false}],
        "next_cursor":"c2","has_more":true}"""
    /**
     * The last page has a null cursor, has_more false and explicit null scores.
     */
    private val page2 = """{"challenges":[{"public_id":"Z0Z0","status":"voided","created_at":"2026-11-30T10:00:00Z",
        "players":2,"rating_delta":0,"rounds":"one","allow_chicken":false,"scores":null}],"next_cursor":null,"has_more":false}"""

    @Test
    fun attemptsListParsesAndPages() {
        // Serves page1 when the cursor is null and page2 for any cursor, matching how load and
        // loadMore call the wire.
        val api = object : ShadowRankedAttemptsWire {
            override fun list(token: String, limit: Int, cursor: String?, onDone: (Result<ChallengeList>) -> Unit) =
                onDone(runCatching { ChallengeJson.parseList(if (cursor == null) page1 else page2) })
        }
        val client = ShadowRankedAttemptsClient(api)
        client.load("t")
        val first = client.entries[0]
        assertEquals(ChallengeStatus.Finished, first.status)
        assertEquals(-4.25, first.ratingDelta, 0.0)
        assertEquals(listOf(ChallengeScoreRow(null, -8, true, false), ChallengeScoreRow("Mei", 8, false, true)), first.scores)
        assertEquals(ChallengeStatus.Started, client.entries[1].status)
        assertTrue(client.entries[1].scores.isEmpty())
        assertTrue(client.hasMore)

        // loadMore passes the stored cursor c2, so the wire serves page2 and the client appends it
        // after the two entries it already holds.
        client.loadMore("t")
        assertEquals(listOf("K7Q2", "P9X1", "Z0Z0"), client.entries.map { it.publicId })
        assertEquals(ChallengeStatus.Voided, client.entries[2].status)
        assertFalse(client.hasMore)
        assertNull(client.nextCursor)
    }

    @Test
    fun handsDocumentPreselectsOwnAttempt() {
        val doc = """{"attempts":[
            {"seq":1,"is_bot":false,"is_you":false,"name":"Ana","rating":1490.0,"score":12,
             "hands":[{"hand_number":1,"hand_value":25,"winner_seat":0,"discarder_seat":2,
                       "deltas":[75,0,-75,0],"running_totals":[75,0,-75,0],
                       "patterns":[{"id":"all_sequences","points":5}]}]},
            {"seq":2,"is_bot":false,"is_you":true,"score":-3}]}"""
        val client = ShadowRankedHandsClient(object : ShadowRankedHandsWire {
            override fun loadHands(token: String, publicId: String, onDone: (Result<ChallengeHands>) -> Unit) =
                onDone(runCatching { ChallengeJson.parseHands(doc) })
        })
        client.load("t", "K7Q2")
        val attempts = client.document!!.attempts
        // The attempt marked is_you sits at index 1, and loading selects it without any further
        // call.
        assertEquals(1, client.selectedIndex)
        assertEquals(listOf(75, 0, -75, 0), attempts[0].hands!![0].runningTotals)
        assertEquals("all_sequences", attempts[0].hands!![0].patterns[0].id)
        // The caller's own attempt has no hands or rating keys, and both read as null rather than
        // empty.
        assertNull(attempts[1].hands)
        assertNull(attempts[1].rating)
    }
}
