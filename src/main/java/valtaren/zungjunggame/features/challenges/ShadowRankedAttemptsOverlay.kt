package valtaren.zungjunggame.features.challenges

import valtaren.zungjunggame.net.ChallengeEntry
import valtaren.zungjunggame.net.ChallengeStatus
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.ShadowRankedFormat

private fun ChallengeEntry.isFinished(): Boolean = status == ChallengeStatus.Finished

/**
 * Scores count only once finished; an unfinished entry with scores has none shown.
 */
private fun ChallengeEntry.hasScore(): Boolean = isFinished() && scores.isNotEmpty()

/**
 * Example output: "day · players", with " · status" appended only while unfinished, since finished
 * entries show scores.
 */
private fun attemptInlineMeta(entry: ChallengeEntry, nowMs: Long): String = buildString {
    append(MatchHistoryFormat.dayLabel(entry.createdAt, nowMs))
    append(" \u00b7 ").append(ShadowRankedFormat.playersLabel(entry.players))
    if (!entry.isFinished()) append(" \u00b7 ").append(ShadowRankedFormat.statusLabel(entry.status))
}
