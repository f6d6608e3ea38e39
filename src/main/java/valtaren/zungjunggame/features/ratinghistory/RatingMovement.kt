package valtaren.zungjunggame.features.ratinghistory

/** Direction of a rounded rating change. */
enum class RatingMovement {
    /**
     * Up when the rounded change is positive.
     */
    Up,
    Down,
    /**
     * Flat when the rounded change is exactly zero.
     */
    Flat,
}
