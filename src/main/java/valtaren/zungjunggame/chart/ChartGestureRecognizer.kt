package valtaren.zungjunggame.chart

import valtaren.zungjunggame.ui.FramePointers
import valtaren.zungjunggame.ui.PointerSample
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow

/**
 * Pure, render-free recognizer that turns raw [FramePointers] into [ChartGesture]
 * emissions: single-finger drag → [ChartGesture.Pan]; two-finger spread/squeeze →
 * [ChartGesture.Zoom] plus a midpoint [ChartGesture.Pan]; a quick-enough drag that
 * lifts mid-motion keeps the viewport gliding ("fling") driven by [update]'s `deltaSec`.
 *
 * The recognizer owns the tracked pointer ids, the prior-frame baseline, and the
 * fling velocity. Hosts and tests drive it by:
 *  - calling [begin] when the pointer-down lands inside the chart,
 *  - feeding every frame [update] with the frame's [FramePointers] and
 *    `deltaSec`,
 *  - calling [end] when all pointers are up.
 *
 * While dragging / pinching, [update] diffs the pointers against the prior-frame
 * baseline and emits the resulting gestures. While flinging, [update] advances the glide.
 *
 * Velocity is estimated from each drag interval's instantaneous speed, mixed into an
 * exponential moving average with [ChartGestureConfig.velocityBlend]. Intervals longer
 * than [ChartGestureConfig.maxVelocitySampleSec] are ignored.
 */
class ChartGestureRecognizer(private val config: ChartGestureConfig = ChartGestureConfig()) {

  // Currently pressed pointers by id, in the order they were first seen.
  private val tracked = LinkedHashMap<Int, PointerSample>()

  // Scratch list reused in [dropLifted] to collect the frame's pointer ids.
  private val downIds = ArrayList<Int>(4)

  // First / second pointer ids of the family this recognizer is tracking, or [NO_ID].
  // Used to decide whether two successive frames' ids are the same family we can diff.
  private var lastFirstId = NO_ID
  /**
   * Ids from the previous update; a later frame whose first and second ids both match these counts
   * as the same family and may be diffed against the stored baselines.
   */
  private var lastSecondId = NO_ID
  /**
   * Finger distance from the previous pinch frame; 0 after a reset, which is below any positive
   * minPinchDistancePx, so the first pinch frame emits nothing.
   */
  private var lastDistance = 0.0

  // Last single-finger drag x.
  private var lastDragX = 0f

  // Last finger midpoint x while pinching.
  private var lastMidX = 0f

  // Instantaneous pan velocity (px/s), exponentially smoothed across frames; positive =
  // rightward.
  private var velocityPxPerSec = 0.0

  // Whether a gesture started by [begin] is in progress.
  private var claimed = false

  // Whether the content is still gliding (fling) or at rest.
  private var flinging = false

  /**
   * True from a fast enough end() until friction drops the speed below the stop threshold, or
   * until begin, cancel, wheel or stopInertia.
   */
  val isCoasting: Boolean
    get() = flinging

  /**
   * True between begin() and end() or cancel(); update() returns nothing while this and isCoasting
   * are both false.
   */
  val isActive: Boolean
    get() = claimed

  /**
   * Reset tracking at the start of a new gesture (a fresh pointer-down inside the
   * chart). A call while a gesture is already active only stops the fling.
   *
   * Also cancels any in-flight fling: any new pointer-down means the user has taken
   * manual control of the viewport.
   */
  fun begin() {
    // Runs even when already claimed, so a second finger landing mid-gesture still kills any
    // glide.
    stopInertia()
    // A repeat call must not clear tracked ids, or the next frame would re-anchor and drop one
    // frame of motion.
    if (claimed) return
    claimed = true
    tracked.clear()
    resetBaselines()
    velocityPxPerSec = 0.0
  }

  /**
   * Mark the gesture as finished. If the pan motion had at least
   * [ChartGestureConfig.flingLaunchWidthsPerSec] before lift, kick off a fling;
   * otherwise settle where the last [update] put the viewport.
   */
  fun end() {
    claimed = false
    tracked.clear()
    resetBaselines()
    // Relative threshold: a swipe crossing that fraction of the chart's width per
    // second launches a fling; below it the pointer lifts onto a stationary view.
    if (contentWidthPx > 0f && abs(velocityPxPerSec) >= config.flingLaunchWidthsPerSec * contentWidthPx) {
      flinging = true
    } else {
      stopInertia()
    }
  }

  /** End the gesture, clearing all tracked state, without launching a fling. */
  fun cancel() {
    claimed = false
    tracked.clear()
    resetBaselines()
    stopInertia()
  }

  /** Immediately cancel any in-flight fling. Safe to call when already at rest. */
  fun stopInertia() {
    flinging = false
    velocityPxPerSec = 0.0
  }

  // On-screen width (px) of the chart's grid as last passed to [update] or [wheel].
  // Kept for the fling's velocity-to-pan conversion. Initialized to 0 and left
  // untouched if the host never hands us a non-empty rect.
  private var contentWidthPx = 0f

  /**
   * Advance the gesture with this frame's [pointers] and [deltaSec] (seconds; a
   * non-finite or non-positive value counts as 0). Returns the gestures to apply —
   * empty while idle, a fling [ChartGesture.Pan] while flinging, and a pan and/or
   * zoom while dragging or pinching.
   *
   * [content] is the chart's on-screen grid rect: its width feeds the fling math and,
   * with its left edge, the zoom anchor fraction. With a zero-width rect the zoom
   * anchor defaults to 0.5.
   */
  @Suppress("CyclomaticComplexMethod")
  fun update(
      pointers: FramePointers,
      deltaSec: Float,
      content: Rect,
  ): List<ChartGesture> {
    if (!flinging && !claimed) return emptyList()

    val out = ArrayList<ChartGesture>(2)
    // A deltaSec of NaN, infinity or below zero becomes 0, which skips the fling tick and the
    // velocity sample while pan deltas still go out.
    val dt = if (deltaSec.isFinite() && deltaSec > 0f) deltaSec.toDouble() else 0.0

    if (content.width > 0f) contentWidthPx = content.width

    // The fling runs before pointer handling, so a fling and a drag can emit in one frame only if
    // begin() left flinging set, and it never does.
    if (flinging) advanceFling(dt, out)

    // No gesture in progress: only the fling runs. Clear the tracked set so the next
    // [begin]'s first [update] starts fresh without stale ids.
    if (!claimed) {
      tracked.clear()
      resetBaselines()
      return out
    }

    // Drop ids that are no longer pressed and record the current samples.
    dropLifted(pointers)
    // Drop before adopt: dropLifted prunes stale ids and adopt then refreshes samples and appends
    // new ids at the end, keeping first-seen order.
    adopt(pointers)

    val first = tracked.values.firstOrNull()
    // The second pointer is the second id first seen. Third and later fingers are ignored, though
    // lifting the first promotes them.
    val second = tracked.entries.elementAtOrNull(1)?.value

    if (first == null) {
      // No pointers pressed: reset baselines.
      velocityPxPerSec = 0.0
      resetBaselines()
      return out
    }

    // Same-family check. If the tracked ids changed since the last frame, the prior-frame
    // baseline no longer corresponds to what we should diff against. Re-anchor instead of
    // emitting a diff the user didn't make.
    val firstId = first.id
    val secondId = second?.id ?: NO_ID
    // Comparing both ids means going from one finger to two, or back, counts as a new family, so
    // that frame only re-anchors instead of jumping.
    val sameFamily = firstId == lastFirstId && secondId == lastSecondId
    lastFirstId = firstId
    lastSecondId = secondId

    if (second != null) {
      // Pinch mode. Two fingers · we diff the inter-finger distance as a zoom ratio
      // AND the midpoint as a pan.
      val midX = (first.x + second.x) / 2f
      val distance = hypot((second.x - first.x).toDouble(), (second.y - first.y).toDouble())
      // Emit nothing when either frame's finger distance is below the floor, so fingers
      // close together can't produce a wild ratio.
      if (sameFamily && distance >= config.minPinchDistancePx && lastDistance >= config.minPinchDistancePx) {
        // Fingers spreading from 100 to 200 px give factor 0.5, and squeezing gives a factor above
        // 1, so the factor is the ratio of old to new span.
        val factor = lastDistance / distance
        if (abs(factor - 1.0) > PINCH_FACTOR_EPS) {
          // The zoom anchors at the previous midpoint, where the baseline was taken; the midpoint
          // pan that follows then moves it to the new midpoint.
          out.add(ChartGesture.Zoom(factor, contentFraction(lastMidX, content)))
        }
        val dxMid = midX - lastMidX
        if (dxMid != 0f) out.add(ChartGesture.Pan(dxMid))
      }
      // No velocity is kept while pinching (zoom has no throw); just re-anchor.
      lastMidX = midX
      lastDistance = distance
      // A lift from a pinch never flings because the velocity is zeroed here.
      velocityPxPerSec = 0.0
    } else {
      // Drag mode. Single pointer · pan with the finger, then sample its velocity.
      if (sameFamily) {
        val dx = first.x - lastDragX
        if (dx != 0f) out.add(ChartGesture.Pan(dx))
        // Velocity is sampled even when dx is 0, so a finger held still pulls the average toward 0
        // and blocks a fling.
        sampleVelocity(dx.toDouble(), dt)
      }
      // Different id than last frame — just re-anchor.
      lastDragX = first.x
    }

    return out
  }

  /**
   * Process a mouse-wheel / trackpad-scroll event. [content] is the grid rect.
   *
   * Vertical scroll ([amountY]) → [ChartGesture.Zoom] via [zoomUnits], anchored at [x];
   * horizontal scroll ([amountX]) → [ChartGesture.Pan] of
   * [ChartGestureConfig.wheelPanWidthsPerUnit] content widths per unit.
   * Any wheel input stops an in-flight fling.
   */
  @Suppress("UnusedParameter")
  fun wheel(amountY: Float, x: Float, y: Float, amountX: Float, content: Rect): List<ChartGesture> {
    if (amountY == 0f && amountX == 0f) return emptyList()
    // Any wheel input takes manual control, same rule [begin] enforces for a pointer drag.
    stopInertia()
    if (content.width > 0f) contentWidthPx = content.width
    val out = ArrayList<ChartGesture>(2)
    if (amountX != 0f && content.width > 0f) {
      // With 0.06 widths per unit, 2 units on an 800 px chart pan 96 px.
      val windowPx = config.wheelPanWidthsPerUnit * amountX * content.width
      out.add(ChartGesture.Pan(windowPx.toFloat()))
    }
    if (amountY != 0f) {
      out.add(
          zoomUnits(amountY.toDouble(), contentFraction(x, content)),
      )
    }
    return out
  }

  /**
   * One [ChartGesture.Zoom] for [units] of wheel scroll, with factor
   * `2^(wheelZoomStepsPerUnit · units)` about [anchorFraction].
   */
  fun zoomUnits(
      units: Double,
      anchorFraction: Double = 0.5,
  ): ChartGesture.Zoom = ChartGesture.Zoom(2.0.pow(config.wheelZoomStepsPerUnit * units), anchorFraction)

  private fun dropLifted(pointers: FramePointers) {
    // Reuse the scratch list to collect this frame's ids, then keep only those.
    downIds.clear()
    for (s in pointers) downIds.add(s.id)
    // retainAll on keySet removes map entries too; a linear search through downIds is cheap for
    // the few fingers involved.
    tracked.keys.retainAll(downIds)
  }

  private fun adopt(pointers: FramePointers) {
    for (s in pointers) tracked[s.id] = s
  }

  private fun resetBaselines() {
    lastFirstId = NO_ID
    lastSecondId = NO_ID
    lastDistance = 0.0
    // [lastMidX] and [lastDragX] are left stale: a same-family frame always follows a
    // frame that set them.
  }

  /**
   * Advance the fling by one tick. Emits a pan delta and applies friction. When
   * the velocity falls below [ChartGestureConfig.flingStopWidthsPerSec], the fling ends
   * and the viewport rests where the last tick left it.
   */
  private fun advanceFling(dtSec: Double, out: MutableList<ChartGesture>) {
    if (!flinging) return
    // Zero / invalid dt — skip this tick's motion.
    if (dtSec <= 0.0) return
    // contentWidthPx stays 0 until a positive rect width arrives; a fling launched then would
    // never hit the width-relative stop test.
    if (contentWidthPx <= 0f) {
      // We don't know how wide the chart is on-screen, so no sensible pan. Stop the fling.
      stopInertia()
      return
    }
    // Content slides at `velocityPxPerSec` pixels / second. Per tick that's
    // `velocity * dt` pixels — applied as a pan in the same direction as the drag
    // launched it.
    val panPx = velocityPxPerSec * dtSec
    // The pan is emitted before decay, so the first tick moves at the launch speed; for 600 px/s
    // over 1/60 s that is 10 px.
    if (panPx != 0.0) {
      out.add(ChartGesture.Pan(panPx.toFloat()))
    }

    // Exponential decay. Applied after the pan so the first gliding tick moves at
    // full velocity.
    velocityPxPerSec *= exp(-config.flingFrictionPerSec * dtSec)

    // At 1000 px wide, the fling stops below 45 px/s.
    if (abs(velocityPxPerSec) < config.flingStopWidthsPerSec * contentWidthPx) {
      stopInertia()
    }
  }

  /**
   * Pull the smoothed pan speed toward a fresh sample. Intervals that are non-positive or
   * exceed [ChartGestureConfig.maxVelocitySampleSec] are thrown out because they can't
   * describe the current pointer speed.
   */
  private fun sampleVelocity(dxPx: Double, dtSec: Double) {
    // A stall longer than maxVelocitySampleSec, or dt of 0, leaves the average unchanged rather
    // than diluting it.
    if (dtSec <= 0.0 || dtSec > config.maxVelocitySampleSec) return
    val instant = dxPx / dtSec
    val blend = config.velocityBlend
    // With blend 0.35, a prior 100 px/s and a sample of 400 px/s give 205 px/s.
    velocityPxPerSec = velocityPxPerSec * (1.0 - blend) + instant * blend
  }

  /**
   * Fraction of [x] across the content rect, measured from its left edge and clamped to
   * [0, 1]; 0.5 when the rect has no width.
   */
  private fun contentFraction(x: Float, content: Rect): Double =
      if (content.width <= 0f) 0.5
      else ((x - content.left).toDouble() / content.width).coerceIn(0.0, 1.0)

  /**
   * Int.MIN_VALUE is used as the no-id marker, which assumes real pointer ids never take that
   * value.
   */
  private companion object {
    /** Sentinel "no id" value used to mark id baselines we haven't seeded yet. */
    const val NO_ID = Int.MIN_VALUE

    /** Zoom factors this close to 1.0 are not emitted. */
    const val PINCH_FACTOR_EPS = 1e-4
  }
}
