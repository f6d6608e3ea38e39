package valtaren.zungjunggame.features.score

import valtaren.zungjunggame.engine.HandScoreDetails
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.render.online.RatingSeatLine

/**
 * Everything the score breakdown overlay shows for one finished hand. Only details, headline,
 * settlement and the primary action are required; every other field defaults to showing actions
 * and table, enabled, with no extras.
 */
data class ScoreBreakdownContent(
    val details: HandScoreDetails,
    val headline: String,
    val settlement: List<SettlementSeatLine>,
    val primaryAction: HandEndAction,
    val primaryLabel: String,
    /** False hides the action buttons. */
    val showActions: Boolean = true,
    /** False disables the primary button. */
    val primaryEnabled: Boolean = true,
    /** Countdown remaining for the primary action, or null. */
    val primaryTimeLeftMs: Long? = null,
    /** False hides the score table. */
    val showScoreTable: Boolean = true,
    /** Per-seat rating change lines. */
    val ratingLines: List<RatingSeatLine> = emptyList(),
    /** Optional secondary button. */
    val secondaryAction: HandEndAction? = null,
    val secondaryLabel: String? = null,
    /** Game result summary. */
    val gameResult: String? = null,
    /** Game duration label. */
    val durationLabel: String? = null,
    /** Shadow-ranked comparison rows. */
    val comparison: ShadowRankedComparison? = null,
)
