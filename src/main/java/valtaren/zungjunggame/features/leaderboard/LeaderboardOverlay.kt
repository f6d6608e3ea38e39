/*
 * Lays out, paints and hit-tests the leaderboard modal. render recomputes panel, control, header
 * and list geometry from the screen size and stores it in fields; the pointer handlers,
 * measureGeometry and missingWindowOffset read those fields, so they reflect the latest render
 * call. The scroll position lives in frameScrollY, moved by wheel, drag and coasting through
 * VerticalScroll and clamped to 0..frameMaxScroll, but render overwrites it from the caller's
 * scrollY. Input is a down/up pair: down records what was pressed, drag scrolls only list presses,
 * and up turns the press into a ModalVerdict.
 */
package valtaren.zungjunggame.features.leaderboard

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.LeaderboardReading
import valtaren.zungjunggame.net.LeaderboardRow
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.TextFit
import valtaren.zungjunggame.render.ui.VerticalScroll
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect

// Row column metrics measure text at presentation size
// against these field ceilings.
private const val RATING_DIGITS = 4
private const val COUNT_DIGITS = 3
private const val PLACE_DIGITS_MIN = 2
/**
 * Upper bound on the length of the sample digit string digitsWidth measures.
 */
private const val MAX_SAMPLE_DIGITS = 6

/**
 * Negative values count as 0, so digits(-5) is 1 and digits(1234) is 4.
 */
internal fun digits(value: Int): Int =
    value.coerceAtLeast(0).toString().length

/**
 * Width of n nines in the font, with n clamped to 1..6: n = 0 measures "9" and n = 10 measures
 * "999999".
 */
internal fun digitsWidth(
    font: BitmapFont,
    n: Int,
): Float = Fonts.textWidth(
    font,
    "9".repeat(n.coerceIn(1, MAX_SAMPLE_DIGITS)),
)

/**
 * Leaderboard overlay: a scrollable list of ranked players with jump-to-top and jump-to-self
 * controls.
 *
 * Rows arrive window by window in the [reading] passed to [render]; [missingWindowOffset] reports
 * the first window start the visible range still lacks.
 */
class LeaderboardOverlay : Disposable, GestureSurface<ModalVerdict> {
    // Scratch layout shared by the title, the empty-state message and the control buttons; each
    // use sets its text first.
    private val glyphLayout = GlyphLayout()
    // Reused each render to clip the row list to its on-screen rect.
    private val clipBounds = Rectangle()
    private val scissors = Rectangle()
    private val closeButton = CloseButton()
    // Holds drag and coasting kinetics only; the offset itself is passed in and kept in
    // frameScrollY.
    private val scroll = VerticalScroll()

    private val mutedInk = Color(0.55f, 0.56f, 0.5f, 1f)
    private val headerInk = Color(0.72f, 0.74f, 0.66f, 1f)

    // Geometry from the last render pass.
    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f

    private var listLeft = 0f
    private var listTop = 0f
    private var listBottom = 0f
    private var listW = 0f
    private var listH = 0f

    // Control hit-rects (null while that control is not shown).
    private var topHit: Hit? = null
    private var meHit: Hit? = null

    // Zero until the first render, which makes rowHistoryIdAt and computeMissingWindow return
    // null.
    private var rowH = 0f
    private var frameScrollY = 0f
    private var frameMaxScroll = 0f
    // Replaced on every render with that call's reading, so taps resolve against the last drawn
    // data.
    private var reading: LeaderboardReading? = null
    // Zero-based list index of the player's own row; null hides and disables the Me control.
    private var selfOffset: Int? = null

    // First missing window that covers scrolled-into-view rows (null when none).
    private var missingWindow: Int? = null

    private fun whitePixel(): Texture = WhitePixel.get()

    override fun scrollCoasting(): Boolean = scroll.isCoasting
    override fun scrollOffset(): Float? = frameScrollY

    /** Step the scroll kinetics one frame. */
    fun advance(deltaSec: Float): Float {
        // The bound comes from the last render, so before any render both ends are 0 and the
        // result is 0.
        frameScrollY = scroll.advance(deltaSec, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    // Which element the current press began on, chosen at pointer down and consumed at pointer up.
    private enum class PressTarget { None, Close, Top, Me, Content }

    private var pressTarget = PressTarget.None

    // Bounds are inclusive; before a render the size is 0, so only the single point at the panel
    // origin counts as inside.
    fun containsPanel(worldX: Float, worldY: Float): Boolean =
        worldX in panelLeft..(panelLeft + panelW) && worldY in panelBottom..(panelBottom + panelH)

    fun measureGeometry(): LeaderboardGeometry {
        // A null panel means no render has produced a positive size yet.
        val panel = if (panelW > 0f && panelH > 0f) Rect(panelLeft, panelBottom, panelW, panelH) else null
        return LeaderboardGeometry(panel)
    }

    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        // The pointer position is ignored and the wheel is always consumed while this surface gets
        // it.
        frameScrollY = scroll.wheel(amountY, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return true
    }

    // Button-down hit-tests only. Closing and the two controls all fire on pointer up, so a press
    // that drags off and lifts outside a control does nothing. A press on the list scrolls on drag
    // and selects the row the finger rests on when it lifts.
    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Cancelling first stops any coasting when a new touch lands; resetting the target means a
        // press outside the panel leaves None, and its later lift yields an empty verdict.
        scroll.cancel()
        pressTarget = PressTarget.None
        if (!containsPanel(x, y)) return false
        // The close button is tested first, so it wins where its rect overlaps a control.
        when {
            closeButton.contains(x, y) -> pressTarget = PressTarget.Close
            topHit?.contains(x, y) == true -> pressTarget = PressTarget.Top
            meHit?.contains(x, y) == true -> pressTarget = PressTarget.Me
            else -> {
                pressTarget = PressTarget.Content
                // The drag is anchored at the press y and the current offset so later dragTo calls
                // move relative to them.
                scroll.beginDrag(y, frameScrollY)
            }
        }
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): ModalVerdict? {
        // Presses on close or the controls never scroll.
        if (pressTarget != PressTarget.Content) return null
        frameScrollY = scroll.dragTo(y, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return ModalVerdict(dragScrollOffset = frameScrollY)
    }

    override fun onPointerUp(x: Float, y: Float): ModalVerdict {
        val target = pressTarget
        pressTarget = PressTarget.None
        // NaN coordinates mean no pointer position, and never count as a hit.
        fun inside(h: Hit?) = !x.isNaN() && !y.isNaN() && h?.contains(x, y) == true
        return when (target) {
            PressTarget.Close -> {
                scroll.cancel()
                ModalVerdict(close = !x.isNaN() && !y.isNaN() && closeButton.contains(x, y))
            }
            PressTarget.Top -> {
                scroll.cancel()
                // Lifting off the Top control gives a null offset, so the verdict carries nothing.
                ModalVerdict(settledScrollOffset = if (inside(topHit)) 0f else null)
            }
            PressTarget.Me -> {
                scroll.cancel()
                val me = selfOffset
                // Scrolls the own row to the top of the list: selfOffset 120 with rowH 44 gives
                // 5280, clamped to frameMaxScroll; no self entry gives null.
                ModalVerdict(settledScrollOffset = if (inside(meHit)) me?.let { (it * rowH).coerceIn(0f, frameMaxScroll) } else null)
            }
            PressTarget.Content -> {
                // A drag settles the scroll; a tap resolves the row under the finger.
                if (scroll.endDrag()) ModalVerdict(settledScrollOffset = frameScrollY)
                else ModalVerdict(selectedId = rowHistoryIdAt(y))
            }
            PressTarget.None -> {
                scroll.cancel()
                ModalVerdict()
            }
        }
    }

    // The row under the finger where it lifts.
    private fun rowHistoryIdAt(y: Float): String? {
        val r = reading ?: return null
        // Lifts outside the list band, or before a render set rowH, select nothing.
        if (y.isNaN() || rowH <= 0f || y < listBottom || y > listTop) return null
        // Rows run downward from listTop, shifted up by the scroll: listTop 600, scroll 100, rowH
        // 50 and y 480 give floor(220 / 50) = 4, the fifth row.
        val offset = floor((listTop + frameScrollY - y) / rowH).toInt()
        // A row in a window not yet loaded yields null.
        return r.rowAt(offset)?.historyId
    }

    /** The first page-aligned window start covering a scrolled-into-view row we have not loaded. */
    fun missingWindowOffset(): Int? = missingWindow

    // Scans the rows visible in the list from the first uncovered one and rounds its index down to
    // a 50-row window start: scroll 2600, rowH 50, listH 400 give rows 52..60, and if row 55 is
    // uncovered the result is 50.
    private fun computeMissingWindow(): Int? {
        val r = reading ?: return null
        val total = r.total
        if (total <= 0 || rowH <= 0f || listH <= 0f) return null
        val first = floor(frameScrollY / rowH).toInt().coerceAtLeast(0)
        // Clipping to total - 1 keeps the scan off rows past the end of the board.
        val last = floor((frameScrollY + listH) / rowH).toInt().coerceAtMost(total - 1)
        if (first > last) return null
        // The first uncovered row decides, so the lowest missing window is requested first.
        for (i in first..last) if (!r.covers(i)) return (i / 50) * 50
        return null
    }

    /** Draw the overlay. [reading] is the loaded data, if any; [loading] marks a fetch in flight;
     *  [error] is shown in place of the list. */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        reading: LeaderboardReading? = null,
        loading: Boolean = false,
        error: String? = null,
    ) {
        Fonts.ensureCreated()
        val px = whitePixel()

        // Hits and the missing window are cleared up front and rebuilt below, so the Me control
        // exists only while the reading has a self entry.
        topHit = null
        meHit = null
        this.reading = reading
        this.selfOffset = reading?.self?.offset
        missingWindow = null

        // Portrait means taller than wide and selects the smaller padding and margins.
        val portrait = screenH > screenW
        val pad = Fonts.px(if (portrait) 16f else 22f)
        val gap = Fonts.px(8f)
        val titleFont = Fonts.labelActive
        val bodyFont = Fonts.label
        val controlFont = Fonts.button
        val title = L10n.get("leaderboard.title")
        val topLabel = L10n.get("leaderboard.top")
        val meLabel = L10n.get("leaderboard.me")

        // Width: the widest of the row grid, the title, and both controls side by side, capped by
        // the margins.
        val hMargin = if (portrait) screenW * 0.04f else screenW * 0.1f
        val vMargin = if (portrait) screenH * 0.04f else screenH * 0.08f
        val maxW = screenW - hMargin * 2f
        // Measured with unlimited width, so the name column takes its full cap and this is the
        // width the rows would like.
        val busiestRowW = measureGrid(reading, Float.MAX_VALUE).contentW
        val controlsW = Fonts.textWidth(controlFont, topLabel) + Fonts.textWidth(controlFont, meLabel) + gap
        val desiredW = pad * 2f + max(busiestRowW, max(Fonts.textWidth(titleFont, title), controlsW))
        // The panel is centred between the side margins and fills the height less the vertical
        // margins: a landscape width of 1000 gives a margin of 100 and maxW 800, so a desired 600
        // puts panelLeft at 200.
        panelW = min(maxW, desiredW)
        panelLeft = hMargin + (maxW - panelW) * 0.5f
        panelBottom = vMargin
        panelH = screenH - vMargin * 2f

        // Dims the whole screen behind the panel.
        batch.setColor(0f, 0f, 0f, 0.55f)
        batch.draw(px, 0f, 0f, screenW, screenH)

        OverlayChrome.drawPanel(batch, px, panelLeft, panelBottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f))

        val cb = CloseButton.cornerInset()
        closeButton.layoutTopRight(panelLeft, panelBottom, panelW, panelH, cb)
        closeButton.render(batch, px, pointerWorldX, pointerWorldY)

        glyphLayout.setText(titleFont, title)
        // The title baseline is centred in the close button's band at the top of the panel.
        titleFont.draw(batch, title, panelLeft + pad, panelBottom + panelH - cb - (closeButton.side - glyphLayout.height) * 0.5f)

        // Two controls on one line under the title: jump to #1, and snap back to one's own place.
        val controlH = max(Fonts.px(40f), controlFont.lineHeight + Fonts.px(16f))
        val controlY = panelBottom + panelH - cb - closeButton.side - Fonts.px(10f)
        // Each control takes half the inner width less the gap, and at least 1.
        val controlW = ((panelW - pad * 2f - gap) / 2f).coerceAtLeast(1f)
        val topRect = Hit(panelLeft + pad, controlY - controlH, controlW, controlH)
        val meRect = Hit(topRect.left + controlW + gap, controlY - controlH, controlW, controlH)
        topHit = topRect
        // meRect is always computed, but it is hit-tested and drawn only with a self entry.
        if (selfOffset != null) meHit = meRect

        drawControl(batch, px, controlFont, topRect, topLabel, pointerWorldX, pointerWorldY)
        if (selfOffset != null) {
            drawControl(batch, px, controlFont, meRect, meLabel, pointerWorldX, pointerWorldY)
        }

        val ruleH = max(1.5f, Fonts.px(1.5f))
        val headFont = Fonts.small
        val headH = max(Fonts.px(22f), controlFont.lineHeight + Fonts.px(8f))
        val headTop = controlY - controlH - Fonts.px(8f)
        val headBottom = headTop - headH

        listTop = headBottom - ruleH - Fonts.px(4f)
        listBottom = panelBottom + pad
        // The list is at least Fonts.px(48f) tall even when the space under the header is smaller.
        listH = max(Fonts.px(48f), listTop - listBottom)

        // Measured against the inner width this time; the list may be narrower than the panel and
        // is centred in it.
        val grid = measureGrid(reading, panelW - pad * 2f)
        listW = grid.contentW
        listLeft = panelLeft + (panelW - listW) * 0.5f

        drawHeader(batch, headFont, grid, listLeft, headBottom, headH)
        batch.setColor(0.93f, 0.90f, 0.80f, 0.35f)
        batch.draw(px, listLeft, headBottom - ruleH, listW, ruleH)
        batch.setColor(1f, 1f, 1f, 1f)

        rowH = max(Fonts.px(44f), controlFont.lineHeight + Fonts.px(18f))
        val total = reading?.total ?: 0
        // Content height less the list height, never negative: 200 rows of 44 with listH 500 give
        // 8300.
        frameMaxScroll = max(0f, total * rowH - listH)
        // The caller's scrollY replaces the stored offset, so motion from advance, drag or wheel
        // survives the next render only when it comes back as scrollY.
        frameScrollY = scrollY.coerceIn(0f, frameMaxScroll)
        // Computed before the empty-state return, so a reading with rows still missing can request
        // its windows.
        missingWindow = computeMissingWindow()

        // An error takes precedence over loading, then an empty board; a non-empty board with no
        // rows in view yet reads as loading.
        if (reading == null || reading.isEmpty) {
            // A failure shows its message; otherwise a fetch in flight, an empty board, or rows
            // that have not arrived yet.
            val message = when {
                error != null -> error
                loading -> L10n.get("history.loading")
                total == 0 -> L10n.get("leaderboard.empty")
                else -> L10n.get("history.loading")
            }
            bodyFont.color = Color(0.85f, 0.82f, 0.72f, 1f)
            glyphLayout.setText(bodyFont, message, bodyFont.color, listW, Align.center, true)
            bodyFont.draw(batch, message, listLeft, listBottom + listH * 0.5f + glyphLayout.height * 0.5f, listW, Align.center, true)
            // The body font is shared, so its colour is reset after drawing the message.
            bodyFont.color = Color.WHITE
            return
        }

        // Flushing before the scissor keeps the panel, header and controls from being clipped; the
        // flush after it clips the rows before the scissor is popped.
        batch.flush()
        clipBounds.set(listLeft, listBottom, listW, listH)
        ScissorStack.calculateScissors(camera, batch.transformMatrix, clipBounds, scissors)
        // pushScissors returns false when the clip area is empty; rows are then skipped and there
        // is nothing to pop.
        if (!ScissorStack.pushScissors(scissors)) return
        for ((offset, rows) in reading.windows) {
            for ((i, row) in rows.withIndex()) {
                val index = offset + i
                // Row tops step down rowH per index from listTop, shifted by the scroll; rows
                // fully outside the list band are skipped.
                val rowTop = listTop + frameScrollY - index * rowH
                val rowBottom = rowTop - rowH
                if (rowTop <= listBottom || rowBottom >= listTop) continue
                drawRow(batch, px, controlFont, grid, row, isSelf = index == selfOffset, listLeft, rowBottom, listW, rowH)
            }
        }
        batch.flush()
        ScissorStack.popScissors()
    }

    private fun drawControl(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        rect: Hit,
        label: String,
        sx: Float,
        sy: Float,
    ) {
        // Hover highlighting needs a pointer position; NaN coordinates draw the plain style.
        val over = !sx.isNaN() && !sy.isNaN() && rect.contains(sx, sy)
        val bg = if (over) Color(0.22f, 0.38f, 0.28f, 0.96f) else Color(0.10f, 0.16f, 0.13f, 0.92f)
        val border = if (over) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f)
        OverlayChrome.drawButton(
            batch, px, font, glyphLayout, label,
            rect.left, rect.bottom, rect.w, rect.h, bg, border, Color(0.96f, 0.94f, 0.88f, 1f),
        )
    }

    private fun drawRow(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        grid: LeaderboardGrid,
        row: LeaderboardRow,
        isSelf: Boolean,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
    ) {
        val plateBottom = bottom + Fonts.px(2f)
        val plateH = h - Fonts.px(4f)
        batch.setColor(0.08f, 0.13f, 0.11f, 0.55f)
        batch.draw(px, left, plateBottom, w, plateH)
        if (isSelf) {
            // Highlight one's own row.
            batch.setColor(1f, 0.92f, 0.45f, 0.12f)
            batch.draw(px, left, plateBottom, w, plateH)
        }
        batch.setColor(1f, 1f, 1f, 1f)

        // The baseline centres the font's capital height in the row.
        val baseline = bottom + h * 0.5f + font.capHeight * 0.5f
        // Players with fewer than five games in total are drawn muted.
        val muted = row.liveGames + row.shadowRankedGames < 5
        val accent = if (muted) mutedInk else Color(1f, 0.92f, 0.45f, 1f)
        val ink = if (muted) mutedInk else Color(0.96f, 0.94f, 0.88f, 1f)

        val c = grid.columns(left)
        font.color = accent
        font.draw(batch, row.place.toString(), c.placeLeft, baseline)
        font.color = ink
        // Ellipsize the name to fit its column.
        val name = TextFit.ellipsize(font, row.displayName, c.nameW)
        font.draw(batch, name, c.nameLeft, baseline)
        font.color = accent
        // The rating is right-aligned inside its column so digits line up across rows.
        font.draw(batch, row.rating.toString(), c.ratingRight - c.ratingW, baseline, c.ratingW, Align.right, false)
        drawCount(batch, font, row.liveGames, c.liveRight, c.liveW, baseline, ink)
        drawCount(batch, font, row.shadowRankedGames, c.shrRight, c.shrW, baseline, ink)
        font.color = Color.WHITE
    }

    private fun drawHeader(batch: SpriteBatch, font: BitmapFont, grid: LeaderboardGrid, left: Float, bottom: Float, h: Float) {
        val c = grid.columns(left)
        val baseline = bottom + h * 0.5f + font.capHeight * 0.5f
        val prev = font.color
        font.color = headerInk
        font.draw(batch, L10n.get("leaderboard.shadow_ranked"), c.shrRight - c.shrW, baseline, c.shrW, Align.right, false)
        font.draw(batch, L10n.get("leaderboard.live"), c.liveRight - c.liveW, baseline, c.liveW, Align.right, false)
        font.color = prev
    }

    private fun drawCount(batch: SpriteBatch, font: BitmapFont, value: Int, colRight: Float, colW: Float, baseline: Float, ink: Color) {
        font.color = ink
        font.draw(batch, countLabel(value), colRight - colW, baseline, colW, Align.right, false)
    }

    // Zero counts draw as a dash instead of 0.
    private fun countLabel(value: Int): String = if (value == 0) "-" else value.toString()

    // -- drawing rectangles --------------------------------------------------------------------

    private data class Hit(val left: Float, val bottom: Float, val w: Float, val h: Float) {
        // Edges are inclusive, so a point on a control's border counts as a hit.
        fun contains(px: Float, py: Float): Boolean = px in left..(left + w) && py in bottom..(bottom + h)
    }

    private data class LeaderboardGrid(
        val placeW: Float,
        val ratingW: Float,
        val liveW: Float,
        val shrW: Float,
        val gap: Float,
        val padX: Float,
        val nameW: Float,
    ) {
        /**
         * Side padding on both ends, the four fixed columns, and four gaps between the five
         * columns.
         */
        val fixedW get() = padX * 2f + placeW + ratingW + liveW + shrW + gap * 4f
        val contentW get() = fixedW + nameW

        fun scaled(factor: Float) = copy(
            placeW = placeW * factor,
            ratingW = ratingW * factor,
            liveW = liveW * factor,
            shrW = shrW * factor,
            gap = gap * factor,
            padX = padX * factor,
            nameW = nameW * factor,
        )

        /**
         * Columns run place, name, rating, live, shadow ranked; the right edges serve
         * right-aligned text.
         */
        fun columns(left: Float): Columns {
            val placeLeft = left + padX
            val nameLeft = placeLeft + placeW + gap
            val ratingRight = nameLeft + nameW + gap + ratingW
            val liveRight = ratingRight + gap + liveW
            val shrRight = liveRight + gap + shrW
            return Columns(placeLeft, nameLeft, nameW, ratingW, ratingRight, liveW, liveRight, shrW, shrRight)
        }
    }

    private data class Columns(
        val placeLeft: Float,
        val nameLeft: Float,
        val nameW: Float,
        val ratingW: Float,
        val ratingRight: Float,
        val liveW: Float,
        val liveRight: Float,
        val shrW: Float,
        val shrRight: Float,
    )

    // placeW fits the digits of the total with a minimum of two, and ratingW fits a minus sign and
    // four digits. If the fixed columns alone overflow, everything scales down with no name
    // column: fixed 400 in 300 gives a factor of 0.75. Otherwise the name column takes the
    // leftover width, capped by widestLegalNameW.
    private fun measureGrid(reading: LeaderboardReading?, availW: Float): LeaderboardGrid {
        val rowFont = Fonts.button
        val headFont = Fonts.small
        // Count columns fit three digits or their header, whichever is wider.
        val countsW = digitsWidth(rowFont, 3)
        val grid = LeaderboardGrid(
            placeW = digitsWidth(rowFont, max(2, digits(reading?.total ?: 0))),
            ratingW = Fonts.textWidth(rowFont, "-" + "9".repeat(4)),
            liveW = max(countsW, Fonts.textWidth(headFont, L10n.get("leaderboard.live"))),
            shrW = max(countsW, Fonts.textWidth(headFont, L10n.get("leaderboard.shadow_ranked"))),
            gap = Fonts.px(8f),
            padX = Fonts.px(10f),
            nameW = 0f,
        )
        val fixed = grid.fixedW
        // If even the fixed columns overflow, scale everything down; otherwise the name column takes
        // the remaining width, capped at the widest legal name.
        if (fixed > availW && fixed > 0f) return grid.scaled(availW / fixed)
        return grid.copy(nameW = min(availW - fixed, widestLegalNameW(rowFont)))
    }

    // Width of the widest name: 24 Latin "W"s or 12 wide CJK glyphs, measured in the row font.
    private fun widestLegalNameW(font: BitmapFont): Float {
        val latinW = Fonts.textWidth(font, "W".repeat(24))
        val cjkW = Fonts.textWidth(font, "完".repeat(12))
        return max(latinW, cjkW)
    }

    override fun dispose() = Unit
}
