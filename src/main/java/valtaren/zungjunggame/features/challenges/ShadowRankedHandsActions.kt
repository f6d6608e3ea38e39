/*
 * Turns modal hit results into intents in two steps: actionFor maps a ModalVerdict to a
 * ComponentAction, and toIntent maps that action's id to an Intent. A chosen attempt's index
 * travels in the action payload under ATTEMPT_INDEX. Back presses and outside taps skip this
 * mapping and return their own intents.
 */
package valtaren.zungjunggame.features.challenges

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.stack.Route

/**
 * Route-owned component-event → intent table for the ranked-hands shadow modal.
 */
object ShadowRankedHandsActions : RouteActions {
    const val DISMISS = "shadowRankedHands.dismiss"
    const val STEP_NEXT = "shadowRankedHands.stepNext"
    const val STEP_PREV = "shadowRankedHands.stepPrev"
    const val TOGGLE_DROPDOWN = "shadowRankedHands.toggleDropdown"
    const val SELECT_ATTEMPT = "shadowRankedHands.selectAttempt"
    const val ATTEMPT_INDEX = "index"

    /** Maps a modal verdict (close or hit control id) to this route's component action. */
    fun actionFor(verdict: ModalVerdict): ComponentAction? {
        // A close takes priority, so a verdict that both closes and hits a control only dismisses.
        if (verdict.close) return ComponentAction(DISMISS)
        when (verdict.selectedId) {
            ShadowRankedHandsControls.NEXT -> return ComponentAction(STEP_NEXT)
            ShadowRankedHandsControls.PREV -> return ComponentAction(STEP_PREV)
            ShadowRankedHandsControls.WHO -> return ComponentAction(TOGGLE_DROPDOWN)
        }
        // Ids not matched above are parsed as attempts: "shadowRankedHands.attempt:3" gives
        // SELECT_ATTEMPT with index 3, while a null or unknown id gives null.
        return ShadowRankedHandsControls.attemptIndex(verdict.selectedId)
            ?.let { ComponentAction(SELECT_ATTEMPT, mapOf(ATTEMPT_INDEX to it)) }
    }

    override fun toIntent(route: Route, action: ComponentAction): Intent? = when (action.id) {
        DISMISS -> Intent.Back
        STEP_NEXT -> Intent.ShadowRankedHandsStep(1)
        STEP_PREV -> Intent.ShadowRankedHandsStep(-1)
        TOGGLE_DROPDOWN -> Intent.ToggleShadowRankedHandsDropdown
        // A missing or non-Int index yields no intent.
        SELECT_ATTEMPT -> (action.payload[ATTEMPT_INDEX] as? Int)
            ?.let { Intent.SelectShadowRankedHandsAttempt(it) }
        else -> null
    }

    /**
     * Back returns ShadowRankedHandsDismiss, whereas the dismiss action and outside taps return
     * Intent.Back.
     */
    override fun back(route: Route): Intent = Intent.ShadowRankedHandsDismiss

    override fun outside(): Intent? = Intent.Back
}
