package valtaren.zungjunggame.features.ratinghistory

import valtaren.zungjunggame.chart.ChartViewport
import valtaren.zungjunggame.net.RatingHistoryFailure
import valtaren.zungjunggame.net.RatingHistoryPublication
import valtaren.zungjunggame.ui.stack.RatingHistoryTarget

/**
 * Immutable per-frame projection of target, viewport, level, series, phase, publication,
 * failure, and control state.
 */
data class RatingChartRender(
    val target: RatingHistoryTarget,
    val viewport: ChartViewport?,
    val level: Int?,
    val series: RatingChartSeries?,
    val phase: RatingHistoryPhase,
    val publication: RatingHistoryPublication?,
    val failure: RatingHistoryFailure?,
    val controls: RatingHistoryControlsState,
    val popup: RatingHistoryPopup? = null,
    val loadingVisible: Boolean = true,
)
