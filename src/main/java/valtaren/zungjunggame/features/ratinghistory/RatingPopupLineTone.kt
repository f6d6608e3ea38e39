/*
 * Lists the two tones a popup line can take: context or extreme.
 */
package valtaren.zungjunggame.features.ratinghistory

enum class RatingPopupLineTone {
    Context,
    Extreme,
}
