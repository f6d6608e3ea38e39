package valtaren.zungjunggame.net

/** Per-tile finding. */
enum class RatingTileStatus {
    /** The tile has coverage; the candle list may still be empty. */
    Covered,
    /** Entirely before the seat's first published period. */
    BeforeHistory,
    /** Entirely after the seat's last published period. */
    AfterHistory,
    /** No coverage is available for this tile. */
    Unavailable,
}
