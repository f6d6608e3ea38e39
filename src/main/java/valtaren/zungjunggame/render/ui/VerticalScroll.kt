/*
 * Turns wheel notches, pointer drags and per-frame time into a scroll offset kept between 0 and
 * max, where a negative max counts as 0. The caller owns the offset: each call takes the current
 * value and returns the new one. advance must be called every frame while isCoasting is true. NaN
 * in dragOriginY and wheelTarget marks no active drag and no pending wheel target.
 */
package valtaren.zungjunggame.render.ui

import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.abs
import kotlin.math.exp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 纵向滚动：连续偏移 + 滚轮逐格短补间 + 触摸拖动 + 惯性滑行。
 */
class VerticalScroll {

    private var dragOriginY = Float.NaN
    private var dragOriginOffset = 0f
    private var dragMoved = false
    private var dragLastOffset = 0f
    private var velocityY = 0f
    private var lastSampleNanos = 0L
    private var flinging = false
    private var wheelTarget = Float.NaN

    private val dragSlop: Float get() = Fonts.px(6f)

    /** 本次按住是否已越过拖动阈（抬手时用 [endDrag] 的返回）。 */
    val isDrag: Boolean get() = dragMoved

    val isFlinging: Boolean get() = flinging

    /** 惯性/滚轮补间是否在进行——调用方据此续渲染。 */
    val isCoasting: Boolean get() = flinging || !wheelTarget.isNaN()

    fun wheel(amountY: Float, current: Float, max: Float): Float {
        if (amountY == 0f) return current
        stopInertia()
        // 累加在目标上：滚轮连发各格依次滑过。
        val base = if (wheelTarget.isNaN()) current else wheelTarget
        // Each notch moves the target by Fonts.px(88) times amountY, counted from any pending
        // target, so two quick notches from 0 aim at twice that distance. The returned value is
        // just current clamped; the movement itself happens in advance.
        val next = (Fonts.px(WHEEL_STEP_DP) * amountY + base).coerceIn(0f, max.coerceAtLeast(0f))
        wheelTarget = if (abs(next - current) <= Fonts.px(WHEEL_SETTLE_DP)) Float.NaN else next
        return clamped(current, max)
    }

    fun beginDrag(worldY: Float, current: Float) {
        stopInertia()
        wheelTarget = Float.NaN
        dragOriginY = worldY
        dragOriginOffset = current
        dragLastOffset = current
        dragMoved = false
        lastSampleNanos = System.nanoTime()
    }

    fun dragTo(worldY: Float, max: Float): Float {
        if (dragOriginY.isNaN()) return dragLastOffset
        // Once the pointer strays Fonts.px(6) from the press point, the gesture stays a drag until
        // endDrag or cancel. Before that, the offset holds at its value from beginDrag.
        if (abs(worldY - dragOriginY) >= dragSlop) dragMoved = true
        if (!dragMoved) return dragOriginOffset
        val next = clamped(dragOriginOffset + (worldY - dragOriginY), max)
        sampleVelocity(next - dragLastOffset)
        dragLastOffset = next
        return next
    }

    /** 抬手；返回是否刚结束一次真拖动（调用方据此判点击落空）。 */
    fun endDrag(): Boolean {
        val was = dragMoved
        dragOriginY = Float.NaN
        dragMoved = false
        lastSampleNanos = 0L
        // A fling starts only after a real drag whose smoothed speed reached Fonts.px(180) per
        // second. With friction 5.2, that speed decays to the Fonts.px(28) stop threshold in about
        // 0.36 seconds.
        if (was && abs(velocityY) >= Fonts.px(FLING_MIN_DP_PER_SEC)) {
            flinging = true
        } else {
            stopInertia()
        }
        return was
    }

    fun advance(deltaSec: Float, current: Float, max: Float): Float {
        if (deltaSec <= 0f) return current
        if (!wheelTarget.isNaN()) return advanceWheelEase(deltaSec, current, max)
        if (!flinging) return current
        val next = clamped(velocityY * deltaSec + current, max)
        if (flinging) { // 碰壁会清零，没碰壁才继续减速滑行
            velocityY *= exp(-FLING_FRICTION * deltaSec)
            if (abs(velocityY) < Fonts.px(FLING_STOP_DP_PER_SEC)) stopInertia()
        }
        return next
    }

    /** 滚轮指数逼近目标，时间常数为 [WHEEL_EASE_SEC]。 */
    private fun advanceWheelEase(deltaSec: Float, current: Float, max: Float): Float {
        val target = wheelTarget.coerceIn(0f, max.coerceAtLeast(0f))
        val remaining = target - current
        if (abs(remaining) <= Fonts.px(WHEEL_SETTLE_DP)) {
            wheelTarget = Float.NaN
            return target
        }
        // At 60 frames per second, deltaSec is about 0.0167 and blend about 0.12, so each frame
        // covers 12 percent of the remaining gap until it falls within Fonts.px(0.4).
        val blend = 1f - exp(-deltaSec / WHEEL_EASE_SEC)
        return remaining * blend + current
    }

    /** 在飞与悬置拖动全清零。 */
    fun cancel() {
        dragOriginY = Float.NaN
        dragMoved = false
        lastSampleNanos = 0L
        wheelTarget = Float.NaN
        stopInertia()
    }

    private fun clamped(raw: Float, max: Float): Float {
        val next = raw.coerceIn(0f, max.coerceAtLeast(0f))
        if (next != raw) stopInertia() // 碰壁：速度清零，不在墙里空磨
        return next
    }

    private fun stopInertia() {
        flinging = false
        velocityY = 0f
    }

    /** 指数滑动平均的速度采样。 */
    private fun sampleVelocity(dy: Float) {
        val now = System.nanoTime()
        // A zero timestamp means there is no baseline yet, so the first sample only records the
        // time. Gaps over 64 milliseconds update the time but leave velocity unchanged.
        if (lastSampleNanos == 0L) {
            lastSampleNanos = now
            return
        }
        val dt = (now - lastSampleNanos) * NANOS_TO_SEC
        lastSampleNanos = now
        if (dt <= 0f || dt > MAX_VELOCITY_SAMPLE_SEC) return
        val sampled = dy / dt
        // Each sample carries weight 0.35 and the previous velocity 0.65, so one jittery move
        // cannot swing the fling speed on its own.
        velocityY = velocityY * (1f - VELOCITY_BLEND) + sampled * VELOCITY_BLEND
    }

    companion object {
        /** 手势调参：dp 值经 Fonts.px 换算成像素。 */
        private const val NANOS_TO_SEC = 1e-9f
        private const val VELOCITY_BLEND = 0.35f
        private const val MAX_VELOCITY_SAMPLE_SEC = 0.064f
        private const val FLING_FRICTION = 5.2f
        private const val FLING_MIN_DP_PER_SEC = 180f
        private const val FLING_STOP_DP_PER_SEC = 28f
        private const val WHEEL_STEP_DP = 88f
        private const val WHEEL_EASE_SEC = 0.13f
        private const val WHEEL_SETTLE_DP = 0.4f
    }
}
