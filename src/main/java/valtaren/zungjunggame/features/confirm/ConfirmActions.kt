package valtaren.zungjunggame.features.confirm

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * The confirm sheet's [RouteActions]: live pointer verdicts (via [GestureBridge]) surface
 * as stable [ComponentAction] ids, mapped to the resolving intent. Outside ≡ Back ≡
 * `confirm.no`.
 */
internal object ConfirmActions : RouteActions {
    /**
     * Maps a live pointer verdict to the component action it represents. Used as the
     * [GestureBridge] mapper for the sheet.
     */
    fun actionFor(verdict: ConfirmOverlay.PointerResult): ComponentAction? =
        when (verdict) {
            // A Confirm verdict surfaces as "confirm.yes", the only id that resolves to a positive
            // answer in toIntent.
            ConfirmOverlay.PointerResult.Confirm ->
                ComponentAction("confirm.yes")
            ConfirmOverlay.PointerResult.Cancel -> ComponentAction("confirm.no")
            // None yields no action, so a pointer that hits neither button produces nothing here.
            ConfirmOverlay.PointerResult.None -> null
        }

    /**
     * Ids other than the two confirm ids resolve to no intent.
     */
    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? =
        when (action.id) {
            "confirm.yes" -> Intent.ConfirmYes
            "confirm.no" -> Intent.ConfirmNo
            else -> null
        }

    // Outside ≡ Back ≡ "No".
    override fun outside(): Intent = Intent.ConfirmNo

    /**
     * Back answers No, the same as a tap outside, so dismissing never confirms.
     */
    override fun back(route: Route): Intent = Intent.ConfirmNo
}
