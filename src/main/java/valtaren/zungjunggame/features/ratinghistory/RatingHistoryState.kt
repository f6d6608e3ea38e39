/*
 * Pairs a history target with an optional window and level, both null until supplied.
 */
package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

data class RatingHistoryState(
    val target: RatingHistoryTarget,
    val window: RatingHistoryWindow? = null,
    val level: Int? = null,
)
