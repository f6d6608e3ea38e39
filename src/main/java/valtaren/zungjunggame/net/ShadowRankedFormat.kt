/*
 * Turns shadow ranked values into display text through L10n keys and local number formatting, and
 * keeps no state. Integer scores and rating deltas carry an explicit sign and use a Unicode minus
 * sign rather than a hyphen. ratingValue shows a sign only when the value is negative and drops a
 * zero fraction. Rules labels are delegated to MatchHistoryFormat.
 */
package valtaren.zungjunggame.net

import valtaren.zungjunggame.i18n.L10n
import kotlin.math.abs
import kotlin.math.roundToInt

/** Pure presentation strings for shadow ranked status, score rows, rules, and rating deltas. */
object ShadowRankedFormat {
    fun statusLabel(status: ChallengeStatus): String = when (status) {
        ChallengeStatus.Started -> L10n.get("shadowRanked.status_started")
        ChallengeStatus.Finished -> L10n.get("history.status_finished")
        ChallengeStatus.Abandoned -> L10n.get("shadowRanked.status_abandoned")
        ChallengeStatus.Voided -> L10n.get("shadowRanked.status_voided")
    }

    /**
     * isBot is checked before isYou, so a row with both flags shows the bot label, and a null name
     * gives an empty string.
     */
    fun scoreName(row: ChallengeScoreRow): String = when {
        row.isBot -> L10n.get("shadowRanked.score_bot")
        row.isYou -> L10n.get("shadowRanked.score_you")
        else -> row.name.orEmpty()
    }

    fun attemptName(isBot: Boolean, isYou: Boolean, name: String?): String = when {
        isBot -> L10n.get("shadowRanked.score_bot")
        isYou -> L10n.get("shadowRanked.score_you")
        else -> name.orEmpty()
    }

    fun scoreLine(scores: List<ChallengeScoreRow>): String =
        scores.joinToString(" · ") { "${scoreName(it)} ${signed(it.score)}" }

    fun rulesLabel(rounds: String, allowChicken: Boolean): String =
        MatchHistoryFormat.rulesLabel(rounds, allowChicken)

    fun signedScore(score: Int): String = signed(score)

    /**
     * The value is rounded to hundredths before being split: -1.5 gives 150, then "−1.50"; 2.0
     * gives "2"; and -0.004 rounds to 0, giving "0" with no sign.
     */
    fun ratingValue(value: Double): String {
        val c = (abs(value) * 100.0).roundToInt()
        val whole = c / 100
        val frac = c % 100
        val body = if (frac == 0) whole.toString() else "$whole.${frac.toString().padStart(2, '0')}"
        return if (value < 0.0 && c != 0) "−$body" else body
    }

    fun ratingLabel(delta: Double): String =
        L10n.format("shadowRanked.rating_line", signedRating(delta))

    fun playersLabel(players: Int): String =
        if (players == 1) L10n.get("shadowRanked.players_one")
        else L10n.format("shadowRanked.players_many", players.toString())

    /**
     * Always two decimals: 0.126 gives 13 hundredths, then "+0.13". Anything that rounds to zero
     * prints "0.00" with no sign.
     */
    fun signedRating(value: Double): String {
        val c = (abs(value) * 100.0).roundToInt()
        val body = "${c / 100}.${(c % 100).toString().padStart(2, '0')}"
        return if (c == 0) "0.00" else if (value > 0.0) "+$body" else "−$body"
    }

    private fun signed(value: Int): String = when {
        value > 0 -> "+$value"
        value < 0 -> "−${-value}"
        else -> "0"
    }
}
