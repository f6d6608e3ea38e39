/*
 * Draws a row of equal-width labelled segments inside one rectangle and maps pointer positions to
 * segment indices. setLabels and select keep selectedIndex within the label range. layout stores
 * the rectangle that contains, hitIndex and render all read, so it must be called before hit
 * testing or drawing gives useful results. render gets the hover index through hitIndex. It then
 * paints a translucent backdrop, an inset fill per segment, dividers and centred labels, and
 * resets the batch and font colors to white at the end.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.render.fonts.Fonts

/**
 * Flat segmented tab control drawn on a [SpriteBatch].
 */
class SegmentedTabs {

    private var labels: List<String> = emptyList()
    private var left: Float = 0f
    private var bottom: Float = 0f
    private var width: Float = 0f
    private var height: Float = 0f
    private val glyphLayout = GlyphLayout()

    /** Currently selected segment index in [labels]. */
    var selectedIndex: Int = 0
        private set

    fun setLabels(labels: List<String>, selectedIndex: Int = 0) {
        this.labels = labels
        // With an empty list the upper bound is forced to 0, because coerceIn(0, -1) would throw;
        // selectedIndex then becomes 0 even though no segment exists.
        this.selectedIndex = selectedIndex.coerceIn(0, (labels.size - 1).coerceAtLeast(0))
    }

    fun select(index: Int) {
        // This guard is needed because lastIndex is -1 for an empty list and coerceIn would throw.
        if (labels.isEmpty()) return
        selectedIndex = index.coerceIn(0, labels.lastIndex)
    }

    fun layout(left: Float, bottom: Float, width: Float, height: Float) {
        this.left = left
        this.bottom = bottom
        this.width = width
        this.height = height
    }

    fun contains(worldX: Float, worldY: Float): Boolean {
        if (labels.isEmpty()) return false
        // All four edges are inclusive, so a point exactly on the right or top border counts as
        // inside.
        return worldX >= left && worldX <= left + width &&
                worldY >= bottom && worldY <= bottom + height
    }

    fun hitIndex(worldX: Float, worldY: Float): Int? {
        if (!contains(worldX, worldY) || labels.isEmpty()) return null
        val segW = width / labels.size
        // segW is zero when width is zero, and contains still passes when worldX equals left.
        if (segW <= 0f) return null
        // Example: width 300 with 3 labels gives segW 100, so worldX = left + 250 maps to index 2.
        // worldX = left + 300 gives 3, which is clamped to 2.
        return ((worldX - left) / segW).toInt().coerceIn(0, labels.size - 1)
    }

    fun render(
        batch: SpriteBatch,
        whitePixel: Texture,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        font: BitmapFont = Fonts.button
    ) {
        if (labels.isEmpty() || width <= 1f || height <= 1f) return

        val segW = width / labels.size
        // The border is never thinner than 1.2 units.
        val border = maxOf(1.2f, Fonts.px(1.5f))
        val hoverIndex = if (!pointerWorldX.isNaN() && !pointerWorldY.isNaN()) {
            hitIndex(pointerWorldX, pointerWorldY)
        } else null

        batch.setColor(0.75f, 0.85f, 0.7f, 0.45f)
        batch.draw(whitePixel, left, bottom, width, height)

        for (i in labels.indices) {
            val segLeft = left + segW * i
            val selected = i == selectedIndex
            val hovered = hoverIndex == i
            val fill = if (selected) {
                Color(0.22f, 0.38f, 0.28f, 0.98f)
            } else if (hovered) {
                Color(0.14f, 0.22f, 0.18f, 0.96f)
            } else {
                Color(0.08f, 0.12f, 0.1f, 0.96f)
            }

            batch.setColor(fill)
            // Each fill is inset by the border on every side, so the backdrop shows around it as
            // an outline.
            batch.draw(
                whitePixel,
                segLeft + border,
                bottom + border,
                segW - border * 2f,
                height - border * 2f
            )

            if (i < labels.lastIndex) {
                batch.setColor(0.75f, 0.85f, 0.7f, 0.35f)
                // The divider straddles the segment boundary by half a border and is drawn only
                // between segments, never after the last one.
                batch.draw(
                    whitePixel,
                    segLeft + segW - border * 0.5f,
                    bottom + border,
                    border,
                    height - border * 2f
                )
            }

            val label = labels[i]
            glyphLayout.setText(font, label)
            val textColor = when {
                selected -> Color(1f, 0.96f, 0.82f, 1f)
                hovered -> Color(0.98f, 0.95f, 0.88f, 1f)
                else -> Color(0.88f, 0.9f, 0.84f, 1f)
            }
            font.color = textColor
            // A label wider than segW gets a negative offset and spills evenly past both sides of
            // its segment.
            font.draw(
                batch,
                label,
                segLeft + (segW - glyphLayout.width) * 0.5f,
                bottom + height * 0.5f + glyphLayout.height * 0.5f
            )
            // Resetting to white keeps later draws with this shared font from inheriting the label
            // tint.
            font.color = Color.WHITE
        }

        batch.color = Color.WHITE
    }
}
