/*
 * Bundles what the score breakdown panel is measured from: hand score details and texts,
 * settlement and rating lines, an optional comparison, a primary and optional secondary action,
 * screen size, fold progress and a park point.
 */
package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.engine.HandScoreDetails
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.render.online.RatingSeatLine

/**
 * As a data class, inputs with equal fields are equal, and copy() can change one field alone.
 */
data class ScoreBreakdownMeasureInput(
    val details: HandScoreDetails,
    val headline: String,
    val gameResult: String?,
    /** 对局用时。 */
    val durationLabel: String? = null,
    val settlement: List<SettlementSeatLine>,
    val ratingLines: List<RatingSeatLine>,
    val comparison: ShadowRankedComparison?,
    val primaryAction: HandEndAction,
    val primaryLabel: String,
    val secondaryAction: HandEndAction?,
    val secondaryLabel: String,
    /** 是否展示操作按钮。 */
    val showActions: Boolean,
    /** 格局明细表开关（默认 true）。 */
    val showScoreTable: Boolean = true,
    val primaryEnabled: Boolean,
    val primaryTimeLeftMs: Long?,
    val screenW: Float,
    val screenH: Float,
    val foldProgress: Float,
    val parkX: Float,
    val parkY: Float,
)
