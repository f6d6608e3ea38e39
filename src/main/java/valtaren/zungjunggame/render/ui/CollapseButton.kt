/*
 * Draws and hit-tests a square plate that toggles a collapsible section, styled like CloseButton
 * and sized by default with CloseButton.defaultSide. layoutAt must run before contains can report
 * a hit or render can draw, because the side starts at 0. render shades the plate by enabled and
 * hover state and picks an up or down chevron from expanded. The expanded state is passed in by
 * the caller and is not stored here.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.max

/** Small chevron plate toggling a collapsible section. */
class CollapseButton {

    private var left = 0f
    private var bottom = 0f
    private var size = 0f

    val bottomY: Float get() = bottom
    val side: Float get() = size

    fun layoutAt(left: Float, bottom: Float, side: Float = CloseButton.defaultSide()) {
        this.left = left
        this.bottom = bottom
        this.size = side
    }

    fun contains(worldX: Float, worldY: Float): Boolean =
        size > 0f &&
            worldX >= left &&
            worldX <= left + size &&
            worldY >= bottom &&
            worldY <= bottom + size

    fun render(
        batch: SpriteBatch,
        whitePixel: Texture,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        expanded: Boolean = true,
        enabled: Boolean = true,
        pressed: Boolean = false,
    ) {
        // A side of 1 or less draws nothing, which includes the state before layoutAt.
        if (size <= 1f) return
        // pressed forces the hover look even when the pointer is absent or outside, but only while
        // the button is enabled.
        val hovered = enabled && (pressed ||
            (!pointerWorldX.isNaN() && !pointerWorldY.isNaN() && contains(pointerWorldX, pointerWorldY)))

        val bg = when {
            !enabled -> Color(0.10f, 0.12f, 0.11f, 0.55f)
            hovered -> Color(0.32f, 0.22f, 0.18f, 0.98f)
            else -> Color(0.12f, 0.14f, 0.12f, 0.92f)
        }
        val rim = when {
            !enabled -> Color(0.55f, 0.60f, 0.52f, 0.22f)
            hovered -> Color(1f, 0.92f, 0.45f, 0.95f)
            else -> Color(0.75f, 0.85f, 0.7f, 0.4f)
        }
        UiPlate.drawPlate(
            batch,
            whitePixel,
            left,
            bottom,
            size,
            size,
            bg,
            rim,
            max(1.2f, Fonts.px(1.5f)),
        )

        val ink = when {
            !enabled -> Color(0.55f, 0.58f, 0.52f, 0.45f)
            hovered -> Color(1f, 0.96f, 0.82f, 1f)
            else -> Color(0.94f, 0.92f, 0.86f, 1f)
        }
        // Expanded shows an up chevron (collapse); collapsed shows a down chevron.
        val icon = if (expanded) UiIcons.chevronUp else UiIcons.chevronDown
        // The chevron is inset 20% of the side on each edge and kept at least 1 wide.
        val pad = size * 0.20f
        val iconSize = (size - 2f * pad).coerceAtLeast(1f)
        batch.color = ink
        batch.draw(icon, left + pad, bottom + pad, iconSize, iconSize)
        // Restoring white keeps the ink tint from carrying over into later batch draws.
        batch.color = Color.WHITE
    }
}
