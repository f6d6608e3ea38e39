/*
 * Draws curved connector lines on the table by bending a quadratic Bézier between two points and
 * tracing it with short rotated quads cut from a shared white-pixel texture. computeArc builds the
 * curve, and drawArc draws it twice: first a wide translucent halo, then a narrower core.
 * drawQuadraticCurve samples the curve into straight pieces, and drawThickSegment turns each piece
 * into one rotated quad. Each call tints the batch, and drawArc resets the tint to white when it
 * finishes.
 */
package valtaren.zungjunggame.render.table

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.assets.WhitePixel
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * White-pixel rotated quads sampled along a quadratic Bézier.
 */
class ConnectorCurveDrawer : Disposable {

    /**
     * The outer halo width is thickness times outerThicknessMultiplier. bendFraction scales the
     * control-point offset by the chord length, and segments sets how many straight pieces
     * approximate the curve.
     */
    data class CurveStyle(
        val outerColor: Color,
        val coreColor: Color,
        val thickness: Float = 2.5f,
        val outerThicknessMultiplier: Float = 2.4f,
        val bendFraction: Float = 0.22f,
        val segments: Int = 36,
    ) {
        companion object {
            /**
             * Of the presets here, this is the only one that forWinOnDiscard never returns.
             */
            val CLAIM_DISCARD = CurveStyle(
                outerColor = Color(1f, 0.92f, 0.45f, 0.22f),
                coreColor = Color(1f, 0.96f, 0.7f, 0.48f),
                thickness = 2f,
            )
            /** A win on a discard that neither came from nor went to the player. */
            val WIN_ON_DISCARD = CurveStyle(
                outerColor = Color(1f, 0.35f, 0f, 0.35f),
                coreColor = Color(1f, 0.42f, 0.06f, 0.85f),
                thickness = 2.5f,
            )
            /** The player won on a discard: green. */
            val WIN_ON_DISCARD_PLAYER = CurveStyle(
                outerColor = Color(0.12f, 0.85f, 0.32f, 0.38f),
                coreColor = Color(0.35f, 1f, 0.5f, 0.88f),
                thickness = 2.5f,
            )
            /** Opponent won off our discard: red. */
            val WIN_ON_DISCARD_AGAINST_PLAYER = CurveStyle(
                outerColor = Color(0.9f, 0.15f, 0.12f, 0.4f),
                coreColor = Color(1f, 0.28f, 0.22f, 0.88f),
                thickness = 2.5f,
            )

            /**
             * The winner is checked first, so if the player is both winnerSeat and winSource, the
             * result is green rather than red.
             */
            fun forWinOnDiscard(winnerSeat: Int, winSource: Int, playerSeat: Int): CurveStyle =
                when {
                    winnerSeat == playerSeat -> WIN_ON_DISCARD_PLAYER
                    winSource == playerSeat -> WIN_ON_DISCARD_AGAINST_PLAYER
                    else -> WIN_ON_DISCARD
                }
        }
    }

    data class QuadraticBezier(
        val x0: Float,
        val y0: Float,
        val cx: Float,
        val cy: Float,
        val x1: Float,
        val y1: Float,
    ) {
        /**
         * Same formula that drawQuadraticCurve computes inline: t=0 gives (x0,y0) and t=1 gives
         * (x1,y1).
         */
        fun evaluate(t: Float): Pair<Float, Float> {
            val omt = 1f - t
            val x = omt * omt * x0 + 2f * omt * t * cx + t * t * x1
            val y = omt * omt * y0 + 2f * omt * t * cy + t * t * y1
            return x to y
        }
    }

    /**
     * Read through WhitePixel.get() on every access; this class does not own or release it.
     */
    val whitePixel: Texture get() = WhitePixel.get()

    companion object {
        // Degrees per radian, because SpriteBatch.draw takes its rotation in degrees.
        private const val RAD_TO_DEG = 57.29578f

        /**
         * Control point is offset **toward** [centerRefX], [centerRefY],
         * perpendicular to the chord, so the arc bows toward that point.
         */
        fun computeArc(
            x0: Float,
            y0: Float,
            x1: Float,
            y1: Float,
            centerRefX: Float,
            centerRefY: Float,
            bendFraction: Float = 0.22f,
        ): QuadraticBezier? {
            val chordLen = hypot(x1 - x0, y1 - y0)
            // Near-degenerate chords give null, and drawArc then draws nothing.
            if (chordLen < 1f) return null
            val midX = (x0 + x1) * 0.5f
            val midY = (y0 + y1) * 0.5f
            // Unit normal, the chord rotated 90° counter-clockwise; for a chord from (0,0) to
            // (10,0) it is (0,1).
            var nx = -(y1 - y0) / chordLen
            var ny = (x1 - x0) / chordLen
            val toCenterX = centerRefX - midX
            val toCenterY = centerRefY - midY
            val dot = toCenterX * nx + toCenterY * ny
            // The negated test also flips on NaN. A centre exactly on the chord's line gives dot
            // 0, so the normal is kept.
            if (!(dot >= 0f)) {
                nx = -nx
                ny = -ny
            }
            // Chord 10 with fraction 0.22 puts the control point 2.2 from the midpoint; the
            // curve's apex at t=0.5 sits halfway there, 1.1 out.
            val bend = chordLen * bendFraction
            val cpx = midX + nx * bend
            val cpy = midY + ny * bend
            return QuadraticBezier(x0, y0, cpx, cpy, x1, y1)
        }
    }

    fun drawArc(
        batch: SpriteBatch,
        x0: Float, y0: Float,
        x1: Float, y1: Float,
        centerRefX: Float,
        centerRefY: Float,
        style: CurveStyle,
        overrideThickness: Float? = null,
    ) {
        val bezier = computeArc(x0, y0, x1, y1, centerRefX, centerRefY, style.bendFraction) ?: return
        val thick = overrideThickness ?: style.thickness
        // With defaults, thickness 2.5 gives a 6-unit halo.
        val outerW = thick * style.outerThicknessMultiplier
        // Halo first so the core is drawn over it.
        drawQuadraticCurve(batch, bezier, outerW, style.outerColor, style.segments)
        drawQuadraticCurve(batch, bezier, thick, style.coreColor, style.segments)
        // Resets the tint so later draws on this batch are not coloured.
        batch.color = Color.WHITE
    }

    fun drawQuadraticCurve(
        batch: SpriteBatch,
        bezier: QuadraticBezier,
        thickness: Float,
        color: Color,
        segments: Int = 36,
    ) = drawQuadraticCurve(
        batch,
        bezier.x0,
        bezier.y0,
        bezier.cx,
        bezier.cy,
        bezier.x1,
        bezier.y1,
        thickness,
        color,
        segments,
    )

    fun drawQuadraticCurve(
        batch: SpriteBatch,
        x0: Float, y0: Float,
        cx: Float, cy: Float,
        x1: Float, y1: Float,
        thickness: Float,
        color: Color,
        segments: Int = 36,
    ) {
        batch.color = color
        // Zero or negative counts become one piece, a straight line from start to end.
        val segs = segments.coerceAtLeast(1)
        var prevX = x0
        var prevY = y0
        // Starts at i=1 because prev already holds the t=0 point; the last sample lands exactly on
        // t=1.
        for (i in 1..segs) {
            val t = i / segs.toFloat()
            val tR = 1f - t
            val nextX = tR * tR * x0 + 2f * tR * t * cx + t * t * x1
            val nextY = tR * tR * y0 + 2f * tR * t * cy + t * t * y1
            drawThickSegment(batch, prevX, prevY, nextX, nextY, thickness)
            prevX = nextX
            prevY = nextY
        }
    }

    fun drawThickSegment(
        batch: SpriteBatch,
        x0: Float, y0: Float,
        x1: Float, y1: Float,
        thickness: Float,
    ) {
        val dx = x1 - x0
        val dy = y1 - y0
        val len = hypot(dx, dy)
        // Pieces under a quarter unit are dropped rather than drawn as slivers.
        if (len < 0.25f) return
        val angleDeg = atan2(dy, dx) * RAD_TO_DEG
        val half = thickness * 0.5f
        // The quad starts at (x0, y0-half) with its origin at (0, half), so the rotation pivots at
        // the segment start, centred across the thickness; it stretches a single texel to len by
        // thickness.
        batch.draw(
            whitePixel, x0, y0 - half, 0f, half,
            len, thickness, 1f, 1f, angleDeg,
            0, 0, 1, 1, false, false,
        )
    }

    /**
     * Empty because the only texture used comes from WhitePixel.
     */
    override fun dispose() {
        // The white pixel texture is not owned here.
    }
}
