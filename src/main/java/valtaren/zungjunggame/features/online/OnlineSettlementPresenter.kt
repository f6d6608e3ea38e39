/*
 * Turns a table snapshot's settlement state into the content for the online hand-end score
 * breakdown, and shows or hides the breakdown port to match. buildPresentation is the one assembly
 * path. paintContent and sync both gate it on the settlement's sequencerCaughtUp flag, so no
 * settlement body appears before the server's end sequence catches up. A finished match switches
 * the actions to play-again and return-home and adds the duration. A shadow ranked breakdown, when
 * present, replaces the placement text and rating lines with an opponent comparison.
 */
package valtaren.zungjunggame.features.online

import valtaren.zungjunggame.features.score.ScoreBreakdownContent
import valtaren.zungjunggame.features.score.SettlementSeatLine
import valtaren.zungjunggame.features.score.ShadowRankedComparison
import valtaren.zungjunggame.features.score.ShadowRankedComparisonRow
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.ServerMessageWire
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.render.online.RatingSeatLine
import valtaren.zungjunggame.render.seats.PlayerLabels
import valtaren.zungjunggame.session.hosts.FreePlayBreakdownPort
import valtaren.zungjunggame.session.hosts.MatchPhase
import valtaren.zungjunggame.session.snapshots.TableSnapshot

/** 온라인 정산 화면 조립. */
class OnlineSettlementPresenter(
    private val breakdown: FreePlayBreakdownPort,
) {
    /**
     * Copies the server's challenge breakdown field by field; only the opponent rows are
     * transformed.
     */
    private fun shadowRankedComparison(msg: ServerMessageWire.ChallengeScoreBreakdown) =
        ShadowRankedComparison(
            publicId = msg.publicId,
            playerScore = msg.totalScore,
            ratingBefore = msg.ratingBefore,
            ratingAfter = msg.ratingAfter,
            ratingDelta = msg.ratingDelta,
            comparisons = msg.comparisons.map { c ->
                val named = c.opponentName?.takeIf { it.isNotBlank() }
                ShadowRankedComparisonRow(
                    name = named ?: L10n.get("seat.bot"),
                    isBot = named == null,
                    opponentRating = c.opponentRating,
                    opponentScore = c.opponentScore,
                    delta = c.delta,
                )
            },
        )

    /**
     * Returns null only when the snapshot has no settlement, which sync treats as the cue to hide
     * the breakdown.
     */
    fun buildPresentation(snapshot: TableSnapshot): ScoreBreakdownContent? {
        val settlement = snapshot.settlement ?: return null
        // A null winner maps to -1, which selects the draw headline below.
        val winnerSeat = settlement.winnerSeat ?: -1
        val humanSeat = snapshot.humanSeat
        // The discarder comes from the last score row only, and negative seats count as no
        // discarder.
        val discarderSeat = settlement.scoreRows.lastOrNull()?.discarderSeat?.takeIf { it >= 0 }
        val matchFinished = snapshot.matchPhase == MatchPhase.Finished
        val shadowResult = snapshot.shadowRankedBreakdown?.let { shadowRankedComparison(it) }
        val headline = if (winnerSeat >= 0) {
            PlayerLabels.winHeadline(winnerSeat, discarderSeat, humanSeat)
        } else {
            L10n.get("hand.draw")
        }
        // Placement text and rating lines appear only for a finished match without a shadow
        // comparison; empty placement text becomes null.
        val gameResult =
            if (matchFinished && shadowResult == null) {
                MatchHistoryFormat.placementText(settlement.runningTotals.toIntArray(), humanSeat)
                    .takeIf(String::isNotEmpty)
            } else {
                null
            }
        val durationLabel =
            if (matchFinished) {
                MatchHistoryFormat.durationLabel(settlement.startedAt, settlement.finishedAt)
            } else {
                null
            }
        val (action, label) =
            if (matchFinished) {
                HandEndAction.PlayAgain to L10n.get("hand.play_again")
            } else {
                HandEndAction.NextHand to L10n.get("hand.next")
            }
        val breakdownScoreRows = settlement.scoreRows.lastOrNull()
        val ratingLines: List<RatingSeatLine> =
            if (matchFinished && shadowResult == null) {
                ratingLinesFor(snapshot)
            } else {
                emptyList()
            }
        return ScoreBreakdownContent(
            details = settlement.details,
            headline = headline,
            settlement = SettlementSeatLine.build(breakdownScoreRows, humanSeat),
            primaryAction = action,
            primaryLabel = label,
            showActions = matchFinished || !settlement.readyForNextHand,
            primaryTimeLeftMs = if (matchFinished || settlement.readyForNextHand) {
                null
            } else {
                settlement.nextHandTimeLeftMs
            },
            ratingLines = ratingLines,
            secondaryAction = if (matchFinished) HandEndAction.ReturnHome else null,
            secondaryLabel = if (matchFinished) L10n.get("hand.back_home") else null,
            gameResult = gameResult,
            durationLabel = durationLabel,
            comparison = shadowResult,
        )
    }

    /**
     * Canvas 렌더용. 서버 종국 시퀀서가 따라잡기 전엔 null — 그 전에 정산 본문이 뜨면 안 된다.
     */
    fun paintContent(snapshot: TableSnapshot): ScoreBreakdownContent? {
        val settlement = snapshot.settlement ?: return null
        // A settlement whose sequencer has not caught up paints nothing, even though
        // buildPresentation would return content.
        if (!settlement.sequencerCaughtUp) return null
        return buildPresentation(snapshot)
    }

    fun sync(snapshot: TableSnapshot) {
        val settlement = snapshot.settlement
        // Returns without calling show or hide, so the breakdown keeps its current visibility
        // while the sequencer lags; a missing settlement falls through and hides it.
        if (settlement != null && !settlement.sequencerCaughtUp) return
        val content = buildPresentation(snapshot)
        if (content != null) breakdown.show() else breakdown.hide()
    }

    private fun ratingLinesFor(snapshot: TableSnapshot): List<RatingSeatLine> {
        val settlement = snapshot.settlement ?: return emptyList()
        return RatingSeatLine.build(
            updates = settlement.ratingUpdates,
            humanSeat = snapshot.humanSeat,
            runningTotals = settlement.runningTotals,
        )
    }
}
