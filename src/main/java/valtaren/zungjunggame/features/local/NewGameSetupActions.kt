/*
 * Maps the setup card's choices to navigation intents in two steps: actionFor turns a verdict's
 * selected id into a component action, and toIntent turns that action's id into an Intent. An id
 * that neither step matches yields null. Tapping outside the card goes Back, while the back
 * gesture cancels the setup.
 */
package valtaren.zungjunggame.features.local

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

object NewGameSetupActions : RouteActions {
    const val START = "setup.start"
    const val CANCEL = "setup.cancel"
    const val ROUNDS = "setup.rounds"
    const val CHICKEN_TOGGLE = "setup.chicken"
    const val CHICKEN_INFO = "setup.chickenInfo"

    /**
     * Only "start", "cancel" and "chicken-info" produce an action; any other selected id, or none,
     * gives null.
     */
    fun actionFor(verdict: NewGameSetupVerdict): ComponentAction? =
        when (verdict.selectedId) {
            "start" -> ComponentAction(START)
            "cancel" -> ComponentAction(CANCEL)
            "chicken-info" -> ComponentAction(CHICKEN_INFO)
            else -> null
        }

    override fun toIntent(route: Route, action: ComponentAction): Intent? =
        when (action.id) {
            START -> Intent.NewGame
            CANCEL -> Intent.Back
            CHICKEN_INFO -> Intent.OpenReference("scoring-chicken-hand")
            else -> null
        }

    override fun outside(): Intent = Intent.Back
    override fun back(route: Route): Intent = Intent.CancelSetup
}
