/*
 * Pairs one line of popup text with the tone it is shown in.
 */
package valtaren.zungjunggame.features.ratinghistory

data class RatingPopupLine(
    val text: String,
    val tone: RatingPopupLineTone,
)
