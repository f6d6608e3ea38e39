package valtaren.zungjunggame.features.leaderboard

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget
import valtaren.zungjunggame.ui.stack.Route

/**
 * The leaderboard card's action codec: the deck window load
 * and a row tap (history target) are ids with payload; the
 * backdrop maps to Back and the back key dismisses the board.
 */
object LeaderboardActions : RouteActions {
    /**
     * Ids must stay distinct; toIntent dispatches on them and any unmatched id yields no intent.
     */
    const val LOAD_WINDOW = "leaderboard.loadWindow"
    const val OPEN_RATING_HISTORY =
        "leaderboard.ratingHistory"
    const val DISMISS = "leaderboard.dismiss"
    const val KEY_OFFSET = "offset"
    const val KEY_HISTORY_ID = "historyId"

    fun loadWindow(offset: Int): ComponentAction =
        ComponentAction(
            LOAD_WINDOW,
            mapOf(KEY_OFFSET to offset),
        )

    fun ratingHistory(
        historyId: String,
    ): ComponentAction =
        ComponentAction(
            OPEN_RATING_HISTORY,
            mapOf(KEY_HISTORY_ID to historyId),
        )

    /**
     * A modal verdict's generic UI action contribution: a
     * bare close, or a tapped history row that should push
     * its target.
     */
    fun actionFor(
        verdict: ModalVerdict,
    ): ComponentAction? =
        when {
            // Close is checked first, so a verdict that both closes and selects a row only
            // dismisses.
            verdict.close -> ComponentAction(DISMISS)
            verdict.selectedId != null ->
                ratingHistory(verdict.selectedId)
            else -> null
        }

    override fun toIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? =
        when (action.id) {
            // A payload missing the id or holding a non-string drops the tap instead of opening an
            // empty target.
            OPEN_RATING_HISTORY ->
                (action.payload[KEY_HISTORY_ID]
                        as? String)?.let {
                    Intent.OpenRatingHistory(
                        RatingHistoryTarget
                            .Player(it),
                    )
                }
            DISMISS -> Intent.LeaderboardDismiss
            LOAD_WINDOW -> {
                // The offset must arrive as an Int; any other payload type yields no load intent.
                val offset =
                    action.payload[KEY_OFFSET] as? Int
                offset?.let {
                    Intent.LoadLeaderboardWindow(it)
                }
            }
            else -> null
        }

    /**
     * A backdrop tap goes through generic Back, while the back key dismisses the board directly.
     */
    override fun outside(): Intent = Intent.Back

    override fun back(route: Route): Intent =
        Intent.LeaderboardDismiss
}
