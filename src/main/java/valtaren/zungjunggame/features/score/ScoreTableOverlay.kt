/*
 * Draws a modal table of a session's hand scores over a dimmed screen and handles its taps, drags
 * and wheel input. `render` builds or reuses a four-column model, lays out the close button,
 * header, scrolling body and footer, and stores the panel rectangle and scroll range in fields.
 * The input handlers and `advance` read those fields, so they act on the geometry and range of the
 * last render. A press picks the close button or the content as its target, and pointer-up turns
 * that target into a `ModalVerdict` that either closes or reports a settled scroll offset.
 */
package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.engine.HandScoreRow
import valtaren.zungjunggame.engine.SessionScoreTable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.seats.PlayerLabels
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.HandsTableDoc
import valtaren.zungjunggame.render.ui.HandsTableModel
import valtaren.zungjunggame.render.ui.HandsTablePalette
import valtaren.zungjunggame.render.ui.HandsTablePlayer
import valtaren.zungjunggame.render.ui.HandsTableRenderer
import valtaren.zungjunggame.render.ui.HandsTableRow
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.VerticalScroll
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect

class ScoreTableOverlay : Disposable, GestureSurface<ModalVerdict> {

    private val renderer = HandsTableRenderer()

    private val closeButton = CloseButton()

    private val scroll = VerticalScroll()

    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f

    /**
     * Both are rewritten on every render; between renders, input and `advance` clamp the offset to
     * `0..frameMaxScroll`.
     */
    private var frameScrollY = 0f
    private var frameMaxScroll = 0f
    /** The last offset a drag or wheel moved to, for a host whose state port stores none. */
    private var ownScrollY: Float? = null

    private enum class PressTarget { None, Close, Content }
    /**
     * Set by `onPointerDown` and cleared by pointer-up and `cancelGesture`; drags scroll only
     * while it is `Content`.
     */
    private var pressTarget = PressTarget.None

    /**
     * Cache keys for `buildModel`: the table instance, the hand count, the identity of the last
     * row and the human seat.
     */
    private var cachedModel: HandsTableModel? = null
    private var cachedTable: SessionScoreTable? = null
    private var cachedRowCount = -1
    private var cachedLastRow: HandScoreRow? = null
    private var cachedHumanSeat = -1

    private fun whitePixel(): Texture = WhitePixel.get()

    /**
     * Returns the offset from the latest render or input, so it is never null even though the type
     * allows it.
     */
    override fun scrollOffset(): Float? = frameScrollY
    override fun scrollCoasting(): Boolean = scroll.isCoasting

    /** Moves a wheel ease or a fling on by [deltaSec], within the range the last render set. */
    fun advance(deltaSec: Float): Float {
        val before = frameScrollY
        frameScrollY = scroll.advance(deltaSec, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        // `ownScrollY` is written only when the offset actually moved, so an idle tick leaves it
        // unset.
        if (frameScrollY != before) ownScrollY = frameScrollY
        return frameScrollY
    }

    override fun cancelGesture() { scroll.cancel(); pressTarget = PressTarget.None }

    /**
     * The ranges are closed, so the edges count as inside; before the first render all four fields
     * are zero and only (0, 0) matches.
     */
    fun containsPanel(worldX: Float, worldY: Float): Boolean =
        worldX in panelLeft..(panelLeft + panelW) && worldY in panelBottom..(panelBottom + panelH)

    fun measureGeometry(): ScoreTableGeometry {
        // No panel until a frame with a non-empty size has been laid out
        val panel = if (panelW > 0f && panelH > 0f) Rect(panelLeft, panelBottom, panelW, panelH) else null
        return ScoreTableGeometry(panel)
    }

    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Every press first stops a fling and clears the old target, even one that lands outside
        // the panel and returns false.
        scroll.cancel()
        pressTarget = PressTarget.None
        if (!containsPanel(x, y)) return false
        // The close button is tested before the content because it lies inside the panel
        // rectangle.
        if (closeButton.contains(x, y)) { pressTarget = PressTarget.Close; return true }
        pressTarget = PressTarget.Content
        scroll.beginDrag(y, frameScrollY)
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): ModalVerdict? {
        if (pressTarget != PressTarget.Content) return null
        frameScrollY = scroll.dragTo(y, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        // Keeping the drag offset lets a later render with a null `scrollY` stay where the drag
        // left it.
        ownScrollY = frameScrollY
        return ModalVerdict(dragScrollOffset = frameScrollY)
    }

    override fun onPointerUp(x: Float, y: Float): ModalVerdict {
        // The target is read and cleared before branching, so a second pointer-up returns an empty
        // verdict.
        val kind = pressTarget
        pressTarget = PressTarget.None
        return when (kind) {
            PressTarget.Close -> {
                // The close button only closes if the release is still over it; NaN coordinates
                // count as a miss.
                val hit = !x.isNaN() && !y.isNaN() && closeButton.contains(x, y)
                scroll.cancel()
                ModalVerdict(close = hit)
            }
            PressTarget.Content -> {
                val wasDrag = scroll.endDrag()
                // Only a real drag reports a settled offset; a tap on the content settles nothing.
                ModalVerdict(settledScrollOffset = if (wasDrag) frameScrollY else null)
            }
            PressTarget.None -> { scroll.cancel(); ModalVerdict() }
        }
    }

    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        // The event is always consumed, whether or not the pointer is over the panel.
        frameScrollY = scroll.wheel(amountY, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return true
    }

    fun render(
        batch: SpriteBatch, camera: Camera, table: SessionScoreTable, humanSeat: Int,
        screenW: Float, screenH: Float, scrollY: Float?,
        pointerWorldX: Float = Float.NaN, pointerWorldY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        val model = buildModel(table, humanSeat)
        val avail = OverlayViewport.available(screenW, screenH)

        val portrait = screenH > screenW
        val pad = Fonts.px(if (portrait) 14f else 20f)
        val frame0 = renderer.frame(model, avail, pad)
        val inset = CloseButton.cornerInset()
        val gapHead = Fonts.px(8f)
        val gapTotal = Fonts.px(6f)
        // Sums the vertical space outside the scrolling body. With inset 10, side 40, gapHead 8,
        // headerH 30, gapTotal 6, footerH 30 and pad 20, chromeH is 144.
        val chromeH = inset + closeButton.side + gapHead + frame0.headerH + gapTotal + frame0.footerH + pad
        // `fitSticky` supplies the card height, the visible body height and the scroll range from
        // the available height, the chrome and the full body height.
        val fit = OverlayViewport.fitSticky(avail.height, chromeH, frame0.bodyContentH)
        val panelH = fit.cardH
        val body = fit.bodyViewH
        val (left, bottom) = OverlayViewport.placeCentered(frame0.panelW, panelH, avail)
        // These are stored for `containsPanel`, `measureGeometry` and the input handlers to use
        // until the next render.
        panelLeft = left
        panelBottom = bottom
        panelW = frame0.panelW
        this.panelH = panelH

        val px = whitePixel()
        // Dim the whole screen behind the panel
        batch.setColor(0f, 0f, 0f, 0.6f)
        batch.draw(px, 0f, 0f, screenW, screenH)
        OverlayChrome.drawPanel(batch, px, panelLeft, panelBottom, panelW, panelH, Color(0.06f, 0.1f, 0.09f, 1f))

        val bodyLeft = panelLeft + pad
        val contentW = frame0.contentW
        val panelTop = panelBottom + panelH
        // Edges are stacked from the top down in y-up coordinates. With panelTop 500, inset 10,
        // side 40, gapHead 8, headerH 30 and body 200, the close row ends at 450, the body spans
        // 412 to 212, and with gapTotal 6 and footerH 30 the footer spans 206 to 176.
        val closeRowTop = panelTop - inset
        val closeRowBottom = closeRowTop - closeButton.side
        val headerBottomY = closeRowBottom - gapHead - frame0.headerH
        val bodyTopY = headerBottomY
        val bodyBottomY = bodyTopY - body
        val footerTopY = bodyBottomY - gapTotal
        val footerBottomY = footerTopY - frame0.footerH

        closeButton.layoutTopRight(panelLeft, panelBottom, panelW, panelH, inset)
        closeButton.render(batch, px, pointerWorldX, pointerWorldY)
        // The rule is never thinner than 1.5 units, even when `Fonts.px` scales it below that.
        val rulePx = maxOf(1.5f, Fonts.px(1.5f))
        // False when the model has no shown document or that document has no rows.
        val hasRows = (model.shown?.rows?.isNotEmpty() == true)

        if (hasRows) {
            renderer.drawHighlight(batch, model, frame0, bodyLeft, footerBottomY, headerBottomY + frame0.headerH)
        }
        renderer.drawHeader(batch, model, frame0, bodyLeft, headerBottomY, frame0.headerH)
        renderer.drawRule(batch, bodyLeft, headerBottomY - rulePx, contentW)

        // The range is set before the offset is chosen, so an offset kept from a taller table is
        // clamped into the new range; the host's `scrollY` wins over `ownScrollY`.
        frameMaxScroll = fit.maxScrollY
        // Without a stored offset or one of its own drag or wheel, start at the maximum scroll
        // position
        frameScrollY = (scrollY ?: ownScrollY)?.coerceIn(0f, frameMaxScroll) ?: frameMaxScroll

        if (!hasRows) {
            val f = Fonts.body
            val empty = L10n.get("scores.empty")
            val gl = GlyphLayout().also { it.setText(f, empty) }
            // Centres the message horizontally by its measured width and vertically by putting the
            // baseline half the text height above the body's middle.
            f.draw(batch, empty, panelLeft + (panelW - gl.width) * 0.5f, bodyBottomY + body * 0.5f + gl.height * 0.5f)
        } else {
            renderer.drawRows(batch, camera, model, frame0, bodyLeft, contentW, bodyTopY, bodyBottomY, body, frameScrollY)
        }
        renderer.drawRule(batch, bodyLeft, footerTopY, contentW)
        renderer.drawFooter(batch, model, frame0, bodyLeft, footerBottomY, frame0.footerH)
    }

    private fun buildModel(table: SessionScoreTable, humanSeat: Int): HandsTableModel {
        val lastRow = table.rows().lastOrNull()
        val cached = cachedModel
        // Reuse the model while the table, seat and last row are unchanged
        if (cached != null && cachedTable === table && cachedHumanSeat == humanSeat &&
            cachedRowCount == table.handCount && cachedLastRow === lastRow
        ) {
            return cached
        }
        // `seats[col]` gives the absolute seat shown in each column; names, totals and deltas are
        // all reordered through it. If seats were [2, 3, 0, 1], column 0 would show
        // `totalsRaw[2]`.
        val seats = PlayerLabels.absoluteSeatsInColumnOrder(humanSeat)
        val labelAt: (Int) -> String = { seat -> PlayerLabels.nameForAbsoluteSeat(seat, humanSeat) }
        val players = (0 until PLAYERS).map { col ->
            val seat = seats[col]
            HandsTablePlayer(labelAt(seat), PlayerLabels.isBot(seat))
        }
        val rows = table.rows().map { row -> row.toView(seats, labelAt) }
        val totalsRaw = table.runningTotals()
        val totals = IntArray(PLAYERS) { totalsRaw[seats[it]] }
        // The last argument is the human's column; `indexOf` yields -1 if the human seat is
        // missing from `seats`.
        val model = HandsTableModel(listOf(HandsTableDoc(players, rows, totals, seats.indexOf(humanSeat))))
        cachedTable = table
        cachedHumanSeat = humanSeat
        cachedRowCount = table.handCount
        cachedLastRow = lastRow
        cachedModel = model
        return model
    }

    private fun HandScoreRow.toView(seats: IntArray, labelAt: (Int) -> String): HandsTableRow {
        // Negative seats mean there is no winner or no discarder
        val winner = winnerSeat.takeIf { it >= 0 }
        val rowPatterns = patterns
        // A hand counts as won only when its value is positive and a winner seat exists.
        val won = handValue > 0 && winner != null
        return HandsTableRow(
            handNumber,
            HandsTablePalette.winnerText(handValue, winner, labelAt),
            HandsTablePalette.fromText(winner, discarderSeat.takeIf { it >= 0 }, labelAt),
            HandsTablePalette.scoreText(handValue, winner),
            HandsTablePalette.patternsText(rowPatterns, won),
            IntArray(PLAYERS) { deltas[seats[it]] },
            IntArray(PLAYERS) { runningTotals[seats[it]] },
        )
    }

    override fun dispose() {}

    private companion object {
        const val PLAYERS = 4
    }
}
