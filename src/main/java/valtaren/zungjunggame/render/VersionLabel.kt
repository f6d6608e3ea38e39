package valtaren.zungjunggame.render

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.fonts.Fonts

/**
 * Tiny build label drawn in the bottom-right corner of the screen.
 */
object VersionLabel {
    private val ink = Color(0.93f, 0.89f, 0.64f, 0.95f) // warm gold

    /** The build version shown on screen. */
    fun text(): String = "0.3.917+"

    /**
     * Text is right-aligned inside the safe area, but never pushed past
     * the left safe inset. Coordinates are relative to screen origin —
     * the caller owns the camera.
     */
    fun placement(
        screenW: Float, textW: Float, textH: Float,
        safe: SafeArea.Insets, marginPx: Float,
    ): Placement {
        // Right edge inset by the safe area and margin, floored at the margin. With screenW 1000,
        // safe.right 40 and margin 12, right is 948.
        val right = (screenW - safe.right - marginPx).coerceAtLeast(marginPx)
        // The left clamp wins over right alignment, so a label wider than the space overflows to
        // the right, never off the left edge.
        return Placement(
            left = (right - textW).coerceAtLeast(safe.left + marginPx),
            baselineY = safe.bottom + marginPx + textH,
        )
    }

    data class Placement(val left: Float, val baselineY: Float)

    fun render(batch: SpriteBatch, screenW: Float, screenH: Float) {
        /**
         * A zero or negative size can occur while minimised or before the first resize; drawing is
         * skipped then.
         */
        if (screenW <= 0f || screenH <= 0f) return
        /**
         * Fonts are created lazily, so this must run before Fonts.body is read.
         */
        Fonts.ensureCreated()
        val label = text()
        val font: BitmapFont = Fonts.body
        val p = placement(
            screenW = screenW,
            textW = Fonts.textWidth(font, label),
            textH = Fonts.textHeight(font, label),
            safe = SafeArea.current(),
            marginPx = Fonts.px(12f),
        )
        Fonts.drawText(batch, font, label, p.left, p.baselineY, ink)
    }
}
