/*
 * Turns away-overlay pointer results into component actions and those actions back into intents.
 * Both ways out, tapping resume and going back, end in Intent.AwayResume.
 */
package valtaren.zungjunggame.features.away

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

object AwayActions : RouteActions {

    fun actionFor(verdict: AwayOverlay.PointerResult): ComponentAction? = when (verdict) {
        AwayOverlay.PointerResult.Resume -> ComponentAction(RESUME)
        AwayOverlay.PointerResult.None -> null
    }

    /**
     * Any action id other than RESUME yields no intent.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        RESUME -> Intent.AwayResume
        else -> null
    }

    override fun back(route: Route): Intent = Intent.AwayResume

    const val RESUME = "away.resume"
}
