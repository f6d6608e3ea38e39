package valtaren.zungjunggame.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.stack.OnlineTab

/** The deep link to My Challenges: it opens the Challenges tab once signed in and no game holds the display. */
class DeepLinkTest {
    @Test
    fun myChallengesWaitsForSignInAndAFreeDisplayThenOpensOnce() {
        DeepLink.publish("#my_challenges")
        // Consuming takes the published link, so nothing stays in the launch slot afterwards.
        val pending = PendingStartupIntent(deepLinkStartupIntent(DeepLink.consume()))
        assertNull(DeepLink.launch)
        assertNull(pending.take(signedIn = false, sessionOwnsDisplay = false))
        // Being signed in is not enough: while a session owns the display, the link keeps waiting.
        assertNull(pending.take(signedIn = true, sessionOwnsDisplay = true))
        assertEquals(Intent.OpenOnline(OnlineTab.ShadowRanked), pending.take(signedIn = true, sessionOwnsDisplay = false))
        // Once taken, the link is spent and later takes return null.
        assertNull(pending.take(signedIn = true, sessionOwnsDisplay = false))
        // Any other fragment clears a pending link.
        DeepLink.publish("/MY_CHALLENGES/")
        DeepLink.publish("#elsewhere")
        assertNull(DeepLink.consume())
    }
}
