/*
 * Drives the seat-winds scene. present picks a beat by body key, falling back to a still beat that
 * pulses East. update advances a looping rotation clock and the wind labels, and draw lays out the
 * square from measured caption sizes, then paints the table, captions, an optional hand number and
 * the wind labels. ensureArea must set the area before draw, and suspend hides the scene without
 * clearing its clock.
 */
package valtaren.zungjunggame.render.seatwinds

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.seats.PlayerLabels
import valtaren.zungjunggame.render.ui.UiPlate
import valtaren.zungjunggame.render.wallbuild.WallSeatWindLabels
import kotlin.math.max

/**
 * Seat-winds scene: the table square, the seat captions, the hand number and the wind labels,
 * laid out by [SeatWindsLayout] inside the area given to [ensureArea].
 */
class SeatWindsView {

    /**
     * One scratch layout, reused for every caption height measured here.
     */
    private val glyphLayout = GlyphLayout()
    private val ivory = Color(0.96f, 0.94f, 0.88f, 1f)
    private val gold = Color(1f, 0.92f, 0.45f, 1f)

    private var active = false
    private var hasArea = false
    private var areaLeft = 0f
    private var areaBottom = 0f
    private var areaW = 0f
    private var areaH = 0f

    /**
     * Starts as STILL, whose body key is empty, so any other key counts as a change on the first
     * present.
     */
    private var beat: SeatWindsBeat = STILL
    private var elapsed = 0f

    private val windLabels = WallSeatWindLabels()

    fun present(bodyKey: String) {
        val newBeat = SeatWindsBeats.of(bodyKey) ?: STILL
        // Only a new body key restarts the clock and the label animation; presenting the same key
        // again, for example after suspend, resumes where it stopped.
        if (newBeat.bodyKey != beat.bodyKey) {
            elapsed = 0f
            windLabels.reset()
        }
        beat = newBeat
        active = true
    }

    fun suspend() {
        active = false
    }

    fun needsFrames(): Boolean = active && (beat.rotateDeal || beat.pulseEast)

    /** Screen-space scene extent — call **before** [draw]. */
    fun ensureArea(left: Float, bottom: Float, w: Float, h: Float) {
        areaLeft = left
        areaBottom = bottom
        areaW = w
        areaH = h
        // An area of 1 px or less on either axis makes draw skip everything.
        hasArea = w > 1f && h > 1f
    }

    fun update(dtSec: Float) {
        if (!active || dtSec <= 0f) return
        // Without rotation the clock stays still, but the wind labels below still tick.
        if (beat.rotateDeal) {
            elapsed += dtSec
            val loop = SeatWindsMotion.loopSec
            // Wraps rather than resets, keeping the overshoot: with a 4 s loop, 4.3 s becomes 0.3
            // s.
            if (elapsed >= loop) elapsed %= loop
        }
        windLabels.update(dtSec, beat.pulseEast)
    }

    fun draw(batch: SpriteBatch, whitePixel: Texture, alpha: Float) {
        // A near-invisible fade (alpha under 0.01) draws nothing.
        if (!active || !hasArea || alpha < 0.01f) return

        // Without rotation the phase is fixed at zero turns.
        val phase = if (beat.rotateDeal) SeatWindsMotion.phase(elapsed) else SeatWindsMotion.Phase(0, 0f)

        val seatFont = Fonts.small
        val metrics = measureMetrics(seatFont)
        val plan = SeatWindsLayout.plan(
            areaLeft, areaBottom, areaW, areaH,
            rotationTurns = phase.rotationTurns,
            metrics = metrics,
        )
        // A square under 8 px per side is too small to show anything, so nothing is drawn.
        if (plan.squareSide < 8f) return

        drawTable(batch, whitePixel, plan, alpha)
        drawSeatCaptions(batch, seatFont, plan, alpha)
        // The hand number appears only while rotating and only when the phase reports it is at
        // rest.
        if (beat.rotateDeal && phase.atRest) {
            drawHandNumber(batch, seatFont, plan, phase.handNumber, alpha)
        }

        windLabels.draw(
            batch,
            squareLeft = plan.squareLeft,
            squareBottom = plan.squareBottom,
            squareSide = plan.squareSide,
            tableMm = TABLE_MM,
            tileMm = TILE_MM,
            highlightEast = beat.pulseEast,
            alpha = alpha,
            rotationTurns = phase.rotationTurns,
            dimOthers = beat.pulseEast && !beat.rotateDeal,
        )
    }

    /**
     * Finds the widest and tallest of the four seat captions, seats 0 to 3. Width comes from
     * Fonts.textWidth and height from the glyph layout, and the layout uses them to reserve room
     * around the square.
     */
    private fun measureMetrics(font: BitmapFont): SeatWindsLayout.Metrics {
        var seatW = 0f
        var seatH = 0f
        for (seat in 0 until 4) {
            val text = PlayerLabels.relativeName(seat)
            seatW = max(seatW, Fonts.textWidth(font, text))
            glyphLayout.setText(font, text)
            seatH = max(seatH, glyphLayout.height)
        }
        return SeatWindsLayout.Metrics(
            seatGap = Fonts.px(6f),
            pad = Fonts.px(10f),
            seatLabelW = seatW,
            seatLabelH = seatH,
            windInset = Fonts.px(28f),
        )
    }

    private fun drawTable(batch: SpriteBatch, whitePixel: Texture, plan: SeatWindsLayout.Plan, alpha: Float) {
        // Copied because setColor below changes the batch tint, which is restored at the end.
        val prev = batch.color.cpy()
        batch.setColor(0.06f, 0.28f, 0.18f, 0.35f * alpha)
        batch.draw(whitePixel, plan.squareLeft, plan.squareBottom, plan.squareSide, plan.squareSide)
        // The scaled border never goes below 1.5 px.
        val borderPx = Fonts.px(2.5f).coerceAtLeast(1.5f)
        UiPlate.drawFrame(
            batch, whitePixel,
            plan.squareLeft, plan.squareBottom, plan.squareSide, plan.squareSide,
            gold.r, gold.g, gold.b, alpha * 0.55f, borderPx,
        )
        batch.color = prev
    }

    private fun drawSeatCaptions(batch: SpriteBatch, font: BitmapFont, plan: SeatWindsLayout.Plan, alpha: Float) {
        val color = Color(ivory.r, ivory.g, ivory.b, 0.88f * alpha)
        // Each seat entry destructures into its seat index and the caption centre.
        for ((seat, cx, cy) in plan.seats) {
            drawCentered(batch, font, PlayerLabels.relativeName(seat), cx, cy, color)
        }
    }

    private fun drawHandNumber(
        batch: SpriteBatch,
        font: BitmapFont,
        plan: SeatWindsLayout.Plan,
        handNumber: Int,
        alpha: Float,
    ) {
        val text = L10n.format("status.hand", handNumber)
        val color = Color(gold.r, gold.g, gold.b, 0.95f * alpha)
        drawCentered(batch, font, text, plan.tableCx, plan.tableCy, color)
    }

    private fun drawCentered(batch: SpriteBatch, font: BitmapFont, text: String, cx: Float, cy: Float, color: Color) {
        // Empty text is skipped before it is measured.
        if (text.isEmpty()) return
        val w = Fonts.textWidth(font, text)
        glyphLayout.setText(font, text)
        val h = glyphLayout.height
        // Shifted left by half the width and up by half the height, from the point (cx, cy).
        Fonts.drawText(batch, font, text, cx - w * 0.5f, cy + h * 0.5f, color)
    }

    companion object {
        // Table and tile sizes in mm.
        private const val TABLE_MM = 800f
        private const val TILE_MM = 40f

        /**
         * Fallback beat: no rotation and a pulsing East, so draw also dims the other winds.
         */
        private val STILL = SeatWindsBeat("", rotateDeal = false, pulseEast = true)
    }
}
