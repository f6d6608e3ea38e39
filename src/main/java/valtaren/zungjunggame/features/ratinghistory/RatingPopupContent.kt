/*
 * Pairs a popup headline with its ordered list of text lines.
 */
package valtaren.zungjunggame.features.ratinghistory

internal data class RatingPopupContent(
    val headline: RatingPopupHeadline,
    val lines: List<RatingPopupLine>,
)
