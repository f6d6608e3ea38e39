package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.TableFelt
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.ui.UiIcons
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scrim and handle drawing for the coach-copy panel.
 *
 * [drawFeltDim] deepens the copy zone and the button band with [copyDim] and adds an optional
 * felt wash; [drawSolidFelt] fills the screen with the [TableFelt] colour; [drawHandle] draws the
 * fold handle (fill, rim, veil edge line and chevron) from lazily built Pixmap textures.
 */
class CoachCopyScrim : Disposable {
    /** Deepens the surround behind the copy box. */
    private val copyDim = Color(0.05f, 0.12f, 0.08f, 0.78f)

    /** Colour of the edge line drawn on both sides of the handle at the copy boundary. */
    private val veilEdge = Color(0.01f, 0.02f, 0.015f, 0.92f)

    /** The handle fill at rest — a grey-green. */
    private val handleRest = Color(0.38f, 0.44f, 0.4f, 0.94f)

    /** The hover fill — a warm brown-red. */
    private val handleHover = Color(0.46f, 0.34f, 0.26f, 0.96f)

    /**
     * Built on first use by handleShapes and freed in dispose; all three are built together and
     * stay null until then.
     */
    private var handleFillTex: Texture? = null
    private var handleFillHoverTex: Texture? = null
    private var handleRimTex: Texture? = null

    /**
     * Draw the copy-zone ink + felt-opacity wash. Deepens the copy band from [copyScrimBottom]
     * to the screen top and the button band below [buttonBandTop].
     *
     * When [feltOpacity] is above 0.01, a felt-green wash with that alpha is drawn over the whole
     * screen.
     */
    fun drawFeltDim(
        batch: SpriteBatch,
        px: Texture,
        screenW: Float,
        screenH: Float,
        copyScrimBottom: Float,
        buttonBandTop: Float,
        feltOpacity: Float,
    ) {
        batch.setColor(copyDim)
        val h = screenH - copyScrimBottom
        // Skipped when the copy band is under half a pixel tall, e.g. when the scrim bottom
        // reaches the screen top.
        if (h > 0.5f) batch.draw(px, 0f, copyScrimBottom, screenW, h)
        batch.draw(px, 0f, 0f, screenW, buttonBandTop)
        // Felt-opacity wash: 0 leaves the plain dim untouched.
        if (feltOpacity > 0.01f) {
            batch.setColor(0.12f, 0.42f, 0.28f, feltOpacity)
            batch.draw(px, 0f, 0f, screenW, screenH)
        }
        batch.setColor(Color.WHITE)
    }

    /** Fill the whole screen with the [TableFelt] felt color. */
    fun drawSolidFelt(batch: SpriteBatch, px: Texture, screenW: Float, screenH: Float) {
        batch.setColor(TableFelt.color)
        batch.draw(px, 0f, 0f, screenW, screenH)
        // A darker inset rect so the area is not uniformly flat.
        batch.setColor(TableFelt.dark.r, TableFelt.dark.g, TableFelt.dark.b, 0.35f)
        val inset = kotlin.math.min(screenW, screenH) * 0.04f
        batch.draw(px, inset, inset, screenW - inset * 2f, screenH - inset * 2f)
        batch.setColor(Color.WHITE)
    }

    /**
     * The handle-block: a rounded fill quad, the veil edge line at [edgeY] on both sides of it,
     * one rim quad ([handleRimTex]) and a chevron pointing up while open, down while closed.
     * [alpha] fades the whole handle; hovering swaps to the warm fill and brightens the chevron.
     */
    fun drawHandle(
        batch: SpriteBatch,
        fold: CoachCopyFold,
        alpha: Float,
        pointerWorldX: Float,
        pointerWorldY: Float,
        screenW: Float,
        screenH: Float,
        edgeY: Float,
    ) {
        // A faded-out or collapsed handle draws nothing, and handleShapes is not reached, so no
        // textures get built.
        if (alpha <= 0.01f || fold.w <= 1f || fold.h <= 1f) return
        val hovered = fold.contains(pointerWorldX, pointerWorldY)
        // Counts as open halfway through the reveal, so the chevron flips at the midpoint of the
        // fold animation.
        val open = fold.shown || fold.reveal > 0.5f
        val ink = if (hovered) Color(1f, 0.96f, 0.82f, 0.95f * alpha) else Color(0.96f, 0.95f, 0.9f, 0.95f * alpha)
        val (fillTex, rimTex2D) = handleShapes(hovered)
        batch.setColor(1f, 1f, 1f, alpha)
        // Fill — warm on hover, grey-green at rest.
        batch.draw(fillTex, fold.left, fold.bottom, fold.w, fold.h)
        // World units per texture pixel, used to turn texture margins and rim padding into screen
        // sizes.
        val hpx = fold.w / HANDLE_TEX_W
        val vpx = fold.h / HANDLE_TEX_H
        val strokeW = fold.h * HANDLE_STROKE_FRAC
        // Veil edge — a line along edgeY left and right of the handle.
        batch.setColor(veilEdge.r, veilEdge.g, veilEdge.b, veilEdge.a * alpha)
        val px = WhitePixel.get()
        val ey = edgeY - strokeW * 0.5f
        // The edge line stops at the texture margin, so it meets the drawn body of the handle
        // rather than its transparent border.
        val leftInset = fold.left + HANDLE_TEX_MARGIN * hpx
        if (leftInset > 0.5f) batch.draw(px, 0f, ey, leftInset.coerceAtMost(screenW), strokeW)
        val rightInset = fold.left + fold.w - HANDLE_TEX_MARGIN * hpx
        val rightW = screenW - rightInset
        // Drawn only when the handle's right side is on screen; the start is clamped to 0 so a
        // handle hanging off the left still draws from the screen edge.
        if (rightW > 0.5f && rightInset < screenW) batch.draw(px, rightInset.coerceAtLeast(0f), ey, rightW, strokeW)
        // Rim — one ring quad, padded by the rim texture's extra width and height.
        val padX = (rimTex2D.width - HANDLE_TEX_W) * 0.5f * hpx
        // Padding goes only below the handle, because the rim texture is extra tall at the bottom
        // only.
        val padBot = (rimTex2D.height - HANDLE_TEX_H) * vpx
        batch.draw(rimTex2D, fold.left - padX, fold.bottom - padBot, fold.w + 2f * padX, fold.h + padBot)
        // Chevron — up while open, down while closed (hover brightens it).
        val icon = if (open) UiIcons.chevronUp else UiIcons.chevronDown
        val size = (fold.h * 0.48f).coerceAtMost(fold.w * 0.42f).coerceAtLeast(1f)
        // Centre the glyph vertically in the handle, kept on screen and not below the handle bottom.
        val glyphBias = fold.h * 0.5f
        // The upper bound is never below fold.bottom, so coerceIn gets a valid range even when the
        // glyph is taller than the room left on screen.
        val iy = (fold.bottom + glyphBias - size * 0.5f).coerceIn(fold.bottom, (screenH - size).coerceAtLeast(fold.bottom))
        batch.setColor(ink)
        batch.draw(icon, fold.left + (fold.w - size) * 0.5f, iy, size, size)
        batch.setColor(Color.WHITE)
    }

    override fun dispose() {
        handleFillTex?.dispose(); handleFillTex = null
        handleFillHoverTex?.dispose(); handleFillHoverTex = null
        handleRimTex?.dispose(); handleRimTex = null
    }

    /**
     * All three textures are rasterised in one pass on the first call; later calls only choose the
     * fill for the hover state.
     */
    private fun handleShapes(hovered: Boolean): Pair<Texture, Texture> {
        val fill = handleFillTex
        val fillHover = handleFillHoverTex
        val rim = handleRimTex
        if (fill != null && fillHover != null && rim != null) {
            return (if (hovered) fillHover else fill) to rim
        }

        val w = HANDLE_TEX_W
        val h = HANDLE_TEX_H
        val m = HANDLE_TEX_MARGIN
        val radius = h * HANDLE_CORNER_FRAC
        val sw = h * HANDLE_STROKE_FRAC
        // Stroke in whole pixels for the rim texture size: 120 × 0.05 = 6, so the rim texture is
        // 268 × 126.
        val r = sw.roundToInt()
        val fillPm = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val fillHoverPm = Pixmap(w, h, Pixmap.Format.RGBA8888)
        val rimPm = Pixmap(r * 2 + w, h + r, Pixmap.Format.RGBA8888)
        try {
            // Blending is off so drawPixel writes the coverage alpha as is instead of blending it
            // over what the pixmap already holds.
            fillPm.setBlending(Pixmap.Blending.None)
            fillHoverPm.setBlending(Pixmap.Blending.None)
            rimPm.setBlending(Pixmap.Blending.None)
            fillPm.setColor(0f, 0f, 0f, 0f); fillPm.fill()
            fillHoverPm.setColor(0f, 0f, 0f, 0f); fillHoverPm.fill()
            rimPm.setColor(0f, 0f, 0f, 0f); rimPm.fill()
            val x0 = m
            val y0 = m
            val x1 = w - m
            val y1 = h - m
            val bodyH = y1 - y0
            for (py in 0 until h) {
                val y = py + 0.5f
                // Vertical blend factor: 0 at the body top, reaching 1 halfway down and held
                // there, so the top half fades in from the dim colour.
                val u = (((y - y0) / bodyH) * 2f).coerceIn(0f, 1f)
                for (px in 0 until w) {
                    val x = px + 0.5f
                    // Top radius 0 gives square top corners with only the bottom corners rounded.
                    val d = sdRoundRect(x, y, x0, y0, x1, y1, 0f, radius)
                    val cov = cover(-d)
                    if (cov <= 0f) continue
                    fillPm.drawPixel(px, py, fillPixel(cov, u, handleRest))
                    fillHoverPm.drawPixel(px, py, fillPixel(cov, u, handleHover))
                }
            }
            // The rim texture is wider by the stroke on each side, so the ring is shifted right by it.
            val ix0 = x0 + sw
            val ix1 = x1 + sw
            val rx0 = ix0 - sw
            val ry0 = y0 - sw
            val rx1 = ix1 + sw
            val ry1 = y1 + sw
            // Only the lower half of the ring, plus one pixel, is kept, so the rim outlines the
            // bottom of the handle.
            val ringCutoff = (y0 + y1) * 0.5f + 1f
            for (py in 0 until rimPm.height) {
                val y = py + 0.5f
                if (y < ringCutoff) continue
                for (px in 0 until rimPm.width) {
                    val x = px + 0.5f
                    val outer = cover(-sdRoundRect(x, y, rx0, ry0, rx1, ry1, 0f, radius + sw))
                    // Inner is the coverage outside the body outline, so the product leaves only
                    // the stroke band between the two shapes.
                    val inner = cover(sdRoundRect(x, y, ix0, y0, ix1, y1, 0f, radius))
                    val rimCov = outer * inner
                    if (rimCov <= 0f) continue
                    rimPm.drawPixel(px, py, Color.rgba8888(1f, 1f, 1f, rimCov))
                }
            }
            val fillTex = Texture(fillPm)
            val fillHoverTex = Texture(fillHoverPm)
            val rimTex = Texture(rimPm)
            fillTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            fillHoverTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            rimTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            handleFillTex = fillTex
            handleFillHoverTex = fillHoverTex
            handleRimTex = rimTex
            return (if (hovered) fillHoverTex else fillTex) to rimTex
        } finally {
            // The textures keep their own copy of the pixels, so the pixmaps are freed on success
            // and when an exception is thrown.
            fillPm.dispose()
            fillHoverPm.dispose()
            rimPm.dispose()
        }
    }

    private fun fillPixel(coverage: Float, u: Float, button: Color): Int {
        val r = copyDim.r + (button.r - copyDim.r) * u
        val g = copyDim.g + (button.g - copyDim.g) * u
        val b = copyDim.b + (button.b - copyDim.b) * u
        // Alpha also scales with u, so the top edge of the fill is fully clear and blends into the
        // dim band.
        return Color.rgba8888(r, g, b, button.a * u * coverage)
    }

    private fun sdRoundRect(
        x: Float,
        y: Float,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radiusTop: Float,
        radiusBottom: Float,
    ): Float {
        val cx = (left + right) * 0.5f
        val cy = (top + bottom) * 0.5f
        // The radius is chosen per half: points above the centre use radiusTop, the rest use
        // radiusBottom.
        val radius = if (y - cy < 0f) radiusTop else radiusBottom
        val hx = (right - left) * 0.5f - radius
        val hy = (bottom - top) * 0.5f - radius
        val qx = abs(x - cx) - hx
        val qy = abs(y - cy) - hy
        return hypot(max(qx, 0f).toDouble(), max(qy, 0f).toDouble()).toFloat() +
            minOf(maxOf(qx, qy), 0f) - radius
    }

    /** Pixel coverage from a signed inside distance, clamped to 0..1. */
    private fun cover(signedInside: Float): Float = (0.5f + signedInside).coerceIn(0f, 1f)

    private companion object {
        const val HANDLE_TEX_W = 256
        const val HANDLE_TEX_H = 120
        const val HANDLE_TEX_MARGIN = 1.5f
        const val HANDLE_CORNER_FRAC = 0.22f
        const val HANDLE_STROKE_FRAC = 0.05f
    }
}
