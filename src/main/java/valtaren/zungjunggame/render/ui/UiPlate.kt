/*
 * Draws flat rectangles and rectangular rims by stretching the given texture px under the batch
 * color. drawPlate fills first and then draws the rim over the same bounds. drawFrame resets the
 * batch color to white after drawing.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import kotlin.math.min
import kotlin.ranges.coerceIn

object UiPlate {

    /**
     * 实底填充后沿外圈描一圈边框；宽或高非正时不画。
     */
    fun drawPlate(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        fill: Color,
        rim: Color,
        rimT: Float
    ) {
        if (w <= 0f || h <= 0f) return
        batch.color = fill
        batch.draw(px, left, bottom, w, h)
        drawFrame(batch, px, left, bottom, w, h, rim, rimT)
    }

    /**
     * 环形边框：沿矩形外圈画边条（不填内部）。
     */
    fun drawFrame(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        color: Color,
        rimT: Float
    ) {
        drawFrame(
            batch, px, left, bottom, w, h,
            color.r, color.g, color.b, color.a,
            rimT
        )
    }

    fun drawFrame(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        r: Float,
        g: Float,
        b: Float,
        a: Float,
        rimT: Float
    ) {
        if (w <= 0f || h <= 0f) return
        // The rim is capped at half the shorter side. For example, w = 100, h = 10 and rimT = 8
        // give bw = 5, so the top and bottom bars cover the whole height, midH is 0 and the side
        // bars are skipped.
        val bw = rimT.coerceIn(0f, min(w, h) * 0.5f)
        if (bw <= 0f) return
        batch.setColor(r, g, b, a)
        val right = left + w
        val top = bottom + h
        // 上下条满宽；左右侧条只取中间 [bottom+bw, top-bw)
        batch.draw(px, left, bottom, w, bw)
        batch.draw(px, left, top - bw, w, bw)
        val midH = h - 2f * bw
        if (midH > 0f) {
            // Side bars stop short of the top and bottom bars so no corner is painted twice, which
            // would darken translucent rim colors.
            batch.draw(px, left, bottom + bw, bw, midH)
            batch.draw(px, right - bw, bottom + bw, bw, midH)
        }
        batch.setColor(Color.WHITE)
    }
}
