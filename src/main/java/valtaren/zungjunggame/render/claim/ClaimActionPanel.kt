package valtaren.zungjunggame.render.claim

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.hints.McHintArmSnapshot
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.ParkDrag
import valtaren.zungjunggame.render.ui.ParkGeometry
import valtaren.zungjunggame.render.ui.ParkRelease
import valtaren.zungjunggame.render.ui.ParkableChrome
import valtaren.zungjunggame.session.table.TableViewState
import kotlin.math.max

/**
 * 울기/화료 버튼 줄(청, 펑, 깡, 화). 각 버튼은 [TileDrawer] 로 그 선택지의 패를 보여 주고,
 * 줄 전체는 드래그로 위치를 옮겨 둘 수 있다.
 */
class ClaimActionPanel(private val drawer: TileDrawer) : ParkableChrome {
    /**
     * Shared by layoutRow and render; each width or height is read right after its own setText.
     */
    private val glyphLayout = GlyphLayout()

    private var hits: List<ButtonHit> = emptyList()
    /**
     * Covers the whole row for park hit testing. It is null until the first render or after clear,
     * and then no drag can start.
     */
    private var rowBox: ButtonHit? = null
    private val park = ParkDrag()

    // One white pixel, tinted for the button plates; created on first draw.
    private var plate: Texture? = null

    /** Parked offset of the row from its resting seat (row centre at screen centre, panelY). */
    val parkX: Float get() = park.parkX
    val parkY: Float get() = park.parkY

    /**
     * After this call, hitsParkChrome is false until the next render stores new boxes.
     */
    fun clear() {
        hits = emptyList()
        rowBox = null
    }

    fun setPark(x: Float, y: Float) {
        park.setPark(x, y)
    }

    /**
     * Same inputs as layoutRow(); only the button hit boxes are kept.
     */
    fun buttons(
        discardType: Int,
        choices: ChoiceList,
        screenW: Float,
        screenH: Float,
        panelY: Float,
        tileH: Float,
        tileAspect: Float,
    ): List<ButtonHit> = layoutRow(discardType, choices, screenW, screenH, panelY, tileH, tileAspect).buttons

    /**
     * Lays the buttons out in one row centred on (screenW / 2, panelY) plus the park offset,
     * clamped inside the overlay viewport.
     */
    fun layoutRow(
        discardType: Int,
        choices: ChoiceList,
        screenW: Float,
        screenH: Float,
        panelY: Float,
        tileH: Float,
        tileAspect: Float,
    ): RowLayout {
        // With tileH 100 and aspect 0.75, th is 62 and tw is 46.5.
        val th = tileH * TILE_SCALE
        val tw = th * tileAspect
        val pad = Fonts.px(6f)
        val gap = Fonts.px(10f)
        val sized = specs(discardType, choices).map { spec ->
            glyphLayout.setText(Fonts.button, L10n.get(spec.labelKey))
            val tilesW = spec.tiles.size * tw
            // Each plate is as wide as the wider of its tiles and its label, plus padding, and
            // never narrower than 56 design px. Three tiles at tw 46.5 with scale 1 give 139.5 +
            // 12 = 151.5.
            val w = max(max(tilesW, glyphLayout.width) + pad * 2f, Fonts.px(56f))
            // Only buttons that show tiles add the tile strip; pass adds none.
            val tilesH = if (spec.tiles.isEmpty()) 0f else th + pad
            ClaimActionPanelLayoutRowSized(spec, w, glyphLayout.height + tilesH + pad * 2f)
        }
        // Gaps count only between buttons: widths 100 and 150 with a gap of 10 give 260. An empty
        // row is 0 wide.
        val rowW = sized.sumOf { it.w.toDouble() }.toFloat() + gap * max(0, sized.size - 1)
        // Every plate gets the tallest height, so plates of different content line up.
        val rowH = sized.maxOfOrNull { it.h } ?: 0f
        val restLeft = screenW * 0.5f - rowW * 0.5f
        val restBottom = panelY - rowH * 0.5f
        val bounds = OverlayViewport.available(screenW, screenH)
        val placed = ParkGeometry.place(restLeft, restBottom, rowW, rowH, park.parkX, park.parkY, bounds)
        val cy = placed.bottom + rowH * 0.5f
        var x = placed.left
        // Buttons run left to right in spec order; x moves on by each width plus the gap.
        val buttons = sized.map { s ->
            val hit = ButtonHit(s.spec.choice, x + s.w * 0.5f, cy, s.w, rowH)
            x += s.w + gap
            hit
        }
        return RowLayout(
            buttons = buttons,
            sized = sized,
            left = placed.left,
            bottom = placed.bottom,
            width = rowW,
            height = rowH,
            restLeft = restLeft,
            restBottom = restBottom,
            parkX = placed.parkX,
            parkY = placed.parkY,
            bounds = bounds,
            tileW = tw,
            tileH = th,
        )
    }

    fun render(
        batch: SpriteBatch,
        view: TableViewState,
        choices: ChoiceList,
        screenW: Float,
        screenH: Float,
        panelY: Float,
        tileH: Float,
        tileAspect: Float,
        pointerWorldX: Float,
        pointerWorldY: Float,
        recommendedChoices: List<Choice>,
        mcHintArms: List<McHintArmSnapshot>,
        parkWorldX: Float,
        parkWorldY: Float,
        idle: Boolean,
        decisionTimeLeftMs: Long?,
        decisionSlackMs: Long?,
        decisionBaseMs: Long?,
    ) {
        // A non-NaN park position from the caller replaces the remembered one.
        if (!parkWorldX.isNaN() && !parkWorldY.isNaN()) park.setPark(parkWorldX, parkWorldY)
        // -1 means no discard is pending, and specs then shows no tile for a win.
        val discardType = if (view.isPendingDiscard) view.lastDiscarded else -1
        val row = layoutRow(discardType, choices, screenW, screenH, panelY, tileH, tileAspect)
        // The clamped offset is stored back so that a later drag starts from where the row is
        // actually drawn.
        park.setPark(row.parkX, row.parkY)
        park.setGeometry(row.restLeft, row.restBottom, row.width, row.height, row.bounds)
        // Hit testing between frames uses these cached boxes; clear() drops them.
        hits = row.buttons
        // This box covers the whole row for drag hit testing; its choice is not read here.
        rowBox = ButtonHit(Choice.pass(), row.left + row.width * 0.5f, row.bottom + row.height * 0.5f, row.width, row.height)
        // The boxes are still refreshed when there are no buttons, so boxes from an earlier frame
        // do not linger.
        if (row.buttons.isEmpty()) return

        val tex = plate ?: whitePixel().also { plate = it }
        // While dimmed, hover is off, so no plate lights up under the pointer.
        val dimmed = !idle || view.isWaitingForOthers
        // Hover glow and hint glow both depend on Choice equality for this set lookup.
        val hinted = recommendedChoices.toSet() + mcHintArms.map { it.choice }
        val font = Fonts.button
        // batch.color returns the batch's own colour object, which the assignments below
        // overwrite, so a copy is kept.
        val prev = batch.color.cpy()
        row.buttons.forEachIndexed { i, b ->
            val spec = row.sized[i].spec
            // Hover is suppressed once the row has been dragged, so a move does not look like a
            // press.
            val hovered = !dimmed && !park.moved && b.contains(pointerWorldX, pointerWorldY)
            val left = b.cx - b.w * 0.5f
            val bottom = b.cy - b.h * 0.5f
            batch.color = if (hovered) PLATE_HOVER else PLATE
            batch.draw(tex, left, bottom, b.w, b.h)
            batch.color = if (dimmed) DIM else Color.WHITE
            // Tiles sit in the upper part of the plate, the label under them.
            val tileCy = b.cy + b.h * 0.5f - Fonts.px(6f) - row.tileH * 0.5f
            // tx starts at the centre of the first tile. With 3 tiles, tileW 20 and cx 100, the
            // tiles sit at 80, 100 and 120.
            var tx = b.cx - spec.tiles.size * row.tileW * 0.5f + row.tileW * 0.5f
            for (t in spec.tiles) {
                drawer.drawOpen(batch, t, tx, tileCy, row.tileW, row.tileH)
                tx += row.tileW
            }
            // The colour is restored before the glow and the label, so the tile dimming does not
            // tint them.
            batch.color = prev
            if (hovered || b.choice in hinted) {
                drawer.drawGlowOutline(
                    batch, b.cx, b.cy, b.w, b.h,
                    color = if (hovered) TileDrawer.PROMPT_GLOW_COLOR else TileDrawer.SECONDARY_GLOW_COLOR,
                )
            }
            val label = L10n.get(spec.labelKey)
            glyphLayout.setText(font, label)
            // drawText takes the top edge, so the label's bottom sits 6 design px above the
            // plate's bottom.
            Fonts.drawText(
                batch, font, label,
                b.cx - glyphLayout.width * 0.5f,
                bottom + Fonts.px(6f) + glyphLayout.height,
                if (dimmed) LABEL_DIM else LABEL,
            )
        }

        // Decision clock: a bar under the row, full at base + slack and empty at zero.
        val left = decisionTimeLeftMs
        // A missing base or slack counts as zero; a total of zero hides the bar.
        val total = (decisionBaseMs ?: 0L) + (decisionSlackMs ?: 0L)
        if (left != null && total > 0L) {
            // 4500 ms left of 9000 fills half the bar. Negative time shows empty, and more than
            // the total shows full.
            val frac = (left.toFloat() / total).coerceIn(0f, 1f)
            val barH = Fonts.px(3f)
            batch.color = CLOCK
            // The bar sits two bar heights below the row, anchored at the row's left edge, and
            // shrinks toward that edge.
            batch.draw(tex, row.left, row.bottom - barH * 2f, row.width * frac, barH)
        }
        batch.color = prev
    }

    /**
     * After dispose, the next render creates a new plate.
     */
    fun dispose() {
        plate?.dispose()
        plate = null
    }

    private fun whitePixel(): Texture {
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pm.setColor(Color.WHITE)
        pm.fill()
        // The texture is uploaded from the pixmap, so the pixmap is freed straight away.
        return Texture(pm).also { pm.dispose() }
    }

    /**
     * Centre-based box for one button, carrying the choice it makes; edges count as inside.
     */
    data class ButtonHit(val choice: Choice, val cx: Float, val cy: Float, val w: Float, val h: Float) {
        fun contains(px: Float, py: Float): Boolean {
            val hw = w * 0.5f
            val hh = h * 0.5f
            return px >= cx - hw && px <= cx + hw && py >= cy - hh && py <= cy + hh
        }
    }

    /** Resolved row geometry for hit testing, anchors and drawing. */
    data class RowLayout(
        val buttons: List<ButtonHit>,
        val sized: List<ClaimActionPanelLayoutRowSized>,
        val left: Float,
        val bottom: Float,
        val width: Float,
        val height: Float,
        val restLeft: Float,
        val restBottom: Float,
        val parkX: Float,
        val parkY: Float,
        val bounds: OverlayViewport.Rect,
        val tileW: Float,
        val tileH: Float,
    )

    override val parkChromeLabel: String get() = PARK_LABEL

    /**
     * False until a render has stored the row box.
     */
    override fun hitsParkChrome(worldX: Float, worldY: Float): Boolean =
        rowBox?.contains(worldX, worldY) == true

    override fun onParkPointerDown(worldX: Float, worldY: Float): Boolean {
        // Presses outside the row return false and leave any drag state untouched.
        if (!hitsParkChrome(worldX, worldY)) return false
        park.begin(worldX, worldY)
        return true
    }

    override fun onParkPointerDrag(worldX: Float, worldY: Float) {
        park.drag(worldX, worldY)
    }

    /**
     * A release without movement is reported as a tap so the button under it is pressed rather
     * than the row moved.
     */
    override fun onParkPointerUp(worldX: Float, worldY: Float): ParkRelease = park.releaseAs(PARK_LABEL)

    override fun cancelPark() {
        park.cancel()
    }

    companion object {
        const val PARK_LABEL = "claim-row"

        // Button tiles are drawn at this share of the panel tile height.
        private const val TILE_SCALE = 0.62f

        private val PLATE = Color(0.14f, 0.20f, 0.16f, 0.94f)
        private val PLATE_HOVER = Color(0.24f, 0.40f, 0.30f, 0.96f)
        private val DIM = Color(0.6f, 0.6f, 0.6f, 0.8f)
        private val LABEL = Color(0.96f, 0.94f, 0.88f, 1f)
        private val LABEL_DIM = Color(0.55f, 0.56f, 0.58f, 0.9f)
        private val CLOCK = Color(1f, 0.90f, 0.48f, 0.9f)

        /**
         * One button: the choice it makes, its label key and the tiles it shows.
         */
        data class Spec(val choice: Choice, val labelKey: String, val tiles: List<Int>)

        /**
         * One spec per choice, in list order; discards are made from the hand, not from this row.
         * A win on a pending discard shows that tile; a self-drawn win shows none.
         */
        fun specs(discardType: Int, choices: ChoiceList): List<Spec> = choices.mapNotNull { c ->
            when (c.kind) {
                // Discard choices never get a button.
                ChoiceKind.Discard -> null
                ChoiceKind.Pass -> Spec(c, "claim.pass", emptyList())
                ChoiceKind.Keep -> Spec(c, "claim.keep", listOf(c.tile()))
                // A discardType outside 0 until 34, such as the -1 that render passes, shows no
                // tile.
                ChoiceKind.Hu -> Spec(c, "claim.win", if (discardType in 0 until 34) listOf(discardType) else emptyList())
                // Three consecutive tile indexes: chowFirstTile 5 gives 5, 6 and 7.
                ChoiceKind.Chow -> Spec(c, "claim.chow", List(3) { c.chowFirstTile() + it })
                ChoiceKind.Pung -> Spec(c, "claim.pung", List(3) { c.tile() })
                // All three kong kinds share one label and show four copies of the tile.
                ChoiceKind.Kong, ChoiceKind.PromoteKong, ChoiceKind.ConcealedKong ->
                    Spec(c, "claim.kong", List(4) { c.tile() })
            }
        }
    }
}
