/*
 * Builds and places the centred turn banner. Its first line is a status chosen by priority from
 * connection state, server feedback, shutdown warnings and whose turn it is, and a countdown line
 * may follow it. `bannerText` combines `statusText` with `formatClock`. `measureBottom` and `draw`
 * both lay that text out with the same wrap width and centre, so the bottom edge one reports
 * matches where the other draws. Both return null for terminal views, and each call overwrites the
 * single shared `glyphLayout`.
 */
package valtaren.zungjunggame.render.table

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.engine.DecisionType
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.seats.PlayerLabels
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.table.TableViewState
import kotlin.math.ceil
import kotlin.math.min

object TurnStatusBanner {
    /**
     * Reused by measureBottom and draw; each call rewrites it with setText and reads its height
     * right away.
     */
    private val glyphLayout = GlyphLayout()

    /**
     * Countdown text for a decision clock. With slack, shows base seconds
     * then slack seconds; base is capped at `baseMs` when it is given.
     */
    fun formatClock(
        remainingMs: Long,
        slackMs: Long?,
        baseMs: Long? = null,
    ): String {
        // Negative remaining time counts as expired. Without slack, seconds round up: 4200 ms
        // shows 5 and 1 ms shows 1, so 0 appears only at expiry.
        val rem = remainingMs.coerceAtLeast(0L)
        if (rem == 0L) return L10n.get("turn.time_expired")
        if (slackMs == null) {
            val secs = ceil(rem / 1000.0).toInt()
            return L10n.format("turn.time_left", secs)
        }
        // Remaining time is read as base first, then slack: base is whatever exceeds the slack.
        // Example: rem 12000, slack 5000 and baseMs 10000 give base 7000 and slack 5000, shown as
        // 7 and 5. rem 3000 with the same slack gives base 0 and slack 3000, shown as 0 and 3.
        val extra = slackMs.coerceAtLeast(0L)
        val rawBase = (rem - extra).coerceAtLeast(0L)
        // don't report more base time than baseMs allows
        val base = baseMs?.let { min(rawBase, it.coerceAtLeast(0L)) } ?: rawBase
        val yo = min(rem, extra)
        return L10n.format("turn.time_left_slack", ceil(base / 1000.0).toInt(), ceil(yo / 1000.0).toInt())
    }

    fun statusText(
        view: TableViewState,
        humanSeat: Int,
        humanDiscarding: Boolean,
        humanClaiming: Boolean,
        connectionStatus: ConnectionStatus = ConnectionStatus.Local,
        feedback: String? = null,
        shutdownPhase: String? = null,
        shutdownMessage: String? = null,
    ): String = when {
        // Branches are checked in order and the first match wins, so a connection problem hides
        // feedback, shutdown warnings and all turn information.
        connectionStatus == ConnectionStatus.ReconnectRequired ->
            L10n.get("online.reconnect_required")
        connectionStatus == ConnectionStatus.Connecting ||
            connectionStatus == ConnectionStatus.Reconnecting ||
            connectionStatus == ConnectionStatus.Disconnected -> L10n.get("online.reconnecting_banner")
        feedback != null -> L10n.format("online.choice_rejected", feedback)
        // Only the exact phase string warning shows here; a null or blank message falls back to
        // the text without a reason.
        shutdownPhase == "warning" ->
            if (shutdownMessage.isNullOrBlank()) L10n.get("online.shutdown_warning")
            else L10n.format("online.shutdown_warning_reason", shutdownMessage)
        // the local human's own turn comes from the flags, not from the decision type
        view.isWaitingForOthers -> L10n.get("turn.waiting_for_others")
        humanClaiming -> L10n.get("turn.your_call")
        humanDiscarding -> L10n.get("turn.your_discard")
        // Reached only when the human is neither claiming nor discarding; it names the current
        // player relative to humanSeat.
        view.decisionType == DecisionType.ActOnHand -> L10n.format(
            "turn.act",
            PlayerLabels.nameForAbsoluteSeat(view.currentPlayer, humanSeat),
        )
        else -> L10n.get("turn.claims_open")
    }

    fun bannerText(
        view: TableViewState,
        humanSeat: Int,
        humanDiscarding: Boolean,
        humanClaiming: Boolean,
        decisionTimeLeftMs: Long? = null,
        decisionSlackMs: Long? = null,
        decisionBaseMs: Long? = null,
        connectionStatus: ConnectionStatus = ConnectionStatus.Local,
        feedback: String? = null,
        shutdownPhase: String? = null,
        shutdownRemainingMs: Long? = null,
        shutdownMessage: String? = null,
    ): String {
        val status = statusText(
            view, humanSeat, humanDiscarding, humanClaiming,
            connectionStatus, feedback, shutdownPhase, shutdownMessage,
        )
        return when {
            // The countdown line is added only while the human has something to decide (a discard,
            // a claim or the act-on-hand panel), and never while waiting for others. The decision
            // clock takes precedence over the shutdown countdown, which is shown without slack.
            decisionTimeLeftMs != null && !view.isWaitingForOthers &&
                (humanDiscarding || humanClaiming || view.isHumanActOnHandPanel) ->
                "$status\n${formatClock(decisionTimeLeftMs, decisionSlackMs, decisionBaseMs)}"
            shutdownPhase == "warning" && shutdownRemainingMs != null ->
                "$status\n${formatClock(shutdownRemainingMs, null)}"
            else -> status
        }
    }

    /*
     * Vertical centre of the banner, shared by `draw`, `measureBottom` and
     * `bottomFor` so they agree on placement. `wallMarkerOccupied` lifts the
     * banner above dead centre by 12% of the screen height.
     */
    private fun centerY(screenH: Float, wallMarkerOccupied: Boolean): Float {
        val base = screenH * 0.5f
        return if (wallMarkerOccupied) base + screenH * 0.12f else base
    }

    /** Bottom edge of a banner whose text stack is `textHeight` tall, as
     *  `textTop - layout.height` computes it. One formula for both paths. */
    fun bottomFor(textHeight: Float, screenH: Float, wallMarkerOccupied: Boolean = true): Float =
        centerY(screenH, wallMarkerOccupied) - textHeight * 0.5f

    fun measureBottom(
        font: BitmapFont,
        view: TableViewState,
        screenW: Float,
        screenH: Float,
        humanSeat: Int,
        humanDiscarding: Boolean,
        humanClaiming: Boolean,
        decisionTimeLeftMs: Long? = null,
        decisionSlackMs: Long? = null,
        decisionBaseMs: Long? = null,
        wallMarkerOccupied: Boolean = true,
        connectionStatus: ConnectionStatus = ConnectionStatus.Local,
        feedback: String? = null,
        shutdownPhase: String? = null,
        shutdownRemainingMs: Long? = null,
        shutdownMessage: String? = null,
    ): Float? {
        // Builds the same text and layout as draw without drawing, so callers can learn the
        // banner's bottom edge first. The 0.42 wrap width and the wrap flag must stay identical to
        // draw's.
        if (view.isTerminal) return null
        val lines = bannerText(
            view, humanSeat, humanDiscarding, humanClaiming,
            decisionTimeLeftMs, decisionSlackMs, decisionBaseMs, connectionStatus, feedback,
            shutdownPhase, shutdownRemainingMs, shutdownMessage,
        )
        val wrapW = screenW * 0.42f
        glyphLayout.setText(font, lines, Color.WHITE, wrapW, Align.center, true)
        return bottomFor(glyphLayout.height, screenH, wallMarkerOccupied)
    }

    /** Returns the bottom edge of the drawn text in the same Y space as `screenH`, or null when terminal. */
    fun draw(
        batch: SpriteBatch,
        font: BitmapFont,
        view: TableViewState,
        screenW: Float,
        screenH: Float,
        humanSeat: Int,
        humanDiscarding: Boolean,
        humanClaiming: Boolean,
        decisionTimeLeftMs: Long? = null,
        decisionSlackMs: Long? = null,
        decisionBaseMs: Long? = null,
        wallMarkerOccupied: Boolean = true,
        connectionStatus: ConnectionStatus = ConnectionStatus.Local,
        feedback: String? = null,
        shutdownPhase: String? = null,
        shutdownRemainingMs: Long? = null,
        shutdownMessage: String? = null,
    ): Float? {
        if (view.isTerminal) return null
        val cx = screenW * 0.5f
        val lines = bannerText(
            view, humanSeat, humanDiscarding, humanClaiming,
            decisionTimeLeftMs, decisionSlackMs, decisionBaseMs, connectionStatus, feedback,
            shutdownPhase, shutdownRemainingMs, shutdownMessage,
        )
        val wrapW = screenW * 0.42f
        glyphLayout.setText(font, lines, Color.WHITE, wrapW, Align.center, true)
        // The text top is half the layout height above centerY, so the returned textTop − height
        // equals centerY − height / 2. That is the same value bottomFor gives measureBottom.
        val textTop = centerY(screenH, wallMarkerOccupied) + glyphLayout.height * 0.5f
        // Align.center centres each line within wrapW, so the layout is placed at the wrap box's
        // left edge, cx − wrapW / 2.
        font.draw(batch, glyphLayout, cx - wrapW * 0.5f, textTop)
        return textTop - glyphLayout.height
    }
}
