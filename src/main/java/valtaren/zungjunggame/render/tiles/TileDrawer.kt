package valtaren.zungjunggame.render.tiles

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Matrix4

import valtaren.zungjunggame.render.assets.TileAssets
import valtaren.zungjunggame.render.fonts.Fonts
import kotlin.math.abs

class TileDrawer(
    private val assets: TileAssets,
    private val symbolInset: Float = 0.12f,
) {

    // Cached nine-patch, rebuilt whenever the assets hand out a different outline texture.
    private var outlineGlowTex: Texture = assets.outlineGlow
    private var outlinePatch: NinePatch = outlinePatchFor(outlineGlowTex)

    // Reused cluster buffer and transform stack: rotated outlines do not allocate every frame.
    private val outlineClusters = ArrayList<TileHighlightCluster>(8)
    private val transformPrev = Matrix4()

    private fun outlinePatchFor(texture: Texture): NinePatch =
        NinePatch(texture, 24, 24, 24, 24)

    private fun outlinePatch(): NinePatch {
        val current = assets.outlineGlow
        // Reference comparison: a new texture object from the assets forces a rebuilt patch even
        // if its content is equal.
        if (current !== outlineGlowTex) {
            outlineGlowTex = current
            outlinePatch = outlinePatchFor(current)
        }
        return outlinePatch
    }

    /**
     * Glow texture behind a whole tile, enlarged by [expand] and drawn with the tile's own
     * [rotationDeg] and scale.
     */
    fun drawGlow(
        batch: SpriteBatch,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float = 0f,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
        color: Color = FOCUS_GLOW_COLOR,
        expand: Float = 1.85f,
    ) {
        // Components are copied because batch.color is a live object that the next setColor
        // changes.
        val prevR = batch.color.r
        val prevG = batch.color.g
        val prevB = batch.color.b
        val prevA = batch.color.a

        batch.color = color
        drawTexture(batch, assets.glow, cx, cy, w * expand, h * expand, rotationDeg, scaleX, scaleY)
        // Restoring the previous tint keeps later draws in the batch unaffected by the glow color.
        batch.setColor(prevR, prevG, prevB, prevA)
    }

    /**
     * Soft outline around a single tile. Boxes smaller than one pixel in either dimension are
     * skipped.
     */
    fun drawGlowOutline(
        batch: SpriteBatch,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float = 0f,
        color: Color = PROMPT_GLOW_COLOR,
        intensity: Float = 1f,
    ) {
        if (w < 1f || h < 1f) return
        drawOutlineRect(batch, cx, cy, w, h, rotationDeg, color, intensity)
    }

    /**
     * Draws a set of highlight boxes as one outline per spatially connected group.
     * Individually calling [drawGlowOutline] would stack alpha borders along shared edges.
     */
    fun drawGlowOutlines(
        batch: SpriteBatch,
        boxes: List<TileHighlightBox>,
        color: Color,
        intensity: Float = 1f,
    ) {
        if (boxes.isEmpty()) return
        // The cluster call fills the reused buffer, so its result is only valid until the next
        // call.
        for ((_, cx, cy, w, h, rotationDeg) in TileHighlight.cluster(boxes, outlineClusters)) {
            drawOutlineRect(batch, cx, cy, w, h, rotationDeg, color, intensity)
        }
    }

    private fun drawOutlineRect(
        batch: SpriteBatch,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float,
        color: Color,
        intensity: Float,
    ) {
        // Corner radius and outer band scale with the box size.
        val frame = outlineFrame(w, h) ?: return
        val outside = frame.outside
        val radius = frame.outerRadius
        // The drawn patch grows by the outside band on every side, so the glow sits outside the
        // box edge.
        val dw = w + outside * 2f
        val dh = h + outside * 2f
        val patch = outlinePatch()
        // Corner widths are overwritten on the shared patch before each draw, so every box gets
        // corners sized to itself.
        patch.leftWidth = radius
        patch.rightWidth = radius
        patch.topHeight = radius
        patch.bottomHeight = radius
        // Intensity may boost alpha up to 1.25 times, but the result is clamped to a valid alpha
        // of at most 1.
        val a = (color.a * intensity.coerceIn(0f, 1.25f)).coerceIn(0f, 1f)
        val prevR = batch.color.r
        val prevG = batch.color.g
        val prevB = batch.color.b
        val prevA = batch.color.a
        batch.setColor(color.r, color.g, color.b, a)
        // Near-zero rotations draw axis-aligned directly and skip the matrix swap and its batch
        // flush.
        if (abs(rotationDeg) < 0.05f) {
            patch.draw(batch, cx - dw * 0.5f, cy - dh * 0.5f, dw, dh)
        } else {
            // Rotate around the box center through the batch transform; the previous transform
            // is restored right after drawing.
            transformPrev.set(batch.transformMatrix)
            transform.set(transformPrev)
            transform.translate(cx, cy, 0f)
            transform.rotate(0f, 0f, 1f, rotationDeg)
            batch.transformMatrix = transform
            patch.draw(batch, -dw * 0.5f, -dh * 0.5f, dw, dh)
            batch.transformMatrix = transformPrev
        }
        batch.setColor(prevR, prevG, prevB, prevA)
    }

    /**
     * Shared scratch matrix, also used by label drawing; both users restore the batch transform
     * before returning.
     */
    private val transform = Matrix4()

    /**
     * Outer corner radius of the outline and how far it reaches outside the box; both scale
     * together with the drawn box.
     */
    private class OutlineFrame(val outerRadius: Float, val outside: Float)

    private fun outlineFrame(w: Float, h: Float): OutlineFrame? {
        // Boxes too small for a corner radius of at least one pixel get no outline.
        if (w < 1f || h < 1f) return null
        val strokeShare = 1f / 3f
        val innerShare = 1f - strokeShare
        // The cap keeps the inner corner reach (outer radius times two thirds, once per side)
        // within the box minus one pixel. Example: w = 60, h = 30 gives cap = min(43.5, 21.75) =
        // 21.75.
        val cap = minOf((w - 1f) / (innerShare * 2f), (h - 1f) / (innerShare * 2f))
        if (cap < 1f) return null
        // Example: a 60 by 30 box gives 30 * 0.16 / (2/3) = 7.2, under the cap of 21.75, so outer
        // = 7.2 and outside = 2.4.
        val outer = minOf(minOf(w, h) * 0.16f / innerShare, cap)
        val outside = outer * strokeShare
        return OutlineFrame(outer, outside)
    }

    fun drawOpen(
        batch: SpriteBatch,
        tileType: Int,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float = 0f,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
        label: String? = null,
        forceLabel: Boolean = false,
    ) {
        drawTexture(batch, assets.front, cx, cy, w, h, rotationDeg, scaleX, scaleY)
        // Example: with an inset of 0.12 the symbol covers 76% of the tile width and height.
        val sw = w * (1f - symbolInset * 2f)
        val sh = h * (1f - symbolInset * 2f)
        drawTexture(batch, assets.symbol(tileType), cx, cy, sw, sh, rotationDeg, scaleX, scaleY)
        // The label is drawn only when it is non-empty and labels are enabled or forced.
        if (!label.isNullOrEmpty() && (forceLabel || TileLabels.enabled)) {
            drawTileLabel(batch, label, cx, cy, w, h, rotationDeg, scaleX, scaleY)
        }
    }

    // The label halo follows the current batch tint, so it fades together with the symbols.
    private val labelHalo = Color()
    private val tagLayout = GlyphLayout()

    // The label is measured once per font profile and text.
    private val tagMetricCache = HashMap<String, LabelFace>()
    private fun tagMetricsFor(label: String): LabelFace {
        // The key includes the font profile so a profile switch measures the label again; entries
        // are never evicted.
        val key = Fonts.activeProfile + "|" + label
        return tagMetricCache.getOrPut(key) {
            tagLayout.setText(Fonts.tileLabel, label)
            LabelFace(tagLayout.width, tagLayout.height)
        }
    }

    private fun drawTileLabel(
        batch: SpriteBatch,
        label: String,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float,
        scaleX: Float,
        scaleY: Float,
    ) {
        // A null placement means the label does not fit, and nothing is drawn.
        val placement = TileLabelGeometry.place(w, h, tagMetricsFor(label), Fonts.px(3f)) ?: return
        val face = Fonts.tileLabel
        labelHalo.set(
            batch.color.r * FACE_IVORY.r,
            batch.color.g * FACE_IVORY.g,
            batch.color.b * FACE_IVORY.b,
            batch.color.a,
        )
        // Halo thickness is at least one unit so small labels still get a visible rim.
        val halo = maxOf(1f, placement.inkH * TAG_HALO_FRACTION)
        transformPrev.set(batch.transformMatrix)
        transform.set(transformPrev)
        transform.translate(cx, cy, 0f)
        transform.rotate(0f, 0f, 1f, rotationDeg)
        // Scale is applied after the translate and rotation, so the label shrinks or flips around
        // the tile center like the textures.
        transform.scale(scaleX, scaleY, 1f)
        batch.transformMatrix = transform
        try {
            // Eight halo copies around the text, then the dark ink on top; the transform is
            // restored in finally.
            Fonts.withFaceScale(face, placement.scale) {
                // Offsets are read as pairs: index i is x and i + 1 is y.
                for (i in HALO_OFFSETS.indices step 2) {
                    Fonts.drawText(batch, face, label, placement.leftX + HALO_OFFSETS[i] * halo, placement.topY + HALO_OFFSETS[i + 1] * halo, labelHalo)
                }
                Fonts.drawText(batch, face, label, placement.leftX, placement.topY, LABEL_INK_COLOR)
            }
        } finally {
            batch.transformMatrix = transformPrev
        }
    }

    fun drawClosed(
        batch: SpriteBatch,
        closed: Texture,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float = 0f,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
    ) {
        drawTexture(batch, closed, cx, cy, w, h, rotationDeg, scaleX, scaleY)
    }

    fun drawClosed(
        batch: SpriteBatch,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float = 0f,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
    ) {
        drawClosed(batch, assets.closedBlue, cx, cy, w, h, rotationDeg, scaleX, scaleY)
    }

    private fun drawTexture(
        batch: SpriteBatch,
        texture: Texture,
        cx: Float,
        cy: Float,
        w: Float,
        h: Float,
        rotationDeg: Float,
        scaleX: Float = 1f,
        scaleY: Float = 1f,
    ) {
        // Origin at half size makes rotation and scale pivot on the tile center; the full texture
        // region is drawn without flipping.
        batch.draw(
            texture,
            cx - w / 2f,
            cy - h / 2f,
            w / 2f,
            h / 2f,
            w,
            h,
            scaleX,
            scaleY,
            rotationDeg,
            0,
            0,
            texture.width,
            texture.height,
            false,
            false,
        )
    }

    companion object {
        /** Label halo thickness relative to the label's ink height. */
        private const val TAG_HALO_FRACTION = 0.1f

        /** Gold/yellow focus glow. */
        val FOCUS_GLOW_COLOR: Color = Color(1f, 0.92f, 0.45f, 0.42f)

        /** Ivory tone of the tile face; tinted by the batch color for the label halo. */
        private val FACE_IVORY = Color(0.961f, 0.941f, 0.922f, 1f)

        /** Offsets for the label halo: eight (x, y) pairs around radius 1, precomputed to avoid trig per frame. */
        private val HALO_OFFSETS = floatArrayOf(
            -1f, 0f, 1f, 0f, 0f, -1f, 0f, 1f,
            -.7f, -.7f, .7f, -.7f, -.7f, .7f, .7f, .7f,
        )

        /** Dark ink for the label text; the halo lifts it from the tile face. */
        private val LABEL_INK_COLOR: Color = Color(0.10f, 0.08f, 0.06f, 0.96f)

        /** Orange prompt outline. */
        val PROMPT_GLOW_COLOR: Color = Color(1f, 0.48f, 0.08f, 1f)

        /** Green ready glow. */
        val READY_GLOW_COLOR: Color = Color(0.50f, 1f, 0.00f, 1f)

        /** Light blue secondary outline. */
        val SECONDARY_GLOW_COLOR: Color = Color(0.22f, 0.82f, 1f, 1f)

        /** Cyan match glow. */
        val MATCH_GLOW_COLOR: Color = Color(0.35f, 0.92f, 1f, 0.48f)

        /** Red deny outline. */
        val DENY_GLOW_COLOR: Color = Color(0.92f, 0.16f, 0.14f, 1f)

        /** Orange winning-discard glow. */
        val WIN_DISCARD_GLOW_COLOR: Color = Color(1f, 0.40f, 0.05f, 0.92f)

        /** Gold winning-hand glow. */
        val WIN_HAND_GLOW_COLOR: Color = Color(1f, 0.88f, 0.30f, 0.52f)

    }
}
