/*
 * Holds one startup intent and hands it out at most once.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.input.Intent

internal class PendingStartupIntent(intent: Intent?) {
    private var pending: Intent? = intent

    fun take(
        signedIn: Boolean,
        sessionOwnsDisplay: Boolean,
    ): Intent? {
        val intent = pending ?: return null
        // A blocked call keeps the intent pending, so a later take can still deliver it.
        if (!signedIn || sessionOwnsDisplay) return null
        pending = null
        return intent
    }
}
