package valtaren.zungjunggame.features.ratinghistory

/**
 * Which of the control row's buttons can act.
 */
data class RatingHistoryControlsState(
    val zoomOutEnabled: Boolean = false,
    val zoomInEnabled: Boolean = false,
    val allTimeEnabled: Boolean = false,
    /** Whether the retry control can act. */
    val retryEnabled: Boolean = false
)
