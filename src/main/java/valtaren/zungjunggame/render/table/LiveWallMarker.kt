/*
 * Draws the live wall as a small stack of closed tile backs, with the wall count written once over
 * the front visible card. LiveWallStack owns the card count and the shift animation: callers sync
 * it with each new wall size, advance it every frame, and then render, which only reads its cards.
 * willDepartOne must be asked before sync, because sync overwrites the previous count it compares
 * against.
 */
package valtaren.zungjunggame.render.table

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer

/**
 * Live wall marker: a stack of closed backs with the live wall count drawn
 * once, on the front card.
 */
class LiveWallMarker(private val drawer: TileDrawer) {

    private val stack = LiveWallStack()

    private val glyphLayout = GlyphLayout()

    fun reset() {
        stack.reset()
    }

    fun willDepartOne(liveWallSize: Int): Boolean = stack.willDepartOne(liveWallSize)

    fun sync(liveWallSize: Int, spawnedFromWall: Int) = stack.sync(liveWallSize, spawnedFromWall)

    fun advance(dt: Float, durationSec: Float) = stack.advance(dt, durationSec)

    fun isShifting(): Boolean = stack.isShifting()

    /**
     * Render the card stack **without** advancing animation (see [advance]).
     */
    fun render(
        batch: SpriteBatch,
        liveWallSize: Int,
        cx: Float,
        cy: Float,
        handW: Float,
        handH: Float,
        alpha: Float = 1f,
        highlight: Boolean = false,
    ) {
        if (alpha < 0.01f) return
        Fonts.ensureCreated()
        // Cards are 1.5 times the hand tile, so a 48 by 64 hand tile gives a 72 by 96 back.
        val tw = handW * TILE_SCALE
        val th = handH * TILE_SCALE

        val cards = stack.cards()
        // Back-to-front (largest depth first).
        for (d in cards.sortedByDescending { it.depth }) {
            val depth = d.depth
            val cardAlpha = d.alpha
            val (tcx, tcy) = cardCenter(cx, cy, tw, th, depth)
            // Deeper cards are darker: depth 0 keeps full brightness, depth 2 gives 0.88, and blue
            // is held at 98% of that for a slight warm tint.
            val recede = 1f - depth * 0.06f
            batch.setColor(recede, recede, 0.98f * recede, alpha * cardAlpha)
            drawer.drawClosed(batch, tcx, tcy, tw, th, 0f)
            batch.setColor(Color.WHITE)
        }

        // Cards at or below half opacity, such as a rear card still fading in, cannot carry the
        // numeral or the glow.
        val visible = cards.filter { it.alpha > 0.5f }
        // Numeral + glow belong to the top (minimum depth) visible card only.
        val top = visible.minByOrNull { it.depth }
        if (highlight && top != null) {
            val (hx, hy) = cardCenter(cx, cy, tw, th, top.depth)
            drawer.drawGlowOutline(batch, hx, hy, tw, th, 0f, Color(1f, 0.48f, 0.08f, 0.85f * alpha))
        }

        val (numX, numY) = if (top == null) {
            cx to cy
        } else {
            cardCenter(cx, cy, tw, th, top.depth)
        }
        val font = Fonts.wallCount
        val text = liveWallSize.coerceAtLeast(0).toString()
        glyphLayout.setText(font, text)
        // The font is shared, so its color and integer snapping are saved and restored in finally;
        // snapping is off so the numeral follows fractional card positions during a shift.
        val savedColor = font.color.cpy()
        val snap = font.usesIntegerPositions()
        font.color = Color(savedColor.r, savedColor.g, savedColor.b, alpha)
        font.setUseIntegerPositions(false)
        try {
            font.draw(
                batch,
                text,
                numX - glyphLayout.width * 0.5f,
                numY + glyphLayout.height * 0.5f,
            )
        } finally {
            font.setUseIntegerPositions(snap)
            font.color = savedColor
        }
    }

    private fun cardCenter(
        cx: Float,
        cy: Float,
        tw: Float,
        th: Float,
        depth: Float,
    ): Pair<Float, Float> {
        val ox = tw * STACK_OFFSET_X_FRAC
        val oy = th * STACK_OFFSET_Y_FRAC
        // Each depth step moves a card left by 14% of its width and up by 12% of its height: depth
        // 1 on a 72 by 96 card shifts 10.08 and 11.52.
        return (cx - depth * ox) to (cy + depth * oy)
    }

    companion object {
        const val TILE_SCALE = 1.5f
        private const val STACK_OFFSET_X_FRAC = 0.14f
        private const val STACK_OFFSET_Y_FRAC = 0.12f
    }
}
