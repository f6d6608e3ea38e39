/*
 * Checks that PresenceJson.parseSnapshot fills in defaults for absent optional keys. A queue
 * without a chicken setting reads as QueueChicken.Either, and a cooldown without a reason carries
 * an empty reason string.
 */
package valtaren.zungjunggame.net

import org.junit.Assert.assertEquals
import org.junit.Test

class PresenceJsonTest {

    /** A queue without chicken and a cooldown without reason still parse, with their defaults. */
    @Test
    fun optionalQueueAndCooldownFieldsMayBeMissing() {
        val snapshot = PresenceJson.parseSnapshot(
            """{"online":3,"playing":0,"waiting":1,"self":{"user_id":"u1","display_name":"Mei",
               "activity":"waiting","queue":{"min_other_humans":1,"rounds":"one"},
               "matchmaking_cooldown":{"seconds_remaining":30}}}""",
        )
        val self = snapshot.self!!
        assertEquals(PresenceQueue(1, QueueRounds.One, QueueChicken.Either), self.queue)
        assertEquals(MatchmakingCooldown(30, ""), self.matchmakingCooldown)
    }
}
