/*
 * Draws the tutorial's table diagrams into a given rectangle. A translucent green plate is drawn
 * first for every diagram kind. Then the diagram kind picks either a live/dead wall bar pair or a
 * four-seat layout, and the remaining kinds get only the plate. The spotlight string chooses which
 * part is highlighted, and null highlights everything. Labels come from L10n and are centred with
 * one shared GlyphLayout, and each font colour is set before drawing and put back to white
 * afterward.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.UiPlate
import valtaren.zungjunggame.tutorial.TutorialDiagram

import kotlin.math.max
import kotlin.math.min

object QuizTableDiagrams {
    /**
     * Reused for every text measurement, so its width and height only describe the text passed to
     * the latest setText call.
     */
    private val glyphLayout = GlyphLayout()
    private val ivory = Color(0.96f, 0.94f, 0.88f, 1f)
    private val gold = Color(1f, 0.92f, 0.45f, 1f)

    fun draw(
        batch: SpriteBatch,
        px: Texture,
        diagram: TutorialDiagram,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        spotlight: String?,
    ) {
        UiPlate.drawPlate(
            batch,
            px,
            left,
            bottom,
            w,
            h,
            Color(0.06f, 0.28f, 0.18f, 0.55f),
            Color(0.85f, 0.9f, 0.7f, 0.28f),
            max(1f, Fonts.px(1.5f)),
        )
        // TableOverview draws the same seat layout as SeatsTurns, and the kinds mapped to Unit
        // show just the plate.
        when (diagram) {
            TutorialDiagram.WallDead -> drawWallDead(batch, px, left, bottom, w, h, spotlight)
            TutorialDiagram.SeatsTurns -> drawSeats(batch, px, left, bottom, w, h, spotlight)
            TutorialDiagram.TableOverview -> {
                drawSeats(batch, px, left, bottom, w, h, spotlight)
            }
            TutorialDiagram.None,
            TutorialDiagram.ThreeSuits,
            TutorialDiagram.Honors,
            TutorialDiagram.TileTypes,
            TutorialDiagram.SequenceExample,
            TutorialDiagram.NotASequenceRun,
            TutorialDiagram.WallBuild,
            TutorialDiagram.RegularHand,
            TutorialDiagram.SetKinds,
            TutorialDiagram.KongAsTriplet,
            TutorialDiagram.SeatWinds,
            TutorialDiagram.TileTags, -> Unit
        }
    }

    private fun drawWallDead(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        spotlight: String?,
    ) {
        val pad = Fonts.px(10f)
        val barH = h * 0.38f
        // Example: with h = 200, barH = 76 and barY = bottom + 124 × 0.55 = bottom + 68.2, so the
        // bar sits a little above centre and leaves room for the caption below.
        val barY = bottom + (h - barH) * 0.55f
        val liveW = w * 0.62f
        val deadW = w * 0.28f
        val gap = Fonts.px(8f)
        val total = liveW + gap + deadW
        // The two segments plus the gap span 0.9w + gap and are centred. Example: w = 400 and gap
        // = 8 give 248 + 8 + 112 = 368, so x0 = left + 16.
        val x0 = left + (w - total) * 0.5f

        batch.setColor(0.2f, 0.48f, 0.32f, 0.95f)
        batch.draw(px, x0, barY, liveW, barH)
        // Only the dead segment reacts to the spotlight. A "wall.dead" or null spotlight lights it
        // orange, any other value dims it, and the live segment keeps one colour.
        val deadHighlight = spotlight == "wall.dead" || spotlight == null
        batch.setColor(
            if (deadHighlight) Color(0.9f, 0.58f, 0.22f, 0.98f) else Color(0.3f, 0.26f, 0.18f, 0.9f),
        )
        batch.draw(px, x0 + liveW + gap, barY, deadW, barH)
        // Resets the batch tint so later draws are not coloured by the dead-wall tint.
        batch.setColor(Color.WHITE)

        Fonts.small.color = ivory
        val liveLabel = L10n.get("tutorial.diagram.live_wall")
        val deadLabel = L10n.get("tutorial.diagram.dead_wall")
        glyphLayout.setText(Fonts.small, liveLabel)
        // Each label is centred under its own segment, just below the bar.
        Fonts.small.draw(batch, liveLabel, x0 + (liveW - glyphLayout.width) * 0.5f, barY - Fonts.px(4f))
        glyphLayout.setText(Fonts.small, deadLabel)
        Fonts.small.draw(batch, deadLabel, x0 + liveW + gap + (deadW - glyphLayout.width) * 0.5f, barY - Fonts.px(4f))
        Fonts.small.color = Color.WHITE

        val cap = L10n.get("tutorial.diagram.dead_wall_count")
        glyphLayout.setText(Fonts.button, cap)
        Fonts.button.color = gold
        // Adding the measured height keeps the caption's lower edge about pad above the plate
        // bottom, because BitmapFont draws downward from its y.
        Fonts.button.draw(batch, cap, left + (w - glyphLayout.width) * 0.5f, bottom + pad + glyphLayout.height)
        Fonts.button.color = Color.WHITE
    }

    private fun drawSeats(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        spotlight: String?,
    ) {
        // Pairs the id used for spotlight matching with the box position and the L10n key of its
        // label.
        data class SeatBox(val id: String, val x: Float, val y: Float, val key: String)

        val cx = left + w * 0.5f
        val cy = bottom + h * 0.52f
        val boxW = min(Fonts.px(86f), w * 0.28f)
        val boxH = min(Fonts.px(34f), h * 0.18f)
        // The radius is 0.28 of the shorter side, and the side and top boxes sit 0.55r from
        // centre. Example: with w = 400 and h = 200, r = 56 and cy = bottom + 104, so "you" starts
        // at bottom + 48 and "opposite" at bottom + 134.8.
        val r = minOf(w, h) * 0.28f
        val seats =
            listOf(
                SeatBox("you", cx - boxW / 2f, cy - r, "tutorial.diagram.seat_you"),
                SeatBox("right", cx + r * 0.55f, cy - boxH / 2f, "tutorial.diagram.seat_right"),
                SeatBox("opposite", cx - boxW / 2f, cy + r * 0.55f, "tutorial.diagram.seat_opposite"),
                SeatBox("left", cx - r * 0.55f - boxW, cy - boxH / 2f, "tutorial.diagram.seat_left"),
            )
        for (seat in seats) {
            // A seat is lit when the spotlight is null or equals "seat.<id>". In addition,
            // "seat.east" lights "you" and "turn.next" lights "right".
            val hot =
                spotlight == null ||
                    spotlight == "seat.${seat.id}" ||
                    (spotlight == "seat.east" && seat.id == "you") ||
                    (spotlight == "turn.next" && seat.id == "right")
            OverlayChrome.drawButton(
                batch,
                px,
                Fonts.small,
                glyphLayout,
                L10n.get(seat.key),
                seat.x,
                seat.y,
                boxW,
                boxH,
                if (hot) Color(0.22f, 0.5f, 0.3f, 0.98f) else Color(0.1f, 0.28f, 0.18f, 0.9f),
                if (hot) gold else Color(0.75f, 0.85f, 0.7f, 0.45f),
                ivory,
            )
        }
        val arrow = L10n.get("tutorial.diagram.turn_ccw")
        glyphLayout.setText(Fonts.small, arrow)
        Fonts.small.color = gold
        // The turn-direction label is centred under the seat cross, near the plate bottom.
        Fonts.small.draw(batch, arrow, cx - glyphLayout.width * 0.5f, bottom + Fonts.px(14f) + glyphLayout.height)
        Fonts.small.color = Color.WHITE
    }
}
