/*
 * Draws rounded, tinted boxes from one white nine-patch whose texture each UiChip builds in its
 * own constructor and frees in dispose. createPatch rasterizes antialiased quarter-circle corners
 * into a 64-pixel square. The instance then shrinks the corner slices to a design radius.
 * drawChrome stacks shadow, border, fill and sheen passes of that same patch, recoloring it
 * through the batch color each time.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * 圆角底框：NinePatch 四角圆而边可延展；切一次复用（见 [createPatch]）。
 * patch 按设计角半径整体缩放，draw 仍用目标尺寸。
 */
class UiChip : Disposable {

    /**
     * Fonts.ensureCreated runs before Fonts.px so the scale reads a ready value. The scale maps
     * the 20-pixel corner slices to Fonts.px(7), so corners keep that size whatever w and h
     * drawChrome is given.
     */
    private val patch: NinePatch = createPatch().also {
        Fonts.ensureCreated()
        val scale = Fonts.px(CHIP_CORNER_DESIGN_PX) / CHIP_PATCH_PAD
        it.scale(scale, scale)
    }

    /**
     * 依次画投影、边框层、底色层与上沿高光条。
     *
     * @param borderT 边框宽（像素）
     * @param shadow 投影偏移（像素）
     * @param sheenAlpha 上沿高光条的不透明度
     */
    fun drawChrome(
        batch: SpriteBatch,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        bg: Color,
        border: Color,
        borderT: Float,
        shadow: Float,
        sheenAlpha: Float
    ) {
        // The shadow is translucent black, offset right by 0.4 of shadow and down by the full
        // shadow. The fill is then inset by borderT on every side, so only a borderT-wide ring of
        // the border color shows around it.
        batch.setColor(0f, 0f, 0f, 0.28f)
        patch.draw(batch, left + 0.4f * shadow, bottom - shadow, w, h)
        batch.setColor(border)
        patch.draw(batch, left, bottom, w, h)
        batch.setColor(bg)
        patch.draw(
            batch, left + borderT, bottom + borderT,
            w - 2f * borderT, h - 2f * borderT
        )
        val sheenH = h * 0.38f
        // 高光条本身也是 NinePatch：高度容不下上下角切片时不画，免得削角。
        val minSheenH = patch.topHeight + patch.bottomHeight + 1f
        if (sheenH > minSheenH) {
            batch.setColor(1f, 1f, 0.95f, sheenAlpha)
            patch.draw(
                batch,
                left + borderT + 0.5f * borderT,
                bottom + h - borderT - sheenH,
                w - 2f * borderT - borderT,
                sheenH
            )
        }
        // Resetting to white keeps later batch draws from inheriting the sheen tint.
        batch.setColor(Color.WHITE)
    }

    override fun dispose() {
        patch.texture.dispose()
    }

    companion object {
        /** 切好后缩放到的设计角半径。 */
        private const val CHIP_CORNER_DESIGN_PX = 7f
        /** 切 patch：64px 块、角半径 20px。 */
        private const val CHIP_PATCH_PAD = 20

        /** 边框宽度：按强调与否取设计宽度，且不小于高度的 6%。 */
        fun borderThickness(h: Float, emphasized: Boolean = false): Float =
            max(Fonts.px(if (emphasized) 2.4f else 1.8f), h * 0.06f)

        /** 白色透明底圆角 patch，draw 时由 batch 颜色着色。 */
        private fun createPatch(): NinePatch {
            val size = 64
            val pad = CHIP_PATCH_PAD
            val pixmap = Pixmap(size, size, Pixmap.Format.RGBA8888)
            pixmap.blending = Pixmap.Blending.None
            pixmap.setColor(0f, 0f, 0f, 0f)
            pixmap.fill()
            val r = pad.toFloat()
            val maxCoord = (size - 1).toFloat()
            for (y in 0 until size) {
                for (x in 0 until size) {
                    val fx = x.toFloat()
                    val fy = y.toFloat()
                    val cx = when {
                        fx < r -> r
                        fx > maxCoord - r -> maxCoord - r
                        else -> fx
                    }
                    val cy = when {
                        fy < r -> r
                        fy > maxCoord - r -> maxCoord - r
                        else -> fy
                    }
                    val dist = kotlin.math.hypot((fx - cx).toDouble(), (fy - cy).toDouble()).toFloat()
                    // Coverage falls linearly across one pixel around the radius. With r = 20,
                    // pixel (30, 0) has its nearest corner center clamped to (30, 20), so its
                    // distance is 20 and its coverage is 0.5. Pixel (0, 0) is 28.3 away and stays
                    // transparent, while inner pixels clamp to full coverage.
                    val coverage = (1f - (dist - r + 0.5f)).coerceIn(0f, 1f)
                    if (coverage <= 0.001f) continue
                    pixmap.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, coverage))
                }
            }
            val tex = Texture(pixmap)
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pixmap.dispose()
            return NinePatch(tex, pad, pad, pad, pad)
        }
    }
}
