package valtaren.zungjunggame.app

import valtaren.zungjunggame.online.AccountController
import valtaren.zungjunggame.online.AuthLifecycle

/**
 * The signed-out → Google entry policy. [start] enters the Online module via [enterOnline] when
 * asked to show it, then begins the Google sign-in; if a sign-in is already in flight it only
 * enters the module.
 */
internal class SignedOutAuth(
    private val accountController: AccountController,
    private val enterOnline: () -> Unit,
) {
    /** Decides the signed-out entry path — see the class doc. */
    fun start(showConsent: Boolean) {
        // Checked before any entry so a second tap while the Google flow is pending never starts a
        // parallel sign-in; the module can still be shown.
        if (accountController.lifecycle == AuthLifecycle.SigningIn) {
            // A sign-in is already in flight: no second flow.
            if (showConsent) enterOnline()
            // Returning here skips beginGoogleSignIn, so an in-flight sign-in is never restarted.
            return
        }
        // Enter the module first, then start the sign-in.
        if (showConsent) enterOnline()
        // Runs after enterOnline so the module is on screen before the sign-in flow begins.
        accountController.beginGoogleSignIn()
    }
}
