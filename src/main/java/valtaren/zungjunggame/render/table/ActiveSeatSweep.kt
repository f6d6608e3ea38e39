package valtaren.zungjunggame.render.table

import valtaren.zungjunggame.render.seats.SeatSide
import valtaren.zungjunggame.render.tiles.TileEasing
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Moves a seat's panel rectangle to another seat when the active seat changes: the rectangle
 * turns around the centre while its extents blend from the old seat's to the new one's.
 *
 * If a new seat is sampled while a turn is running, the turn restarts from wherever the
 * rectangle currently stands.
 */
internal class ActiveSeatSweep {
    /** A rectangle as an outward angle plus extents along and away from the centre. */
    private data class SeatPose(val angleDeg: Float, val local: SeatLocal)

    private data class SeatLocal(
        val along0: Float,
        val along1: Float,
        val outInner: Float,
        val outOuter: Float,
    )

    private var shown: SeatPose? = null
    private var fromPose: SeatPose? = null
    private var aimPose: SeatPose? = null
    private var aimSide: SeatSide? = null
    private var elapsedSec = 0f
    private var durationSec = 0f
    private var turning = false

    /** Whether a turn is running — calm draws need this re-sampled. */
    val isTurning: Boolean get() = turning

    /** Ticks a running turn; a finished one lands on its target pose. */
    fun advance(deltaSec: Float) {
        if (!turning || deltaSec <= 0f) return
        elapsedSec += deltaSec
        if (durationSec <= 0f || elapsedSec >= durationSec) {
            turning = false
            aimPose?.let { shown = it }
            fromPose = null
            elapsedSec = 0f
            durationSec = 0f
        }
    }

    /** Drops the turn and every remembered pose — the next sample lands at once. */
    fun snap() {
        turning = false
        elapsedSec = 0f
        durationSec = 0f
        fromPose = null
        aimPose = null
        aimSide = null
        shown = null
    }

    /**
     * The rectangle this seat draws this frame, as four x,y corner pairs.
     *
     * A new seat starts a turn from the currently shown pose; the same seat keeps the running
     * turn but aims it at the panel's current rectangle.
     */
    fun sample(side: SeatSide, panel: FloatArray, panelCx: Float, panelCy: Float, durationSec: Float): FloatArray {
        val target = SeatPose(outwardAngleDeg(side), localOf(side, panel, panelCx, panelCy))
        val turnSec = (durationSec - LEAD_SEC).coerceAtLeast(0f)
        // With no shown pose (first sample, or after snap) the rectangle lands at once with no
        // turn.
        val from = shown ?: return settle(side, target, panelCx, panelCy)

        if (!turning) {
            // When settled on the same seat, the rectangle simply follows the panel as it moves or
            // resizes.
            return if (side == aimSide) {
                settle(side, target, panelCx, panelCy)
            } else {
                startTurn(from, side, target, turnSec, panelCx, panelCy)
            }
        }

        val start = fromPose ?: from
        // A different seat keeps the running turn's aim, so the current visual pose is computed
        // from the old turn before a new one replaces it.
        val aim = if (side == aimSide) target else aimPose ?: target
        // The same seat uses this sample's turn time; another seat uses the running turn's.
        val span = if (side == aimSide) turnSec else this.durationSec
        val u = if (span <= 0f) 1f else TileEasing.easeOutCubic(TileEasing.clamp01(elapsedSec / span))
        val visual = blend(start, aim, u)

        return when {
            // A seat change mid-turn restarts from the blended pose, so the rectangle never jumps
            // back to the old seat.
            side != aimSide -> startTurn(visual, side, target, turnSec, panelCx, panelCy)
            span <= 0f || elapsedSec >= span -> settle(side, target, panelCx, panelCy)
            else -> {
                // The same seat stretches the turn to this sample's time and retargets the current
                // panel rect. The blend stays continuous because it is still measured from the
                // stored start pose.
                this.durationSec = span
                aimPose = target
                shown = visual
                cornersOf(visual, panelCx, panelCy)
            }
        }
    }

    /** A turn begins (or a running one is replaced) at [from]; no time left lands at once. */
    private fun startTurn(
        from: SeatPose,
        side: SeatSide,
        target: SeatPose,
        turnSec: Float,
        panelCx: Float,
        panelCy: Float,
    ): FloatArray {
        // When the flight time is at or under the lead (0.05 s), no time is left for a turn, so it
        // settles at once.
        if (turnSec <= 0f) return settle(side, target, panelCx, panelCy)
        turning = true
        fromPose = from
        aimPose = target
        aimSide = side
        elapsedSec = 0f
        durationSec = turnSec
        // Shown is set to the start so an interrupted turn restarts from here, even if advance
        // runs before the next sample.
        shown = from
        return cornersOf(from, panelCx, panelCy)
    }

    /** The settled rectangle: follow the panel, but keep it as where the next turn departs from. */
    private fun settle(side: SeatSide, target: SeatPose, panelCx: Float, panelCy: Float): FloatArray {
        turning = false
        fromPose = null
        elapsedSec = 0f
        durationSec = 0f
        aimPose = target
        aimSide = side
        shown = target
        return cornersOf(target, panelCx, panelCy)
    }

    private fun blend(a: SeatPose, b: SeatPose, u: Float): SeatPose = SeatPose(
        TileEasing.angleLerpDeg(a.angleDeg, b.angleDeg, u),
        SeatLocal(
            along0 = TileEasing.lerp(a.local.along0, b.local.along0, u),
            along1 = TileEasing.lerp(a.local.along1, b.local.along1, u),
            outInner = TileEasing.lerp(a.local.outInner, b.local.outInner, u),
            outOuter = TileEasing.lerp(a.local.outOuter, b.local.outOuter, u),
        ),
    )

    /** Direction, in degrees, pointing from the centre out toward this seat. */
    private fun outwardAngleDeg(side: SeatSide): Float = when (side) {
        // The outward angle rotates the local frame. At -90° the along axis becomes +x and the
        // outward axis -y, so Bottom's local extents map straight to screen x and y.
        SeatSide.Bottom -> -90f
        SeatSide.Right -> 0f
        SeatSide.Opposite -> 90f
        SeatSide.Left -> 180f
    }

    private fun localOf(side: SeatSide, panel: FloatArray, panelCx: Float, panelCy: Float): SeatLocal {
        // panel is [x, y, w, h].
        val l = panel[0]
        val b = panel[1]
        val r = l + panel[2]
        val t = b + panel[3]
        return when (side) {
            // Outward distances are measured away from the centre, so for Bottom the top edge is
            // inner: panelCy - t. Each side mirrors this so all four seats blend within one frame.
            SeatSide.Bottom -> SeatLocal(l - panelCx, r - panelCx, panelCy - t, panelCy - b)
            SeatSide.Right -> SeatLocal(b - panelCy, t - panelCy, l - panelCx, r - panelCx)
            SeatSide.Opposite -> SeatLocal(panelCx - r, panelCx - l, b - panelCy, t - panelCy)
            SeatSide.Left -> SeatLocal(panelCy - t, panelCy - b, panelCx - r, panelCx - l)
        }
    }

    /** Screen corners, as four x,y pairs, of the rectangle [pose] projects. */
    private fun cornersOf(pose: SeatPose, panelCx: Float, panelCy: Float): FloatArray {
        val rad = pose.angleDeg * PI.toFloat() / 180f
        val outX = cos(rad)
        val outY = sin(rad)
        // Along is outward turned 90° anticlockwise. This keeps along0 < along1 in the same order
        // on every side.
        val alongX = -outY
        val alongY = outX
        val local = pose.local
        val out = FloatArray(8)
        put(out, 0, panelCx, panelCy, alongX, alongY, outX, outY, local.along0, local.outInner)
        put(out, 2, panelCx, panelCy, alongX, alongY, outX, outY, local.along1, local.outInner)
        put(out, 4, panelCx, panelCy, alongX, alongY, outX, outY, local.along1, local.outOuter)
        put(out, 6, panelCx, panelCy, alongX, alongY, outX, outY, local.along0, local.outOuter)
        return out
    }

    private fun put(
        out: FloatArray,
        at: Int,
        panelCx: Float,
        panelCy: Float,
        alongX: Float,
        alongY: Float,
        outX: Float,
        outY: Float,
        along: Float,
        outward: Float,
    ) {
        out[at] = panelCx + alongX * along + outX * outward
        out[at + 1] = panelCy + alongY * along + outY * outward
    }

    private companion object {
        /** Subtracted from the flight time to get the turn's duration. */
        const val LEAD_SEC: Float = 0.05f
    }
}
