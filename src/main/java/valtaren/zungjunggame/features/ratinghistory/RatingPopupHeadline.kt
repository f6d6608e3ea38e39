/*
 * A popup headline takes one of two shapes: a single value string, or ratings text with its change
 * and movement.
 */
package valtaren.zungjunggame.features.ratinghistory

sealed interface RatingPopupHeadline {
    data class Value(val value: String) : RatingPopupHeadline
    data class Movement(val ratings: String, val change: String, val movement: RatingMovement) : RatingPopupHeadline
}
