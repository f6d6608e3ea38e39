/*
 * Holds the score breakdown panel's colors and text helpers; Int colors, signed deltas and pattern
 * names go through HandsTablePalette, Double colors use this object's delta colors, and rating
 * lines become localized text via L10n with MatchHistoryFormat labels.
 */
package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Color
import valtaren.zungjunggame.engine.HandScoreComponent
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.render.online.RatingSeatLine
import valtaren.zungjunggame.render.ui.HandsTablePalette

object ScoreBreakdownPalette {
    val PANEL_FILL = Color(0.06f, 0.1f, 0.09f, 0.97f)
    val PANEL_RIM = Color(0.93f, 0.9f, 0.8f, 0.55f)
    /**
     * The _GRAB pair swaps in a brown fill and a near-opaque yellow rim (alpha 0.92 against 0.55).
     */
    val PANEL_FILL_GRAB = Color(0.32f, 0.22f, 0.18f, 0.97f)
    val PANEL_RIM_GRAB = Color(1f, 0.92f, 0.45f, 0.92f)
    val TEXT_IVORY = Color(0.96f, 0.94f, 0.88f, 1f)
    val TEXT_MUTED = Color(0.75f, 0.78f, 0.72f, 0.9f)
    val PATTERN_NAME = Color(0.92f, 0.92f, 0.88f, 1f)
    val PATTERN_SCORE = Color(0.95f, 0.93f, 0.82f, 1f)
    val TOTAL_GOLD = Color(1f, 0.92f, 0.55f, 1f)
    val SETTLE_NAME = Color(0.82f, 0.85f, 0.8f, 1f)
    val SETTLE_BEFORE = Color(0.68f, 0.72f, 0.66f, 0.9f)
    val SETTLE_AFTER = Color(0.88f, 0.9f, 0.84f, 1f)
    val DELTA_POS = Color(0.55f, 0.95f, 0.65f, 1f)
    val DELTA_NEG = Color(1f, 0.55f, 0.5f, 1f)
    val DELTA_ZERO = Color(0.85f, 0.88f, 0.82f, 1f)

    fun valueColor(v: Int): Color = HandsTablePalette.valueColor(v)

    /**
     * Example: 0.5 gives DELTA_POS, -0.5 DELTA_NEG; 0.0, -0.0 and NaN fail both tests and get
     * DELTA_ZERO.
     */
    fun valueColor(v: Double): Color =
        when {
            v > 0 -> DELTA_POS
            v < 0 -> DELTA_NEG
            else -> DELTA_ZERO
        }

    fun formatSignedDelta(v: Int): String = HandsTablePalette.formatSignedDelta(v)

    fun patternDisplayName(c: HandScoreComponent): String = HandsTablePalette.componentName(c)

    /**
     * Pending is checked first, so a pending human line shows only the pending text; the human
     * text omits the name.
     */
    fun ratingDisplayText(line: RatingSeatLine): String =
        when {
            line.pending -> L10n.get("history.rating_pending")
            line.isHuman ->
                L10n.format(
                    "hand.rating_self",
                    MatchHistoryFormat.ratingLabel(line.oldRating),
                    MatchHistoryFormat.ratingLabel(line.newRating),
                    formatSignedDelta(line.delta),
                )
            else ->
                L10n.format(
                    "hand.rating_line",
                    line.name,
                    MatchHistoryFormat.ratingLabel(line.oldRating),
                    MatchHistoryFormat.ratingLabel(line.newRating),
                    formatSignedDelta(line.delta),
                )
        }
}
