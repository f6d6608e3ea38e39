/*
 * Sends each account action to the account controller. Sign-in is the exception: it first removes
 * the game menu through the session effects, then starts the signed-out auth flow with consent
 * shown. Any value the controller returns passes straight through.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.online.AccountController

internal class AppAccountEffects(
    private val accountController: AccountController,
    private val signedOutAuth: SignedOutAuth,
    private val sessionEffects: AppSessionEffects,
) : AccountEffects {
    override fun logIn() {
        sessionEffects.removeGameMenu()
        signedOutAuth.start(showConsent = true)
    }

    override fun cancelSignIn() = accountController.cancelSignIn()

    override fun firstLoginSubmit() = accountController.submitFirstLoginAlias()

    override fun firstLoginBack() = accountController.cancelFirstLoginAlias()

    override fun editDisplayName() = accountController.beginAliasEdit()

    override fun saveDisplayName() = accountController.submitAliasEdit()

    override fun cancelDisplayName() = accountController.cancelAliasEdit()

    /**
     * The level string is passed on without being checked here.
     */
    override fun startingLevelPick(level: String) = accountController.setStartingLevel(level)
}
