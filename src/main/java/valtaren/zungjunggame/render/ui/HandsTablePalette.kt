package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import valtaren.zungjunggame.engine.HandScoreComponent
import valtaren.zungjunggame.i18n.L10n

/**
 * Shared colours and pure string rules for the per-hand tables.
 */
object HandsTablePalette {
    /** Primary content on the board. */
    val TEXT_IVORY = Color(0.96f, 0.94f, 0.88f, 1f)
    /** Secondary content. */
    val TEXT_MUTED = Color(0.75f, 0.78f, 0.72f, 0.9f)
    /** Column header text. */
    val TEXT_HEADER = Color.WHITE
    /** Column headers of the bot columns — dimmer than [TEXT_HEADER]. */
    val BOT_HEADER = Color(0.72f, 0.76f, 0.68f, 1f)
    /** Row stripe. */
    val STRIPE = Color(1f, 1f, 1f, 0.05f)
    /** Highlighted row. */
    val HIGHLIGHT = Color(1f, 1f, 1f, 0.08f)
    /** Rule lines. */
    val RULE = Color(0.75f, 0.85f, 0.7f, 0.35f)
    /** A positive value. */
    val DELTA_POS = Color(0.55f, 0.95f, 0.65f, 1f)
    /** A negative value. */
    val DELTA_NEG = Color(1f, 0.55f, 0.5f, 1f)
    /** A zero value. */
    val DELTA_ZERO = Color(0.85f, 0.88f, 0.82f, 1f)

    /** Positive values get a leading "+"; others print as they are. */
    fun formatSignedDelta(v: Int): String = if (v > 0) "+$v" else "$v"

    /**
     * Picks the same sign bands as formatSignedDelta: above zero, below zero, exactly zero.
     */
    fun valueColor(v: Int): Color = if (v > 0) DELTA_POS else if (v < 0) DELTA_NEG else DELTA_ZERO

    /**
     * The score breakdown: "<pattern> (<points>)" for each component,
     * joined by ", ". With no components, a won hand reads [L10n]'s
     * `scores.no_patterns` and any other hand an empty string.
     */
    fun patternsText(components: List<HandScoreComponent>, won: Boolean): String {
        // With no components the won flag decides between the localized placeholder and an empty
        // cell.
        if (components.isEmpty()) return if (won) L10n.get("scores.no_patterns") else ""
        // A single pattern is shown without its points.
        if (components.size == 1) return componentName(components[0])
        // Example: components "A" worth 2 and "B" worth 1 read "A (2), B (1)".
        return components.joinToString(", ") { "${componentName(it)} (${it.points})" }
    }

    /**
     * One component's display name: its id resolved through [L10n],
     * formatted with [HandScoreComponent.formatArgs] when there are any.
     */
    fun componentName(c: HandScoreComponent): String =
        if (c.formatArgs.isEmpty()) L10n.get(c.id) else L10n.format(c.id, *c.formatArgs.toTypedArray())

    /** The winner's label, or the draw label when the hand was not won. */
    fun winnerText(handValue: Int, winnerSeat: Int?, labelAt: (Int) -> String): String =
        if (handValue > 0 && winnerSeat != null) {
            // A hand counts as won only when its value is positive and a winner seat is known;
            // both checks keep this in step with scoreText.
            labelAt(winnerSeat)
        } else {
            // A zero or negative value, or a missing winner, reads as a draw.
            L10n.get("shadowRanked.hands.draw")
        }

    /**
     * The discarder's label, or "—" when there is no discarder or the
     * discarder is the winner.
     */
    fun fromText(winnerSeat: Int?, discarderSeat: Int?, labelAt: (Int) -> String): String =
        if (discarderSeat != null && discarderSeat != winnerSeat) labelAt(discarderSeat) else "\u2014"

    /** The hand value, or "—" when the hand was not won. */
    fun scoreText(handValue: Int, winnerSeat: Int?): String =
        if (handValue > 0 && winnerSeat != null) "$handValue" else "\u2014"
}
