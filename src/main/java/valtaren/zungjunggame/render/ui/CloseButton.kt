/*
 * Draws and hit-tests a square plate button whose style fixes a close or back icon. Position and
 * side come from layoutTopRight, which pins the square inside a panel's top-right corner, or from
 * layoutAt. Before either call the side is 0, so contains finds no hit and render draws nothing.
 * render shades the plate, rim and icon by the enabled flag and pointer hover, draws the plate
 * through UiPlate, then draws the tinted icon.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.render.fonts.Fonts

class CloseButton(
    /** Selects the X icon or the back icon. */
    private val style: Style = Style.Close,
) {

    enum class Style { Close, Back }

    private var left = 0f
    private var bottom = 0f
    private var size = 0f

    val leftX: Float get() = left
    val bottomY: Float get() = bottom
    val side: Float get() = size

    /**
     * Example: with a panel at left 100 and width 400, pad 14 and side 40, left becomes
     * 100+400-14-40 = 446; bottom follows the same rule from panelBottom and panelH.
     */
    fun layoutTopRight(panelLeft: Float, panelBottom: Float, panelW: Float, panelH: Float, pad: Float = cornerInset()) {
        Fonts.ensureCreated()
        size = defaultSide()
        left = panelLeft + panelW - pad - size
        bottom = panelBottom + panelH - pad - size
    }

    fun layoutAt(left: Float, bottom: Float, side: Float = defaultSide()) {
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

    companion object {
        fun cornerInset(): Float {
            Fonts.ensureCreated()
            return Fonts.px(14f)
        }

        fun defaultSide(): Float {
            Fonts.ensureCreated()
            // The side is the larger of a fixed scaled minimum and the button font's line height
            // plus scaled padding.
            return maxOf(Fonts.px(36f), Fonts.button.lineHeight + Fonts.px(14f))
        }

        fun siblingGap(): Float {
            Fonts.ensureCreated()
            return Fonts.px(8f)
        }
    }

    fun render(
        batch: SpriteBatch,
        whitePixel: Texture,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        enabled: Boolean = true,
    ) {
        if (size <= 1f) return
        // NaN pointer coordinates, the defaults, mean there is no pointer, so hover shows only
        // when both coordinates are given and the button is enabled.
        val hovered = enabled && !pointerWorldX.isNaN() && !pointerWorldY.isNaN() && contains(pointerWorldX, pointerWorldY)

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
            maxOf(1.2f, Fonts.px(1.5f)),
        )

        val ink = when {
            !enabled -> Color(0.55f, 0.58f, 0.52f, 0.45f)
            hovered -> Color(1f, 0.96f, 0.82f, 1f)
            else -> Color(0.94f, 0.92f, 0.86f, 1f)
        }
        val icon = when (style) {
            Style.Close -> UiIcons.close
            Style.Back -> UiIcons.back
        }
        drawTintedIcon(batch, icon, ink)
    }

    /** Draws the icon tinted with [ink]; tint = one batch color set/reset. */
    private fun drawTintedIcon(batch: SpriteBatch, icon: Texture, ink: Color) {
        // The icon is inset 20% of the side on each edge, so a side of 40 gives pad 8 and a
        // 24-wide icon, never below 1.
        val pad = size * 0.20f
        val iconSize = (size - 2f * pad).coerceAtLeast(1f)
        batch.color = ink
        batch.draw(icon, left + pad, bottom + pad, iconSize, iconSize)
        batch.color = Color.WHITE
    }
}
