package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.render.fonts.Fonts

import kotlin.math.roundToInt

/**
 * Compact horizontal discrete slider drawn on a [SpriteBatch]. Renders inside an
 * existing panel — caller owns layout; the slider just draws into its allotted
 * rect.
 *
 * The slider tracks a single integer value over `[min, max]`. Layout splits the
 * provided rect into:
 *  - a small top caption row showing the [label] and a right-aligned
 *    [valueText].
 *  - a middle interactive rail with the filled portion, ticks at each discrete
 *    step, and a thumb at the current step.
 *  - a small bottom row of optional [stepLabels] under each tick.
 *
 * Drag originates inside the rect via [onPointerDown]; subsequent
 * [onPointerDrag] calls re-snap the value even when the cursor leaves the rect
 * horizontally. [onPointerUp] must be called when the gesture ends. Pass
 * `muted = true` to [render] to draw a disabled (greyed out, no hover)
 * variant — the application of mute / disable semantics is the caller's
 * responsibility.
 */
class Slider(
    val min: Int = 0,
    val max: Int = 3,
    initialValue: Int = 1
) {

    init {
        // A range of zero steps would make the rail mapping divide by zero, so min must be below
        // max.
        require(max > min) { "max must be strictly greater than min ($max <= $min)" }
    }

    /** Current value, clamped to `[min, max]`. Use [setValue] to mutate. */
    var value: Int = initialValue.coerceIn(min, max)
        private set

    /** Caption text shown above the rail (left side of header row). */
    var label: String = ""

    /** Optional value caption shown on the right side of the header row. */
    var valueText: String = ""

    /**
     * Optional per-step labels, one per step starting at [min]. Entries beyond
     * `max - min + 1` are ignored.
     */
    var stepLabels: List<String> = emptyList()

    var left: Float = 0f
        private set
    var bottom: Float = 0f
        private set
    var width: Float = 0f
        private set
    var height: Float = 0f
        private set

    var trackLeft: Float = 0f
        private set
    var trackBottom: Float = 0f
        private set
    var trackWidth: Float = 0f
        private set
    var trackHeight: Float = 0f
        private set

    private var isDragging: Boolean = false

    private val glyphLayout = GlyphLayout()

    /** Updates [value] to [newValue] clamped into the range. Returns true if it changed. */
    fun setValue(newValue: Int): Boolean {
        val clamped = newValue.coerceIn(min, max)
        // Returns false without assigning when the clamped value is unchanged, letting callers
        // skip change handling.
        if (value == clamped) return false
        value = clamped
        return true
    }

    /**
     * Sets the slider's world rect. The rail is positioned with extra room below
     * for step labels and above for the header caption — see class docs.
     */
    fun layout(left: Float, bottom: Float, width: Float, height: Float) {
        this.left = left
        this.bottom = bottom
        this.width = width
        this.height = height

        val padX = Fonts.px(18f)
        val hasLabel = label.isNotEmpty()
        val hasSteps = stepLabels.isNotEmpty()
        // Rows that are not shown still keep a small gap so the rail does not touch the plate
        // edge.
        val stepAreaH = if (hasSteps) Fonts.px(16f) else Fonts.px(4f)
        val labelAreaH = if (hasLabel) Fonts.px(22f) else Fonts.px(4f)
        trackLeft = left + padX
        // Floored at 1 so a rect narrower than the padding still leaves a positive rail width for
        // the position math.
        trackWidth = (width - padX * 2f).coerceAtLeast(1f)
        trackHeight = maxOf(2.5f, Fonts.px(4f))
        // Centre the rail vertically between the label/value caption row at the
        // top and the optional step-label row at the bottom.
        val trackCenterY = bottom + stepAreaH + (height - stepAreaH - labelAreaH) * 0.5f
        trackBottom = trackCenterY - trackHeight * 0.5f
    }

    fun contains(worldX: Float, worldY: Float): Boolean {
        if (width <= 0f || height <= 0f) return false
        return worldX >= left && worldX <= left + width &&
                worldY >= bottom && worldY <= bottom + height
    }

    /** Resolves a world X on the rail to a discrete value, clamped to `[min, max]`. */
    fun valueForPosition(worldX: Float): Int {
        // Before layout there is no rail to map onto, so the current value is kept.
        if (trackWidth <= 0f) return value
        // Clamping t lets drags far past either end of the rail still settle on min or max.
        val t = ((worldX - trackLeft) / trackWidth).coerceIn(0f, 1f)
        val steps = max - min
        // Rounding snaps to the nearest step: with min 0, max 3 and t = 0.6, 3 * 0.6 = 1.8 rounds
        // to value 2.
        val stepIndex = (steps * t).roundToInt()
        return (min + stepIndex).coerceIn(min, max)
    }

    /** World X of the rail attached to [v] (clamped). */
    fun xForValue(v: Int): Float {
        val steps = max - min
        if (steps <= 0 || trackWidth <= 0f) return trackLeft
        val t = (v.coerceIn(min, max) - min).toFloat() / steps
        return trackLeft + trackWidth * t
    }

    /**
     * Begins a drag if the press lies inside the slider rect, snapping the value
     * to the nearest step. Returns the snapped value, or null when the press lies
     * outside the rect (the value is left untouched).
     */
    fun onPointerDown(worldX: Float, worldY: Float): Int? {
        if (!contains(worldX, worldY)) return null
        // The drag flag is set before snapping so later onPointerDrag calls follow the cursor even
        // outside the rect.
        isDragging = true
        val target = valueForPosition(worldX)
        setValue(target)
        // The snapped target is returned even when setValue left the value unchanged.
        return target
    }

    /**
     * Re-snaps the value while a drag is in progress. Returns the snapped value,
     * or null when no drag is active.
     */
    fun onPointerDrag(worldX: Float): Int? {
        if (!isDragging) return null
        val target = valueForPosition(worldX)
        setValue(target)
        return target
    }

    /** Ends the drag gesture. Always safe to call (no-op when not dragging). */
    fun onPointerUp() {
        isDragging = false
    }

    /**
     * Clears the drag flag without re-snapping; the value stays wherever it
     * last was.
     */
    fun clearDrag() {
        isDragging = false
    }

    /** True while a drag started by [onPointerDown] is active. */
    fun isDragging(): Boolean = isDragging

    fun render(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont = Fonts.button,
        smallFont: BitmapFont = Fonts.small,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        muted: Boolean = false
    ) {
        if (width <= 1f || height <= 1f) return

        // Muted sliders never report hover, so every hover-driven colour below falls back to its
        // resting or muted variant.
        val isHovered = !muted && !pointerWorldX.isNaN() && !pointerWorldY.isNaN() &&
                contains(pointerWorldX, pointerWorldY)
        val border = maxOf(1.2f, Fonts.px(1.5f))

        // 1) Soft plate behind the whole slider.
        val bg = when {
            muted -> Color(0.08f, 0.12f, 0.1f, 0.55f)
            isHovered -> Color(0.14f, 0.24f, 0.18f, 0.85f)
            isDragging -> Color(0.14f, 0.24f, 0.18f, 0.85f)
            else -> Color(0.08f, 0.13f, 0.11f, 0.75f)
        }
        val rim = when {
            muted -> Color(0.55f, 0.58f, 0.5f, 0.22f)
            isHovered || isDragging -> Color(1f, 0.92f, 0.45f, 0.85f)
            else -> Color(0.7f, 0.78f, 0.65f, 0.3f)
        }
        UiPlate.drawPlate(batch, px, left, bottom, width, height, bg, rim, border)

        // 2) Header: label on the left, value text on the right.
        val headerY = bottom + height - Fonts.px(9f)
        if (label.isNotEmpty()) {
            font.color = if (muted) Color(0.55f, 0.56f, 0.5f, 1f) else Color(0.85f, 0.88f, 0.8f, 1f)
            font.draw(batch, label, left + Fonts.px(14f), headerY)
        }
        if (valueText.isNotEmpty()) {
            font.color = when {
                muted -> Color(0.7f, 0.68f, 0.6f, 1f)
                isHovered || isDragging -> Color(1f, 0.96f, 0.82f, 1f)
                else -> Color(0.95f, 0.92f, 0.84f, 1f)
            }
            glyphLayout.setText(font, valueText)
            // The value text is right-aligned by subtracting its measured width from the right
            // padding edge.
            font.draw(batch, valueText, left + width - Fonts.px(14f) - glyphLayout.width, headerY)
        }
        font.color = Color.WHITE

        // 3) Rail background.
        UiPlate.drawPlate(
            batch, px, trackLeft, trackBottom, trackWidth, trackHeight,
            Color(0.04f, 0.07f, 0.05f, 0.95f),
            Color(0.7f, 0.78f, 0.65f, if (muted) 0.12f else 0.25f),
            border
        )

        // 4) Filled portion of the rail up to the current value.
        val thumbCenterX = xForValue(value)
        // At value == min the thumb sits on trackLeft, the width is zero and the filled bar is
        // skipped.
        val activeWidth = (thumbCenterX - trackLeft).coerceAtLeast(0f)
        if (activeWidth > 0f) {
            val activeColor = when {
                muted -> Color(0.22f, 0.35f, 0.26f, 0.5f)
                isHovered || isDragging -> Color(0.35f, 0.68f, 0.46f, 1f)
                else -> Color(0.28f, 0.56f, 0.38f, 0.95f)
            }
            batch.color = activeColor
            batch.draw(px, trackLeft, trackBottom, activeWidth, trackHeight)
        }

        // 5) Tick marks at each discrete step.
        val trackCenterY = trackBottom + trackHeight * 0.5f
        val steps = max - min
        val tickH = Fonts.px(7f)
        val tickW = maxOf(1.2f, Fonts.px(1.5f))
        val tickBottom = trackCenterY - tickH * 0.5f
        // The range is inclusive, so there are steps + 1 ticks, one per value from min to max.
        for (i in 0..steps) {
            val stepVal = min + i
            val tickX = xForValue(stepVal)
            val isActive = stepVal <= value
            val tickColor = when {
                muted -> Color(0.5f, 0.52f, 0.45f, 0.3f)
                isActive -> Color(1f, 0.92f, 0.45f, 0.9f)
                else -> Color(0.65f, 0.72f, 0.6f, 0.45f)
            }
            batch.color = tickColor
            batch.draw(px, tickX - tickW * 0.5f, tickBottom, tickW, tickH)

            // Optional per-step label below the rail.
            if (i < stepLabels.size) {
                val text = stepLabels[i]
                glyphLayout.setText(smallFont, text)
                smallFont.color = when {
                    muted -> Color(0.5f, 0.52f, 0.45f, 0.5f)
                    stepVal == value -> Color(1f, 0.94f, 0.55f, 1f)
                    else -> Color(0.68f, 0.72f, 0.65f, 0.75f)
                }
                smallFont.draw(
                    batch,
                    text,
                    tickX - glyphLayout.width * 0.5f,
                    bottom + Fonts.px(5f) + glyphLayout.height
                )
                smallFont.color = Color.WHITE
            }
        }

        // 6) Thumb.
        val thumbW = Fonts.px(16f)
        val thumbH = Fonts.px(16f)
        val thumbLeft = thumbCenterX - thumbW * 0.5f
        val thumbBottom = trackCenterY - thumbH * 0.5f
        // The glow is drawn before the thumb so the thumb covers its middle and only a halo shows.
        if (!muted && (isHovered || isDragging)) {
            val glow = Fonts.px(3f)
            batch.color = Color(1f, 0.92f, 0.45f, 0.4f)
            batch.draw(
                px,
                thumbLeft - glow,
                thumbBottom - glow,
                thumbW + glow * 2f,
                thumbH + glow * 2f
            )
        }
        // Dragging is checked before hover so the pressed look wins while both are true.
        val thumbFill = when {
            muted -> Color(0.38f, 0.4f, 0.35f, 0.75f)
            isDragging -> Color(1f, 0.95f, 0.65f, 1f)
            isHovered -> Color(0.98f, 0.96f, 0.88f, 1f)
            else -> Color(0.92f, 0.9f, 0.82f, 1f)
        }
        batch.color = thumbFill
        batch.draw(px, thumbLeft, thumbBottom, thumbW, thumbH)
        // Thumb grip - a small vertical notch suggesting "drag me".
        val notchW = maxOf(1.5f, Fonts.px(2f))
        // The notch keeps at least 4 units of height even when the scaled thumb is small.
        val notchH = maxOf(4f, thumbH - Fonts.px(8f))
        val notchColor = when {
            muted -> Color(0.25f, 0.28f, 0.24f, 0.4f)
            isDragging -> Color(0.48f, 0.42f, 0.25f, 0.75f)
            else -> Color(0.4f, 0.45f, 0.38f, 0.65f)
        }
        batch.color = notchColor
        batch.draw(
            px,
            thumbCenterX - notchW * 0.5f,
            trackCenterY - notchH * 0.5f,
            notchW,
            notchH
        )
        UiPlate.drawFrame(
            batch,
            px,
            thumbLeft,
            thumbBottom,
            thumbW,
            thumbH,
            when {
                muted -> Color(0.5f, 0.52f, 0.45f, 0.35f)
                isDragging || isHovered -> Color(1f, 0.92f, 0.45f, 0.95f)
                else -> Color(0.6f, 0.68f, 0.55f, 0.85f)
            },
            border
        )
    }
}
