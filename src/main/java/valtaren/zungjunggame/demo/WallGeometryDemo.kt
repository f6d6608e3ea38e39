/*
 * Interactive libGDX demo that draws four walls of closed tiles around the centre of the view,
 * with two sliders in a bottom panel that set the walls' offset and the rotation of the whole
 * ring. The input processor set up in create converts touches to bottom-left coordinates, hitKnob
 * picks a slider and applyDrag turns the pointer's x into offsetTiles or angleDeg. Each render
 * then reads those two values to size the tiles, place every wall from its start vertex via
 * leftBottom and rotate90, and draw the knobs on top. create must run before render or dispose,
 * because it initialises every lateinit field they use.
 */
package valtaren.zungjunggame.demo

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Align
import valtaren.zungjunggame.render.assets.TileAssets
import valtaren.zungjunggame.render.tiles.TileDrawer
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Two wall knobs:
 *
 * 1. **offset** — shift of the walls, in tile widths, relative to the board center.
 *    At 0, A's left edge lies on B's bottom.
 * 2. **angleDeg** — rotates the whole ring in screen space (CCW).
 */
class WallGeometryDemo : ApplicationAdapter() {

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var font: BitmapFont
    private lateinit var layout: GlyphLayout
    private lateinit var assets: TileAssets
    private lateinit var drawer: TileDrawer

    /**
     * Along-wall offset as a multiple of one tile's long axis (tile edge width in screen px),
     * measured from the wall's start vertex.
     */
    var offsetTiles: Float = TILES_PER_SIDE.toFloat()
        /**
         * Written only by applyDrag, so it stays inside OFFSET_MIN..OFFSET_MAX after the first
         * drag; it starts at 17, one full wall length.
         */
        private set

    /** Whole-ring rotation in degrees (screen-space demo). */
    var angleDeg: Float = 0f
        /**
         * Written only by applyDrag, which keeps it within ANGLE_MIN..ANGLE_MAX.
         */
        private set

    /**
     * Slider held by the current pointer: set on touchDown, read on drag and cleared on touchUp;
     * null means touches pass through.
     */
    private var dragTarget: DragTarget? = null

    override fun create() {
        batch = SpriteBatch()
        shapes = ShapeRenderer()
        font = BitmapFont().apply {
            data.setScale(1.25f)
            color = Color.WHITE
        }
        layout = GlyphLayout()
        assets = TileAssets()
        drawer = TileDrawer(assets)

        Gdx.input.inputProcessor = object : InputAdapter() {
            override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                val (x, y) = toWorld(screenX, screenY)
                // A press anywhere on a track, not only on its thumb, selects that slider, and
                // applyDrag makes the thumb jump to the touch at once.
                dragTarget = hitKnob(x, y)
                if (dragTarget != null) {
                    applyDrag(x)
                    return true
                }
                // Returning false leaves the event for other processors when no slider was hit.
                return false
            }

            override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
                if (dragTarget == null) return false
                applyDrag(toWorld(screenX, screenY).first)
                return true
            }

            override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
                // Reports the release as handled only if it ended a drag.
                val was = dragTarget != null
                dragTarget = null
                return was
            }
        }
    }

    override fun render() {
        Gdx.gl.glClearColor(0.07f, 0.28f, 0.18f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        val w = Gdx.graphics.width.toFloat()
        val h = Gdx.graphics.height.toFloat()
        // The bottom panelH pixels hold the sliders, so the board is centred in the remaining
        // height viewH.
        val panelH = knobsPanelHeight(h)
        val viewH = h - panelH

        val tileW = tileWidthPx(w, viewH)
        // Height follows the 0.72 width-to-height aspect that tileWidthPx assumes, e.g. 23.1 px
        // wide gives about 32.1 px tall.
        val tileH = tileW / 0.72f
        val reach = TILES_PER_SIDE * tileW
        val offsetPx = offsetTiles * tileW

        val cx = w / 2f
        val cy = panelH + viewH / 2f

        batch.projectionMatrix.setToOrtho2D(0f, 0f, w, h)
        batch.begin()

        // Side index 0..3 also indexes WALL_TINTS and WALL_LABEL_COLORS, which must stay in the
        // same order as WALL_NAMES.
        WALL_NAMES.indices.forEach { side ->
            val wallAngle = angleDeg + side * 90f
            // Gets the base angle rather than wallAngle, because rotate90 inside leftBottom adds
            // the per-side quarter turn.
            val lb = leftBottom(side, offsetPx, angleDeg)
            val rad = wallAngle * MathUtils.degreesToRadians
            val cosA = cos(rad)
            val sinA = sin(rad)
            // (rx, ry) is the unit vector along the wall and (vx, vy) is that vector turned 90°
            // CCW; tiles sit on the +v side of the edge line.
            val rx = cosA
            val ry = sinA
            val vx = -sinA
            val vy = cosA

            val scx = cx + lb.x
            val scy = cy + lb.y
            batch.color = WALL_TINTS[side]
            for (i in 0 until TILES_PER_SIDE) {
                // Tile i's centre lies (i + 0.5) tile widths along the wall and half a tile height
                // off the edge, so tiles touch end to end from the start vertex.
                val tCx = scx + (i + 0.5f) * tileW * rx + (tileH / 2f) * vx
                val tCy = scy + (i + 0.5f) * tileW * ry + (tileH / 2f) * vy
                drawer.drawClosed(batch, tCx, tCy, tileW, tileH, wallAngle)
            }

            batch.color = Color.WHITE
            val midAlong = reach / 2f
            // The label sits at the wall's midpoint, 0.65 tile heights on the side opposite the
            // tiles.
            val midScreenX = scx + midAlong * rx - tileH * 0.65f * vx
            val midScreenY = scy + midAlong * ry - tileH * 0.65f * vy
            font.color = WALL_LABEL_COLORS[side]
            // A target width of 0 with Align.center centres the text on midScreenX.
            font.draw(batch, WALL_NAMES[side], midScreenX, midScreenY + font.lineHeight * 0.35f, 0f, Align.center, false)
        }

        batch.color = Color.WHITE
        font.color = Color.WHITE
        val readout = "offset = %.2f tile-widths (%.0f px)    angle = %.1f°"
            .format(offsetTiles, offsetPx, angleDeg)
        layout.setText(font, readout)
        font.draw(batch, readout, (w - layout.width) / 2f, h - 12f)
        font.draw(
            batch,
            "A left edge on B bottom @ offset; B→C, C→D, D→A by 90° CCW. Drag knobs.",
            16f,
            h - 12f - font.lineHeight * 1.2f,
        )

        batch.end()

        // Knobs are drawn after batch.end() because drawKnobs first uses ShapeRenderer and then
        // opens the batch again.
        drawKnobs(w, h, panelH)
    }

    override fun dispose() {
        batch.dispose()
        shapes.dispose()
        font.dispose()
        assets.dispose()
    }

    /**
     * Screen position of wall [side]'s left vertex, relative to the board's geometric center
     * (before panel inset): board-local reference rotated 90°·[side].
     */
    private fun leftBottom(side: Int, offsetPx: Float, angleDeg: Float): Vec2 {
        // Rotates the board-local point (-u, u) by angleDeg: at 0° with offsetPx 340 this gives
        // (-170, 170) for A, and rotate90 turns it into (-170, -170) for B.
        val rad = angleDeg * MathUtils.degreesToRadians
        val cosA = cos(rad)
        val sinA = sin(rad)
        val u = offsetPx * 0.5f
        val ox = -u * (cosA + sinA)
        val oy = u * (cosA - sinA)
        return rotate90(ox, oy, side)
    }

    private fun rotate90(x: Float, y: Float, times: Int): Vec2 {
        var cx = x
        var cy = y
        // mod(4) keeps the count in 0..3 for negative or large values; each pass maps (x, y) to
        // (-y, x), a 90° CCW turn.
        repeat(times.mod(4)) {
            val nx = -cy
            val ny = cx
            cx = nx
            cy = ny
        }
        return Vec2(cx, cy)
    }

    /** Tile width along A (and along B when B is A after 90°) so the full ring plus panel knobs fit on screen. */
    private fun tileWidthPx(viewW: Float, viewH: Float): Float {
        // A shorter screen side of 700 gives 616 available, divided by (17 + 1/0.72) × 1.45 ≈
        // 26.66, so the tiles are about 23.1 px wide.
        val fitFactor = 0.88f
        val tileAspect = 0.72f
        val diagPerTile = 1f / tileAspect
        val availableDiag = min(viewW, viewH) * fitFactor
        return availableDiag / ((TILES_PER_SIDE + diagPerTile) * 1.45f)
    }

    private fun knobsPanelHeight(screenH: Float): Float {
        val h = 140f
        // The panel is at most 140 px but shrinks to 22% on short screens, e.g. 110 px at a height
        // of 500.
        return minOf(h, screenH * 0.22f)
    }

    private fun knobTrack(screenW: Float, screenH: Float, which: DragTarget): Track {
        val panelH = knobsPanelHeight(screenH)
        val pad = 48f
        // The track leaves a 48 px margin on each side; the offset track sits at 62% of the panel
        // height, above the angle track at 28%.
        val trackW = screenW - pad * 2
        val yOffset = when (which) {
            DragTarget.Offset -> panelH * 0.62f
            DragTarget.Angle -> panelH * 0.28f
        }
        return Track(pad, yOffset, trackW)
    }

    /**
     * Normalise slider values to 0..1 and back; e.g. offset 17 maps to 17/24 ≈ 0.708 and angle 0
     * maps to 0.5.
     */
    private fun offsetToT(v: Float) = ((v - OFFSET_MIN) / (OFFSET_MAX - OFFSET_MIN)).coerceIn(0f, 1f)
    private fun tToOffset(t: Float) = OFFSET_MIN + t.coerceIn(0f, 1f) * (OFFSET_MAX - OFFSET_MIN)

    private fun angleToT(v: Float) = ((v - ANGLE_MIN) / (ANGLE_MAX - ANGLE_MIN)).coerceIn(0f, 1f)
    private fun tToAngle(t: Float) = ANGLE_MIN + t.coerceIn(0f, 1f) * (ANGLE_MAX - ANGLE_MIN)

    private fun hitKnob(x: Float, y: Float): DragTarget? {
        val w = Gdx.graphics.width.toFloat()
        val h = Gdx.graphics.height.toFloat()
        // The hit area is a 22 px circle around the thumb, or a band 22 px above and below the
        // track that reaches 8 px past each end.
        val r = 22f
        // Offset is checked first, so it wins wherever both hit areas overlap.
        for (which in DragTarget.entries) {
            val tr = knobTrack(w, h, which)
            val t = when (which) {
                DragTarget.Offset -> offsetToT(offsetTiles)
                DragTarget.Angle -> angleToT(angleDeg)
            }
            val tx = tr.thumbX(t)
            val ty = tr.y
            val dx = x - tx
            val dy = y - ty
            val onTrack = x in (tr.x - 8f)..(tr.x + tr.w + 8f) && y in (ty - r)..(ty + r)
            if (dx * dx + dy * dy <= r * r || onTrack) return which
        }
        return null
    }

    /**
     * Uses only the pointer's x; vertical movement during a drag does not change the value.
     */
    private fun applyDrag(worldX: Float) {
        val w = Gdx.graphics.width.toFloat()
        val h = Gdx.graphics.height.toFloat()
        when (dragTarget) {
            DragTarget.Offset -> {
                val tr = knobTrack(w, h, DragTarget.Offset)
                offsetTiles = tToOffset(tr.tFromX(worldX))
            }
            DragTarget.Angle -> {
                val tr = knobTrack(w, h, DragTarget.Angle)
                angleDeg = tToAngle(tr.tFromX(worldX))
            }
            null -> Unit
        }
    }

    private fun toWorld(screenX: Int, screenY: Int): Pair<Float, Float> {
        // libGDX input y grows downward, while both projections here put the origin at the bottom
        // left, so y is flipped against the screen height.
        return screenX.toFloat() to (Gdx.graphics.height - screenY).toFloat()
    }

    private fun drawKnobs(screenW: Float, screenH: Float, panelH: Float) {
        shapes.projectionMatrix.setToOrtho2D(0f, 0f, screenW, screenH)
        // Blending is enabled so the panel's 0.45 alpha background lets the board show through.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)

        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.color = Color(0f, 0f, 0f, 0.45f)
        shapes.rect(0f, 0f, screenW, panelH)

        for (which in DragTarget.entries) {
            val tr = knobTrack(screenW, screenH, which)
            val t = when (which) {
                DragTarget.Offset -> offsetToT(offsetTiles)
                DragTarget.Angle -> angleToT(angleDeg)
            }
            shapes.color = Color(0.25f, 0.25f, 0.28f, 1f)
            shapes.rect(tr.x, tr.y - 4f, tr.w, 8f)
            shapes.color = when (which) {
                DragTarget.Offset -> Color(0.35f, 0.7f, 1f, 1f)
                DragTarget.Angle -> Color(1f, 0.75f, 0.25f, 1f)
            }
            // The coloured fill covers the fraction t of the track, ending under the thumb.
            shapes.rect(tr.x, tr.y - 4f, tr.w * t, 8f)
            shapes.color = Color.WHITE
            shapes.circle(tr.thumbX(t), tr.y, 12f, 24)
        }
        shapes.end()

        batch.projectionMatrix.setToOrtho2D(0f, 0f, screenW, screenH)
        batch.begin()
        font.color = Color.WHITE
        val oTr = knobTrack(screenW, screenH, DragTarget.Offset)
        val aTr = knobTrack(screenW, screenH, DragTarget.Angle)
        font.draw(
            batch,
            "offset  [%.2f … %.2f tile-widths] = %.2f".format(OFFSET_MIN, OFFSET_MAX, offsetTiles),
            oTr.x,
            oTr.y + 28f,
        )
        font.draw(
            batch,
            "angle  [%.0f° … %.0f°] = %.1f°".format(ANGLE_MIN, ANGLE_MAX, angleDeg),
            aTr.x,
            aTr.y + 28f,
        )
        batch.end()
    }

    private enum class DragTarget { Offset, Angle }

    private data class Vec2(val x: Float, val y: Float)

    private data class Track(val x: Float, val y: Float, val w: Float) {
        fun thumbX(t: Float): Float = x + t.coerceIn(0f, 1f) * w
        /**
         * Maps a pixel x back to 0..1, clamped so pointers beyond either end pin the value to that
         * limit.
         */
        fun tFromX(px: Float): Float = ((px - x) / w).coerceIn(0f, 1f)
    }

    companion object {
        /**
         * Sets both the tile count per wall and, through offsetTiles, the starting offset.
         */
        const val TILES_PER_SIDE = 17
        const val OFFSET_MIN = 0f
        const val OFFSET_MAX = 24f
        const val ANGLE_MIN = -180f
        const val ANGLE_MAX = 180f

        private val WALL_NAMES = arrayOf("A", "B", "C", "D")
        private val WALL_TINTS = arrayOf(
            Color(1f, 0.92f, 0.92f, 1f),
            Color(0.9f, 0.95f, 1f, 1f),
            Color(0.92f, 1f, 0.92f, 1f),
            Color(1f, 1f, 0.88f, 1f),
        )
        private val WALL_LABEL_COLORS = arrayOf(
            Color(1f, 0.55f, 0.55f, 1f),
            Color(0.55f, 0.75f, 1f, 1f),
            Color(0.55f, 1f, 0.65f, 1f),
            Color(1f, 0.9f, 0.4f, 1f),
        )
    }
}
