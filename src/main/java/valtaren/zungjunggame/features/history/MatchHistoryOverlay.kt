/*
 * Draws a modal match-history panel over a dimmed screen and turns wheel and pointer input on it
 * into ModalVerdict results. Each render call lays out the panel, close button, list area and
 * rows, and stores that geometry in fields. The input handlers and containsPanel read those
 * fields, so hit tests follow the most recent frame. The scroll offset lives in frameScrollY, kept
 * within 0..frameMaxScroll and moved by VerticalScroll through wheel, drag and advance. A press
 * records a PressTarget that decides, on release, whether the result is a close, a load-more tap
 * or a settled drag offset.
 */
package valtaren.zungjunggame.features.history

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.MatchStatus
import valtaren.zungjunggame.net.MatchSummary
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.VerticalScroll
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect

class MatchHistoryOverlay : Disposable, GestureSurface<ModalVerdict> {
    private val whitePixel: Texture get() = WhitePixel.get()
    /**
     * Shared scratch layout for measuring text in both render and drawMatchRow; each setText
     * overwrites the previous measurement.
     */
    private val glyphLayout = GlyphLayout()

    /**
     * Panel rectangle in world coordinates, written by render; all four stay zero until the first
     * render.
     */
    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f
    /**
     * Offset by which the list is pushed upward; 0 puts the first row at the top of the list area.
     */
    private var frameScrollY = 0f
    private var frameMaxScroll = 0f

    private val clipBounds = Rectangle()
    private val scissors = Rectangle()
    private val closeButton: CloseButton = CloseButton()
    private val scroll: VerticalScroll = VerticalScroll()
    /**
     * Set on pointer down and cleared on pointer up, so each press yields exactly one verdict.
     */
    private var pressTarget: PressTarget = PressTarget.None

    private var listLeft = 0f
    private var listBottom = 0f
    private var listW = 0f
    private var listH = 0f
    private var rowH = 0f
    /**
     * Reset to null at the start of every render and set only when the load-more button is laid
     * out, so taps before that never match.
     */
    private var loadMoreHit: Hit? = null

    /**
     * Bounds are inclusive on every edge.
     */
    private data class Hit(val left: Float, val bottom: Float, val w: Float, val h: Float) {
        fun contains(px: Float, py: Float) =
            px in left..(left + w) && py in bottom..(bottom + h)
    }

    private enum class PressTarget { None, Close, Content }

    fun containsPanel(worldX: Float, worldY: Float): Boolean =
        worldX in panelLeft..(panelLeft + panelW) && worldY in panelBottom..(panelBottom + panelH)

    override fun scrollOffset(): Float? = frameScrollY
    override fun scrollCoasting(): Boolean = scroll.isCoasting

    /**
     * Lets VerticalScroll apply coasting for one frame, then clamps; the caller is expected to
     * pass the returned offset back to render as scrollY.
     */
    fun advance(deltaSec: Float): Float {
        frameScrollY = scroll.advance(deltaSec, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    /**
     * The panel is reported as null until render has given it a positive width and height.
     */
    fun measureGeometry(): MatchHistoryGeometry =
        MatchHistoryGeometry(
            panel = if (panelW > 0f && panelH > 0f) Rect(panelLeft, panelBottom, panelW, panelH)
            else null,
        )

    /**
     * Consumes every wheel event, whatever its position.
     */
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        frameScrollY = scroll.wheel(amountY, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return true
    }

    /**
     * Any coasting stops on a new press. Returning false outside the panel leaves that press
     * unclaimed. The close button is tested before the content area, so pressing it never starts a
     * drag.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        scroll.cancel()
        pressTarget = PressTarget.None
        if (!containsPanel(x, y)) return false
        if (closeButton.contains(x, y)) {
            pressTarget = PressTarget.Close
            return true
        }
        pressTarget = PressTarget.Content
        scroll.beginDrag(y, frameScrollY)
        return true
    }

    /**
     * Only presses that began on content scroll; each move reports the new offset.
     */
    override fun onPointerDrag(x: Float, y: Float): ModalVerdict? {
        if (pressTarget != PressTarget.Content) return null
        frameScrollY = scroll.dragTo(y, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return ModalVerdict(dragScrollOffset = frameScrollY)
    }

    override fun onPointerUp(x: Float, y: Float): ModalVerdict {
        val target = pressTarget
        pressTarget = PressTarget.None
        return when (target) {
            PressTarget.Close -> {
                // NaN coordinates carry no position, so they never count as a close; otherwise the
                // close fires only if release is still on the button.
                val close = !x.isNaN() && !y.isNaN() && closeButton.contains(x, y)
                scroll.cancel()
                ModalVerdict(close = close)
            }
            PressTarget.Content -> {
                // endDrag reports whether the press moved enough to be a drag. Only a non-drag
                // release inside loadMoreHit yields the load_more id. A settled offset is sent
                // only after a real drag.
                val wasDragging = scroll.endDrag()
                val loadMoreTap = !wasDragging &&
                    !x.isNaN() && !y.isNaN() &&
                    loadMoreHit?.contains(x, y) == true
                ModalVerdict(
                    selectedId = if (loadMoreTap) "load_more" else null,
                    settledScrollOffset = if (wasDragging) frameScrollY else null,
                )
            }
            PressTarget.None -> {
                scroll.cancel()
                ModalVerdict()
            }
        }
    }

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        matches: List<MatchSummary> = emptyList(),
        loading: Boolean = false,
        error: String? = null,
        hasMore: Boolean = false,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        Fonts.ensureCreated()
        loadMoreHit = null
        val portrait = screenH > screenW
        // Layout switches on orientation alone: portrait gets narrow margins and a smaller base
        // padding.
        val narrow = portrait
        val sideMarginFrac = if (narrow) 0.04f else 0.10f
        val vMarginFrac = if (narrow) 0.04f else 0.08f
        val px = (if (narrow) 16 else 22).toFloat()
        val xPad = Fonts.px(px)

        // For a 1000x600 landscape screen: panelLeft 100, panelBottom 48, panelW 800, panelH 504.
        panelLeft = screenW * sideMarginFrac
        panelBottom = screenH * vMarginFrac
        panelW = screenW - screenW * sideMarginFrac * 2f
        panelH = screenH - screenH * vMarginFrac * 2f

        val white = whitePixel

        // Dims the whole screen with 55% black behind the panel.
        batch.setColor(0f, 0f, 0f, 0.55f)
        batch.draw(white, 0f, 0f, screenW, screenH)
        OverlayChrome.drawPanel(batch, white, panelLeft, panelBottom, panelW, panelH,
            Color(0.06f, 0.10f, 0.09f, 0.97f))

        val innerPad = xPad
        val headerPad = CloseButton.cornerInset()
        closeButton.layoutTopRight(panelLeft, panelBottom, panelW, panelH, headerPad)
        closeButton.render(batch, white, pointerWorldX, pointerWorldY)

        val titleFont = Fonts.labelActive
        val title = L10n.get("history.title")
        glyphLayout.setText(titleFont, title)
        // Centres the title vertically against the close button. The header inset is subtracted
        // from the panel top, then half the gap between the button side and the text height.
        val titleY = panelBottom + panelH - headerPad -
            (closeButton.side - glyphLayout.height) * 0.5f
        titleFont.draw(batch, title, panelLeft + innerPad, titleY)

        val font = Fonts.label
        val rowFont = Fonts.button
        val lineGap = Fonts.px(4f)
        // Rows are at least px(56) tall, or tall enough for a button-font line, a label line, a
        // gap and padding.
        rowH = maxOf(
            Fonts.px(56f),
            rowFont.lineHeight + font.lineHeight + lineGap + Fonts.px(16f),
        )
        val loadMoreH = maxOf(Fonts.px(44f), rowFont.lineHeight + Fonts.px(18f))
        val titleBlockH = headerPad + closeButton.side + Fonts.px(12f)
        val listTop = panelBottom + panelH - titleBlockH
        listLeft = panelLeft + innerPad
        listW = panelW - 2f * innerPad
        listBottom = panelBottom + innerPad
        // The list keeps at least px(48) of height even if the title block leaves less room.
        listH = maxOf(Fonts.px(48f), listTop - listBottom)

        // A status message replaces the list only when there are no matches. An error wins over
        // loading, and loading wins over empty. The error string is shown as given; the other
        // cases are looked up through L10n.
        val statusKey = when {
            error != null && matches.isEmpty() -> error
            matches.isEmpty() && loading -> L10n.get("history.loading")
            matches.isEmpty() -> L10n.get("history.empty")
            else -> null
        }
        if (statusKey != null) {
            font.setColor(Color(0.85f, 0.82f, 0.72f, 1f))
            glyphLayout.setText(font, statusKey, font.color, listW, Align.center, true)
            font.draw(batch, statusKey, listLeft, listBottom + listH * 0.5f + glyphLayout.height * 0.5f,
                listW, Align.center, true)
            font.setColor(Color.WHITE)
            // Returning here skips the scissor and the list, so loadMoreHit stays null and
            // frameMaxScroll keeps its previous value.
            return
        }

        // Reserves a px(8) gap plus the button height below the rows whenever the load-more button
        // will be drawn.
        val extraH = if (hasMore || loading) Fonts.px(8f) + loadMoreH else 0f
        val contentH = matches.size * rowH + extraH
        // Example: 10 rows of 60 with extraH 52 give contentH 652; with listH 400, the maximum
        // scroll is 252.
        frameMaxScroll = maxOf(0f, contentH - listH)
        frameScrollY = scrollY.coerceIn(0f, frameMaxScroll)

        // Flushing first keeps earlier sprites out of the clip. pushScissors returns false for an
        // empty area, and then nothing is drawn.
        batch.flush()
        clipBounds.set(listLeft, listBottom, listW, listH)
        ScissorStack.calculateScissors(camera, batch.transformMatrix, clipBounds, scissors)
        if (!ScissorStack.pushScissors(scissors)) return

        // Starting the first row above the list top by the scroll offset moves scrolled rows up
        // and out of the clip.
        var rowTop = listTop + frameScrollY
        for (match in matches) {
            val rowBottom = rowTop - rowH
            // Rows more than one row height outside the list are skipped, but rowTop still
            // advances so later rows keep their positions.
            if (rowBottom < listBottom - rowH || rowTop > listTop + rowH) {
                rowTop = rowBottom
                continue
            }
            drawMatchRow(batch, white, match, listLeft, rowBottom, listW, rowH, nowMs)
            rowTop = rowBottom
        }

        if (hasMore || (loading && matches.isNotEmpty())) {
            // After the loop, rowTop is the bottom of the last row, so the button sits px(8) below
            // it.
            val btnBottom = rowTop - Fonts.px(8f) - loadMoreH
            val btnLabel = if (loading) L10n.get("history.loading") else L10n.get("history.load_more")
            loadMoreHit = Hit(listLeft, btnBottom, listW, loadMoreH)
            val pointerOn = !pointerWorldX.isNaN() && !pointerWorldY.isNaN() &&
                loadMoreHit!!.contains(pointerWorldX, pointerWorldY)
            // No hover highlight is shown while loading, even with the pointer on the button.
            val hover = !loading && pointerOn
            val bg = if (hover) Color(0.22f, 0.38f, 0.28f, 0.96f) else Color(0.10f, 0.16f, 0.13f, 0.92f)
            val edge = if (hover) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.40f)
            OverlayChrome.drawButton(batch, white, rowFont, glyphLayout,
                btnLabel, listLeft, btnBottom, listW, loadMoreH, bg, edge, Color(0.96f, 0.94f, 0.88f, 1f))
        }

        // Flushes so the clipped draws are submitted before the scissor is removed.
        batch.flush()
        ScissorStack.popScissors()
    }

    private fun drawMatchRow(
        batch: SpriteBatch,
        white: Texture,
        match: MatchSummary,
        left: Float,
        bottom: Float,
        w: Float,
        h: Float,
        nowMs: Long,
    ) {
        val rowFont = Fonts.button
        val infoFont = Fonts.label
        val rowInnerPad = Fonts.px(10f)

        // Top line: day at the left edge, placement at 28% of the width, delta and rating
        // right-aligned. The second line is the joined score, rules and status text.
        val day = MatchHistoryFormat.dayLabel(match.endedAt, nowMs)
        val place = MatchHistoryFormat.placeLabel(match.placement)
        val delta = MatchHistoryFormat.deltaLabel(match.delta)
        val ratingNow = MatchHistoryFormat.ratingLabel(match.newRating)
        val rules = MatchHistoryFormat.rulesLabel(match.rounds, match.allowChicken)
        val score = MatchHistoryFormat.scoreLabel(match.finalScore)
        // Finished matches show no status text, so only other states are appended.
        val status = if (match.status == MatchStatus.Finished) "" else MatchHistoryFormat.statusLabel(match.status)
        val sub = buildString {
            if (score.isNotEmpty()) {
                append(score)
            }
            if (rules.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append(rules)
            }
            if (status.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append(status)
            }
        }

        batch.setColor(0.08f, 0.13f, 0.11f, 0.55f)
        batch.draw(white, left, bottom + Fonts.px(2f), w, h - Fonts.px(4f))
        batch.setColor(Color.WHITE)

        val baseY = bottom + h - Fonts.px(8f)
        rowFont.setColor(Color(0.96f, 0.94f, 0.88f, 1f))
        rowFont.draw(batch, day, left + rowInnerPad, baseY)

        glyphLayout.setText(rowFont, place)
        val placeX = left + w * 0.28f
        rowFont.draw(batch, place, placeX, baseY)

        // The colour comes from the sign of newRating minus oldRating. It stays neutral when
        // either rating is missing or the two are equal, whatever the delta label says.
        val deltaColor = when {
            match.newRating == null || match.oldRating == null -> Color(0.85f, 0.82f, 0.72f, 1f)
            match.newRating - match.oldRating > 0 -> Color(0.70f, 0.92f, 0.72f, 1f)
            match.newRating - match.oldRating < 0 -> Color(0.95f, 0.55f, 0.45f, 1f)
            else -> Color(0.85f, 0.82f, 0.72f, 1f)
        }
        glyphLayout.setText(rowFont, delta)
        rowFont.setColor(deltaColor)
        val ratingLabel = ratingNow ?: ""
        // Reserves the rating width plus a px(16) gap so the delta ends just left of the rating.
        val ratingW = if (ratingLabel.isNotEmpty()) {
            glyphLayout.setText(rowFont, ratingLabel)
            glyphLayout.width + Fonts.px(16f)
        } else {
            0f
        }
        // Measures the delta again because glyphLayout last held the rating text.
        glyphLayout.setText(rowFont, delta)
        val deltaX = left + w - rowInnerPad - ratingW - glyphLayout.width
        rowFont.draw(batch, delta, deltaX, baseY)
        if (ratingLabel.isNotEmpty()) {
            glyphLayout.setText(rowFont, ratingLabel)
            rowFont.setColor(Color(1f, 0.92f, 0.45f, 1f))
            rowFont.draw(batch, ratingLabel, left + w - rowInnerPad - glyphLayout.width, baseY)
        }
        rowFont.setColor(Color.WHITE)

        infoFont.setColor(Color(0.75f, 0.78f, 0.7f, 1f))
        // The second line's baseline sits px(12) plus the cap height above the row bottom.
        infoFont.draw(batch, sub, left + rowInnerPad, bottom + Fonts.px(12f) + infoFont.capHeight)
        infoFont.setColor(Color.WHITE)
    }

    /**
     * Nothing is allocated here to release; the white pixel comes from WhitePixel on each access.
     */
    override fun dispose() {
    }
}
