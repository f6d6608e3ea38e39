package valtaren.zungjunggame.chart

/**
 * Tunables for the chart's pan / fling / pinch / scroll gestures, kept in one place so
 * the recognizer doesn't bake in any sensitivity.
 */
data class ChartGestureConfig(
    /**
     * Launch velocity threshold, in content widths per second. A drag at least this
     * fast when the pointer lifts enters a fling; slower drags just stop at lift.
     */
    val flingLaunchWidthsPerSec: Double = 0.28,
    /**
     * Fling-stop velocity, in content widths per second. Below this absolute pan speed
     * the fling terminates.
     */
    val flingStopWidthsPerSec: Double = 0.045,
    /**
     * Per-second friction coefficient applied exponentially:
     *   velocity *= exp(-friction * dt)
     * Higher = stops sooner.
     */
    val flingFrictionPerSec: Double = 5.2,
    /**
     * Weight of a new instantaneous drag velocity sample in the exponentially-weighted
     * moving average that seeds the fling on lift.
     */
    val velocityBlend: Double = 0.35,
    /**
     * Drop an interval's contribution to the moving average if its `dt` exceeds this,
     * since such an interval can't describe the current pointer speed.
     */
    val maxVelocitySampleSec: Double = 0.1,
    /**
     * Below this pinch-finger distance (pixels), in either this or the previous frame,
     * no zoom or pinch pan is emitted, since `lastDist / dist` becomes meaningless as
     * `dist` approaches zero.
     */
    val minPinchDistancePx: Float = 12f,
    /**
     * Wheel-pan scale: how many chart-content widths a unit of horizontal wheel scroll
     * pans the view.
     */
    val wheelPanWidthsPerUnit: Double = 0.06,
    /**
     * Wheel-zoom scale: the [ChartGesture.Zoom] factor per unit of vertical wheel
     * scroll, as in `2^(steps * units)`.
     */
    val wheelZoomStepsPerUnit: Double = 0.25,
)
