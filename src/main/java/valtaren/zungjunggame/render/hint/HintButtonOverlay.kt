/*
 * Sizes, places and draws a draggable hint button, and answers pointer hits against it. `layout`
 * works out the button size from the label text, padding and minimum sizes. It sets a rest spot
 * stacked above the hand row, then lets `ParkGeometry.place` apply any parked offset within the
 * overlay bounds. `render` recomputes that layout every frame, feeds the resolved park values and
 * geometry back into the `ParkDrag`, and stores the hit box that `contains` and the park pointer
 * callbacks read. Until `render` runs, or after `clear`, `hit` is null, so `contains` returns
 * false and pointer-down is refused.
 */
package valtaren.zungjunggame.render.hint

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.ParkDrag
import valtaren.zungjunggame.render.ui.ParkGeometry
import valtaren.zungjunggame.render.ui.ParkRelease
import valtaren.zungjunggame.render.ui.ParkableChrome
import valtaren.zungjunggame.render.ui.UiChip
import kotlin.math.max

/**
 * 힌트 전용 버튼 오버레이. 드래그로 위치를 옮겨 둘 수 있다.
 */
class HintButtonOverlay(private val chip: UiChip) : ParkableChrome {
    private val glyphLayout = GlyphLayout()

    /**
     * Hit box stored by the last `render`, so pointer tests use the previous frame's placement.
     */
    private var hit: Hit? = null
    private val park = ParkDrag()

    /**
     * Makes the button ignore pointer input until the next `render` stores a new box.
     */
    fun clear() {
        hit = null
    }

    /**
     * The stored park position is read back by the next `layout` call through `park.parkX` and
     * `park.parkY`.
     */
    fun setPark(x: Float, y: Float) {
        park.setPark(x, y)
    }

    fun contains(worldX: Float, worldY: Float): Boolean {
        return hit?.contains(worldX, worldY) == true
    }

    /**
     * Returns a freshly computed box without storing it, so it works even before `render` has run.
     */
    fun hitBox(
        rowRightX: Float,
        rowCenterY: Float,
        handH: Float,
        screenW: Float,
        screenH: Float,
        edgeInsetBottom: Float,
    ): Hit = layout(rowRightX, rowCenterY, handH, screenW, screenH, edgeInsetBottom).hit

    fun layout(
        rowRightX: Float,
        rowCenterY: Float,
        handH: Float,
        screenW: Float,
        screenH: Float,
        edgeInsetBottom: Float,
    ): Layout {
        val touch = InputProfile.detect() == InputProfile.Touch
        // On Android both sides of the button shrink to 0.67 of their size.
        val labelScale = if (Gdx.app?.type == Application.ApplicationType.Android) ANDROID_SCALE else 1f
        val label = L10n.get("hint.label")
        // `render` later reuses this measured `glyphLayout` to centre the text, so the label must
        // stay the same between the two calls.
        glyphLayout.setText(Fonts.button, label)
        val padX = if (touch) Fonts.px(20f) else Fonts.px(14f)
        val padY = if (touch) Fonts.px(14f) else Fonts.px(8f)
        val minW = Fonts.px(if (touch) 72f else 56f)
        val minH = Fonts.px(if (touch) 44f else 28f)
        // Worked case, if `Fonts.px` returned its input unchanged, on touch: a label 30 wide gives
        // 30 + 2*20 = 70, below the minimum of 72, so w = 72; on Android that becomes 72 * 0.67 ≈
        // 48.2.
        val w = max(glyphLayout.width + padX * 2f, minW) * labelScale
        val h = max(glyphLayout.height + padY * 2f, minH) * labelScale

        // A NaN coordinate means no row position was given. x then falls back to screen centre
        // plus four hand heights, and y falls back to the bottom inset.
        val rightX = if (!rowRightX.isNaN()) rowRightX else screenW * 0.5f + handH * 4f
        val baseY = if (!rowCenterY.isNaN()) rowCenterY else edgeInsetBottom
        val rowTop = baseY + handH * 0.5f
        // The gap above the row is never less than this label stack height, so the button clears
        // the stack.
        val mcGap = mcHintLabelStackHeight()
        val stackGap = if (touch) {
            maxOf(handH * 0.55f, Fonts.px(40f), mcGap)
        } else {
            maxOf(handH * 0.22f, Fonts.px(12f), mcGap)
        }
        val restCx = rightX - w * 0.5f
        // At rest, the right edge lines up with `rightX` and the bottom edge sits `stackGap` above
        // the row top. With baseY 100 and handH 40, rowTop is 120, and on touch the gap is at
        // least 22.
        val restCy = rowTop + stackGap + h * 0.5f

        val restLeft = restCx - w * 0.5f
        val restBottom = restCy - h * 0.5f
        val bounds = OverlayViewport.available(screenW, screenH)
        // Returns the final bottom-left corner plus the park values to keep for the next frame.
        val placed = ParkGeometry.place(
            restLeft = restLeft,
            restBottom = restBottom,
            blockW = w,
            blockH = h,
            parkX = park.parkX,
            parkY = park.parkY,
            bounds = bounds,
        )
        val cx = placed.left + w * 0.5f
        val cy = placed.bottom + h * 0.5f
        // Only touch widens the hit box, by 16 in total (8 per side); the drawn button is not
        // widened.
        val touchPadX = if (touch) Fonts.px(16f) else 0f
        return Layout(
            cx = cx,
            cy = cy,
            width = w,
            height = h,
            hit = Hit(cx, cy, w + touchPadX, h),
            restLeft = restLeft,
            restBottom = restBottom,
            parkX = placed.parkX,
            parkY = placed.parkY,
            bounds = bounds,
            labelScale = labelScale,
        )
    }

    fun render(
        batch: SpriteBatch,
        rowRightX: Float,
        rowCenterY: Float,
        handH: Float,
        screenW: Float,
        screenH: Float,
        edgeInsetBottom: Float,
        pointerWorldX: Float,
        pointerWorldY: Float,
        mode: Mode = Mode.Idle,
    ) {
        val geom = layout(rowRightX, rowCenterY, handH, screenW, screenH, edgeInsetBottom)
        // The drag state gets both the resolved park point and the rest geometry before any
        // pointer event can read it.
        park.setPark(geom.parkX, geom.parkY)
        park.setGeometry(geom.restLeft, geom.restBottom, geom.width, geom.height, geom.bounds)
        hit = geom.hit
        // A NaN pointer coordinate means no pointer, so the button is not hovered.
        val hovered = !pointerWorldX.isNaN() && !pointerWorldY.isNaN() && geom.hit.contains(pointerWorldX, pointerWorldY)
        val dragging = park.moved

        val buttonFont = Fonts.button
        val label = L10n.get("hint.label")

        val left = geom.cx - geom.width * 0.5f
        val bottom = geom.cy - geom.height * 0.5f
        // `Exhausted` never highlights, even while being dragged.
        val active = (hovered || dragging) && mode != Mode.Exhausted
        // Fill colour is picked in this order: highlighted, then `Active`, then `Exhausted`, then
        // the idle default.
        val top = Color(if (active) 0.24f else if (mode == Mode.Active) 0.12f else if (mode == Mode.Exhausted) 0.12f else 0.14f, if (active) 0.40f else if (mode == Mode.Active) 0.30f else if (mode == Mode.Exhausted) 0.14f else 0.20f, if (active) 0.30f else if (mode == Mode.Active) 0.36f else if (mode == Mode.Exhausted) 0.16f else 0.16f, if (active) 0.96f else if (mode == Mode.Active) 0.96f else if (mode == Mode.Exhausted) 0.88f else 0.94f)
        val stroke = if (active) Color(1f, 0.90f, 0.48f, 0.98f) else if (mode == Mode.Active) Color(0.50f, 0.94f, 1f, 0.98f) else if (mode == Mode.Exhausted) Color(0.45f, 0.48f, 0.50f, 0.75f) else Color(0.93f, 0.90f, 0.80f, 0.82f)
        // The border is emphasized only in `Active` mode when the button is not highlighted.
        val bw = UiChip.borderThickness(
            geom.height,
            emphasized = mode == Mode.Active && !active,
        )
        val r = Fonts.px(2f)
        chip.drawChrome(batch, left, bottom, geom.width, geom.height, top, stroke, bw, r, sheenAlpha = if (active) 0.14f else 0.06f)

        val label2 = when {
            mode == Mode.Active && !active -> Color(0.85f, 0.98f, 1f, 1f)
            mode == Mode.Exhausted -> Color(0.55f, 0.56f, 0.58f, 0.9f)
            else -> Color(0.96f, 0.94f, 0.88f, 1f)
        }
        buttonFont.color = label2
        Fonts.withFaceScale(buttonFont, geom.labelScale) {
            buttonFont.draw(
            batch,
            label,
            geom.cx - glyphLayout.width * geom.labelScale * 0.5f,
            geom.cy + glyphLayout.height * geom.labelScale * 0.5f,
            )
        }
        // `Fonts.button` is shared, so its colour is reset to white for other callers.
        buttonFont.color = Color.WHITE
    }

    data class Hit(val cx: Float, val cy: Float, val w: Float, val h: Float) {
        /**
         * All four edges are inclusive; a point exactly on the border counts as a hit.
         */
        fun contains(px: Float, py: Float): Boolean {
            val hw = w * 0.5f
            val hh = h * 0.5f
            return px >= cx - hw && px <= cx + hw && py >= cy - hh && py <= cy + hh
        }
    }

    enum class Mode { Idle, Active, Exhausted }

    /** Resolved park geometry for hit testing and drawing. */
    data class Layout(
        val cx: Float,
        val cy: Float,
        val width: Float,
        val height: Float,
        val hit: Hit,
        val restLeft: Float,
        val restBottom: Float,
        val parkX: Float,
        val parkY: Float,
        val bounds: OverlayViewport.Rect,
        val labelScale: Float,
    )

    override val parkChromeLabel: String get() = PARK_LABEL

    override fun hitsParkChrome(worldX: Float, worldY: Float): Boolean = contains(worldX, worldY)

    override fun onParkPointerDown(worldX: Float, worldY: Float): Boolean {
        // A drag starts only when the press lands on the stored hit box.
        if (!hitsParkChrome(worldX, worldY)) return false
        park.begin(worldX, worldY)
        return true
    }

    override fun onParkPointerDrag(worldX: Float, worldY: Float) {
        park.drag(worldX, worldY)
    }

    /**
     * The release result is tagged with `PARK_LABEL` so the receiver can tell which chrome moved.
     */
    override fun onParkPointerUp(worldX: Float, worldY: Float): ParkRelease = park.releaseAs(PARK_LABEL)

    override fun cancelPark() {
        park.cancel()
    }

    companion object {
        private const val ANDROID_SCALE = 0.67f
        const val PARK_LABEL = "hint-button"

        /**
         * 라벨 스택 높이(약 0.78h 줄 + 간격 + 한 줄 높이 + 여백). 버튼 위 최소 여유로 쓴다.
         */
        private fun mcHintLabelStackHeight(): Float {
            val nLineH = Fonts.small.capHeight * 0.78f
            val gapBelowNorthBtn = Fonts.px(2f)
            val lineGap = Fonts.px(2f)
            // This gap is at least 12% of the small font's cap height, and never less than
            // `lineGap`.
            val gapAboveChoice = maxOf(lineGap, Fonts.small.capHeight * 0.12f)
            val mcButtonH = Fonts.small.capHeight
            val marginBelowNorthButton = Fonts.px(6f)
            // Every term comes from `Fonts.small` or `Fonts.px`, so the gap grows with the font.
            return gapBelowNorthBtn + nLineH + gapAboveChoice + mcButtonH + marginBelowNorthButton
        }
    }
}
