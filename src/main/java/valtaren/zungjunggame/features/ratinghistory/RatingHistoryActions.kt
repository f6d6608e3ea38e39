package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * The dismiss component and `Back` map to [Intent.RatingHistoryDismiss]; any other component id maps
 * to no intent.
 */
object RatingHistoryActions : RouteActions {
    const val DISMISS: String = "ratingHistory.dismiss"

    override fun outside(): Intent? = super.outside()

    /**
     * Only the dismiss id maps to an intent; every other component action is ignored.
     */
    override fun toIntent(route: Route, action: ComponentAction): Intent? =
        if (action.id == DISMISS) Intent.RatingHistoryDismiss else null

    /**
     * Back always dismisses, whatever the route.
     */
    override fun back(route: Route): Intent = Intent.RatingHistoryDismiss
}
