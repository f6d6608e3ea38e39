package valtaren.zungjunggame.render.hint

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.hints.McHintArmSnapshot
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.table.HandHit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/**
 * Formatting + small utilities for monte-carlo hint arm labels shown above
 * hand tiles in the playing screen.
 */
object McHintLabels {

    /**
     * Format the avg hand-value delta as a short string. The sign is always
     * shown; larger magnitudes get fewer decimals.
     */
    fun formatAvgDelta(avgDelta: Double): String {
        val a = abs(avgDelta)
        return when {
            // Locale.US keeps the decimal point a dot whatever the device locale is.
            a >= 100.0 -> String.format(Locale.US, "%+.0f", avgDelta)   // +2456 / -3104
            a >= 10.0 -> String.format(Locale.US, "%+.1f", avgDelta)    // +12.3 / -7.5
            else -> String.format(Locale.US, "%+.2f", avgDelta)         // +1.23 / -0.45
        }
    }

    /**
     * Playout count drawn as a subline *under* the avg-delta label. Pure
     * integer ("16").
     */
    fun formatPlayouts(n: Int): String = "$n"

    private const val MIN_LABEL_SCALE = 0.55f
    /** The playout count is drawn smaller than the avg label. */
    const val PLAYOUTS_SCALE = 0.78f
    private val PLAYOUTS_COLOR = Color(0.72f, 0.74f, 0.70f, 0.88f)

    /**
     * Draw the two-line MC arm label above [choiceTopY]: the big avg-delta
     * (top) and the small playout count (`N`, bottom). Both lines are shrunk
     * together to fit [maxWidth] (down to [MIN_LABEL_SCALE]); the font's
     * previous scale and color are restored when done.
     */
    fun drawTwoLine(
        batch: SpriteBatch,
        font: BitmapFont,
        cx: Float, choiceTopY: Float, gapAboveChoice: Float,
        avgDelta: Double, n: Int, lineGap: Float,
        maxWidth: Float = Float.POSITIVE_INFINITY,
        glyphLayout: GlyphLayout = GlyphLayout(),
    ) {
        val avgText = formatAvgDelta(avgDelta)
        val nText = formatPlayouts(n)
        val prevScaleX = font.scaleX
        val prevScaleY = font.scaleY
        val prevColor = font.color.cpy()
        glyphLayout.setText(font, avgText)
        val rawAvgW = glyphLayout.width
        // Measures the count at its final relative size, so the fit scale accounts for the smaller
        // subline as well as the avg line.
        font.data.setScale(prevScaleX * PLAYOUTS_SCALE, prevScaleY * PLAYOUTS_SCALE)
        glyphLayout.setText(font, nText)
        val rawNW = glyphLayout.width
        // Restores the base scale before fitting; the shrink factor is computed against the
        // unscaled widths.
        font.data.setScale(prevScaleX, prevScaleY)
        val rawMaxW = max(rawAvgW, rawNW)
        // Example: widths 50 and 20 with maxWidth 40 give 40/50 = 0.8. A ratio below 0.55 is
        // clamped, so a label may still overflow its cell.
        val fitScale =
            if (maxWidth.isFinite() && rawMaxW > maxWidth && rawMaxW > 0f) {
                (maxWidth / rawMaxW).coerceIn(MIN_LABEL_SCALE, 1f)
            } else {
                1f
            }
        val nScale = prevScaleX * PLAYOUTS_SCALE * fitScale

        // The finally block restores scale and color even if drawing throws, so the shared font is
        // not left shrunk or tinted.
        try {
            font.data.setScale(nScale, PLAYOUTS_SCALE * prevScaleY * fitScale)
            glyphLayout.setText(font, nText)
            val nW = glyphLayout.width
            val nH = glyphLayout.height
            // The count's baseline is its top edge, placed one gap plus its own height above the
            // choice top.
            val nBaseline = choiceTopY + gapAboveChoice + nH
            font.color = PLAYOUTS_COLOR
            font.draw(batch, nText, cx - nW * 0.5f, nBaseline)

            // Avg value sits above the count on a second baseline.
            font.data.setScale(prevScaleX * fitScale, prevScaleY * fitScale)
            font.color = prevColor
            glyphLayout.setText(font, avgText)
            val avgW = glyphLayout.width
            val avgH = glyphLayout.height
            // Keeps the gap between lines at least 12% of the avg line height, so small lineGap
            // values still separate the lines.
            val stackGap = max(lineGap, avgH * 0.12f)
            val avgBaseline = nBaseline + stackGap + avgH
            font.draw(batch, avgText, cx - avgW * 0.5f, avgBaseline)
        } finally {
            font.data.setScale(prevScaleX, prevScaleY)
            font.color = prevColor
        }
    }

    /**
     * Monte Carlo only: draw the two-line label above each hand tile that has
     * a discard arm with at least one playout.
     */
    fun drawAboveHands(
        batch: SpriteBatch,
        arms: List<McHintArmSnapshot>,
        hits: List<HandHit>,
        glyphLayout: GlyphLayout,
    ) {
        if (arms.isEmpty() || hits.isEmpty()) return
        val byTile = HashMap<Int, McHintArmSnapshot>(8)
        for (a in arms) {
            if (a.choice.kind != ChoiceKind.Discard) continue
            if (a.n <= 0) continue
            // If two discard arms share a tile, the later one in arms wins.
            byTile[a.choice.tile()] = a
        }
        // Returns before touching the font when no arm qualifies, so nothing is changed.
        if (byTile.isEmpty()) return
        val font = Fonts.small
        val prev = font.color.cpy()
        font.color = Color(0.95f, 0.98f, 0.75f, 0.95f)  // warm gold
        val lineGap = Fonts.px(2f)
        val gapAboveChoice = Fonts.px(2f)
        for ((cx, choiceTopY, cellW, cellH, tile) in hits) {
            val a = byTile[tile] ?: continue
            // The label is anchored at the cell's vertical middle, not at choiceTopY itself.
            drawTwoLine(batch, font, cx, choiceTopY + cellH * 0.5f, gapAboveChoice,
                a.avgDelta, a.n, lineGap,
                maxWidth = cellW * 0.96f, glyphLayout = glyphLayout)
        }
        // The font is shared, so its color is put back after drawing; each drawTwoLine call has
        // already restored the scale.
        font.color = prev
    }
}
