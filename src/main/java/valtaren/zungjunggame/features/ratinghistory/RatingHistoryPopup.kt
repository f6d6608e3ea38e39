/*
 * Describes a popup anchored at an x/y position that shows either a rating candle or a carried
 * rating.
 */
package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.net.RatingCandle

sealed interface RatingHistoryPopup {
    val anchorX: Float
    val anchorY: Float
    /**
     * RatingHistoryTooltip reads null as zero and shifts epoch times by this many minutes.
     */
    val offsetMinutes: Int?

    data class Candle(
        val candle: RatingCandle,
        override val anchorX: Float,
        override val anchorY: Float,
        override val offsetMinutes: Int?,
    ) : RatingHistoryPopup

    data class Carry(
        val carry: RatingCarry,
        override val anchorX: Float,
        override val anchorY: Float,
        override val offsetMinutes: Int?,
    ) : RatingHistoryPopup
}
