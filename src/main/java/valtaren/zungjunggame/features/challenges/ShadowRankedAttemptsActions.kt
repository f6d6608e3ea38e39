/*
 * Translates the attempts overlay's verdicts into component actions, and those actions into
 * navigation intents. A close verdict wins over any selection, and the load-more sentinel id is
 * checked before any other selected id is taken as a publicId. Dismiss and outside taps go back,
 * while the back gesture sends the dedicated dismiss intent.
 */
package valtaren.zungjunggame.features.challenges

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.stack.Route

object ShadowRankedAttemptsActions : RouteActions {
    const val DISMISS: String = "shadowRankedAttempts.dismiss"
    const val OPEN_HANDS: String = "shadowRankedAttempts.openHands"
    const val LOAD_MORE: String = "shadowRankedAttempts.loadMore"
    const val PUBLIC_ID: String = "publicId"

    /**
     * Order matters: a verdict that both closes and selects yields DISMISS. A selectedId of
     * "shadow_ranked_load_more" becomes LOAD_MORE, and any other non-null id such as "AB12"
     * becomes OPEN_HANDS carrying publicId "AB12".
     */
    fun actionFor(verdict: ModalVerdict): ComponentAction? = when {
        verdict.close -> ComponentAction(DISMISS)
        verdict.selectedId == "shadow_ranked_load_more" ->
            ComponentAction(LOAD_MORE)
        verdict.selectedId != null ->
            ComponentAction(OPEN_HANDS, mapOf(PUBLIC_ID to verdict.selectedId))
        else -> null
    }

    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        DISMISS -> Intent.Back
        LOAD_MORE -> Intent.LoadMoreShadowRankedAttempts
        // A missing or non-String payload value makes the whole result null, so no intent is
        // raised.
        OPEN_HANDS -> (action.payload[PUBLIC_ID] as? String)
            ?.let { Intent.OpenShadowRankedHands(it) }
        else -> null
    }

    override fun outside(): Intent = Intent.Back

    override fun back(route: Route): Intent = Intent.ShadowRankedAttemptsDismiss
}
