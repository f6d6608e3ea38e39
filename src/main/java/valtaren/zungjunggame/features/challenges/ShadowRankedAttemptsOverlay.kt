/*
 * Draws and hit-tests the Shadow Ranked attempts modal. Each render call sizes the panel from the
 * content, draws it, and rebuilds the load-more and row tap targets. The pointer handlers then
 * test those stored rectangles and the close button, so they act on whatever the last render laid
 * out. A press picks a target on pointer down, drag reports scroll offsets only for content
 * presses, and pointer up turns the press into a close, a load-more, a row selection or a settled
 * scroll. Scrolling, dragging and coasting are held by the body scroller, and row width
 * measurement is cached per attempts list and UI scale.
 */
package valtaren.zungjunggame.features.challenges

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.ChallengeEntry
import valtaren.zungjunggame.net.ChallengeStatus
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.ShadowRankedFormat
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.VerticalScrollbar
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect

/**
 * Overlay listing Shadow-Ranked attempts: title + close on top, optional column header, scrollable list, trailing
 * "load more". Tapping a finished attempt row reports its publicId.
 */
class ShadowRankedAttemptsOverlay : Disposable, GestureSurface<ModalVerdict> {

    /**
     * Shared scratch layout: every textWidth and setText call overwrites it, so read its width or
     * height right after setting text.
     */
    private val glyphLayout = GlyphLayout()
    private val closeButton = CloseButton()
    /**
     * Owns the list's scroll offset, drag tracking, coasting and scrollbar, and clips the row
     * drawing.
     */
    private val body = OverlayBodyScroll()

    /**
     * These test accessors read the body state and the list rectangle from the last render or test
     * seed.
     */
    internal val isScrollbarDraggingForTest: Boolean get() = body.isScrollbarDrag
    internal val maxScrollForTest: Float get() = body.maxScrollY
    internal val gutterForTest: Float get() = body.gutter
    internal val overflowingForTest: Boolean get() = body.overflowing
    internal val listWidthForTest: Float get() = listW
    internal val listLeftForTest: Float get() = listLeft
    internal val listBottomForTest: Float get() = listBottom
    internal val listHeightForTest: Float get() = listH

    // Clickable rectangle, used for the trailing "load more" pill and the attempt rows. Rebuilt per frame.
    private data class Hit(val left: Float, val bottom: Float, val w: Float, val h: Float) {
        fun contains(x: Float, y: Float) = x >= left && x <= left + w && y >= bottom && y <= bottom + h
    }

    /**
     * Null when no pill was laid out. Reset at the start of every render.
     */
    private var loadMoreHit: Hit? = null
    /**
     * Only finished attempts that were actually drawn this render appear here.
     */
    private var rowHits: List<RowHit> = emptyList()

    /**
     * Panel rectangle written by render and read by containsPanel and measureGeometry. It stays
     * all zero until the first render.
     */
    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f
    /**
     * List rectangle inside the panel padding. Its height never drops below px(48).
     */
    private var listLeft = 0f
    private var listBottom = 0f
    private var listW = 0f
    private var listH = 0f

    /**
     * Chosen on pointer down and consumed on pointer up, so a drag or release is routed to the
     * control that was first pressed.
     */
    private enum class PressTarget { None, Close, Content }
    private var pressTarget = PressTarget.None

    // A tappable attempt row; rebuilt per frame alongside the load-more pill. Carries the attempt's publicId.
    private data class RowHit(val hit: Hit, val publicId: String)

    /**
     * Cache key: the identity of the attempts list plus the UI scale the widths were measured at.
     */
    private var measuredAttempts: List<ChallengeEntry>? = null
    /**
     * Starts as NaN, which never equals any scale, so the first measureRows call always measures.
     */
    private var measuredUiScale = Float.NaN
    private var measuredLeftMax = 0f
    private var measuredRatingW = 0f

    private fun whitePixel(): Texture = WhitePixel.get()

    override fun scrollOffset(): Float? = body.scrollY
    override fun scrollCoasting(): Boolean = body.isCoasting
    fun advance(deltaSec: Float): Float = body.advance(deltaSec)

    /**
     * Returns a null panel while the width or height is zero, which means no render has run yet.
     */
    fun measureGeometry(): ShadowRankedAttemptsGeometry {
        val panel = if (panelW > 0f && panelH > 0f) Rect(panelLeft, panelBottom, panelW, panelH) else null
        return ShadowRankedAttemptsGeometry(
            panel = panel,
        )
    }

    /**
     * Every wheel event is consumed, wherever the pointer is.
     */
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        body.wheel(amountY)
        return true
    }

    /**
     * Stops any coasting, then picks a target. Presses outside the panel are refused, and presses
     * anywhere inside it are claimed.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        body.cancel()
        pressTarget = PressTarget.None
        if (!containsPanel(x, y)) return false
        if (closeButton.contains(x, y)) {
            pressTarget = PressTarget.Close
            return true
        }
        // Content counts only when the body both contains the point and accepts the pointer.
        // Otherwise the press falls through to the final return.
        if (body.contains(x, y) && body.beginPointer(x, y)) {
            pressTarget = PressTarget.Content
            return true
        }
        // A press on empty panel chrome is still claimed, with no target, so it neither closes the
        // modal nor reaches what is behind it.
        return true
    }

    /**
     * Only a content press scrolls. A NaN y has no position to drag to, so it is ignored.
     */
    override fun onPointerDrag(x: Float, y: Float): ModalVerdict? {
        if (pressTarget != PressTarget.Content) return null
        if (y.isNaN()) return null
        return ModalVerdict(null, false, body.dragTo(y))
    }

    /**
     * The target is cleared before handling, so a second release without a new press takes the
     * None branch.
     */
    override fun onPointerUp(x: Float, y: Float): ModalVerdict {
        val target = pressTarget
        pressTarget = PressTarget.None
        return when (target) {
            PressTarget.Close -> {
                body.cancel()
                // A NaN cursor (touch-and-lift with no hover) never counts as a close.
                val onClose = !x.isNaN() && !y.isNaN() && closeButton.contains(x, y)
                ModalVerdict(null, onClose)
            }
            PressTarget.Content -> {
                // endPointer tells whether the press moved far enough to count as a drag.
                val wasDrag = body.endPointer()
                // A NaN coordinate fails every hit test: load-more dispatches nothing and no row is focused.
                val ptrValid = !x.isNaN() && !y.isNaN()
                // A tap on the load-more pill dispatches the next page; a drag never does.
                val onLoadMore = !wasDrag && ptrValid && (loadMoreHit?.contains(x, y) == true)
                // A plain (non-drag) tap on an attempt row reports that attempt's publicId. A drag or a tap on the
                // load-more pill never focuses a row. Reverse-scan so the last-painted hit wins.
                val focusedId = if (!wasDrag && !onLoadMore && ptrValid) {
                    // Tap example: row hits at bottoms 100 and 180, each 76 high, overlap at y 176
                    // to 180 only if the insets allow it. A tap at y 150 picks the first row.
                    rowHits.lastOrNull { it.hit.contains(x, y) }?.publicId
                } else {
                    null
                }
                // The selected id is either the load-more sentinel that
                // ShadowRankedAttemptsActions matches, or a row's publicId. After a drag, the
                // body's current offset is returned instead so the final position is stored.
                ModalVerdict(
                    when {
                        onLoadMore -> "shadow_ranked_load_more"
                        focusedId != null -> focusedId
                        else -> null
                    },
                    false,
                    null,
                    if (wasDrag) body.scrollY else null,
                )
            }
            // No target yields an empty verdict, so the release maps to no action.
            PressTarget.None -> {
                body.cancel()
                ModalVerdict()
            }
        }
    }

    /**
     * Clears both the body gesture and the press target, so a cancelled drag cannot complete on a
     * later release.
     */
    override fun cancelGesture() {
        body.cancel()
        pressTarget = PressTarget.None
    }

    /**
     * Edges are inclusive. With the zero panel from before the first render, only the point (0, 0)
     * matches.
     */
    private fun containsPanel(x: Float, y: Float): Boolean =
        x >= panelLeft && x <= panelLeft + panelW && y >= panelBottom && y <= panelBottom + panelH

    /**
     * One pass both lays out and draws. The panel, list rectangle, close button and tap targets it
     * sets are what the next pointer events are tested against.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        attempts: List<ChallengeEntry> = emptyList(),
        loading: Boolean = false,
        loadingMore: Boolean = false,
        error: String? = null,
        loadMoreError: String? = null,
        hasMore: Boolean = false,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        Fonts.ensureCreated()
        // Old tap targets are dropped first, so a frame that takes the status path leaves no
        // tappable rows or pill.
        loadMoreHit = null
        rowHits = emptyList()
        // A portrait screen gets the tighter outer padding of px(16) instead of px(22).
        val portrait = screenH > screenW
        val pad = if (portrait) Fonts.px(16f) else Fonts.px(22f)
        val rowPad = Fonts.px(10f)
        val colGap = Fonts.px(24f)
        val inlineGap = Fonts.px(12f)
        val titleFont = Fonts.labelActive
        val labelFont = Fonts.label
        val itemFont = Fonts.button
        val headerFont = Fonts.button
        val closeInset = CloseButton.cornerInset()
        val lineGap = Fonts.px(4f)
        val attemptPadY = Fonts.px(10f)
        val attemptLabelLine = labelFont.lineHeight
        // Base attempt card holds the code and rules lines; attempts with a score grow by one line.
        val baseRowH = attemptPadY + itemFont.lineHeight + lineGap + labelFont.lineHeight + attemptPadY
        val scoreRowH = baseRowH + lineGap + attemptLabelLine

        // All three status cases need an empty list. An error is shown only when no attempts
        // exist; with rows present, error is ignored and the rows stay visible.
        val status: String? = when {
            error != null && attempts.isEmpty() -> error
            attempts.isEmpty() && loading -> L10n.get("shadowRanked.attempts.loading")
            attempts.isEmpty() -> L10n.get("shadowRanked.attempts.empty")
            else -> null
        }
        // The pill is at least px(44) high and grows for fonts whose line height exceeds px(26).
        val loadMoreH = maxOf(Fonts.px(44f), itemFont.lineHeight + Fonts.px(18f))
        // The pill also appears to show a load-more error or an in-progress load even when hasMore
        // is false. A load in progress with no rows shows nothing here.
        val showLoadMore = hasMore || (loadingMore && attempts.isNotEmpty()) || loadMoreError != null
        // The in-progress label takes precedence over a stale load-more error.
        val loadMoreLabel = when {
            loadingMore -> L10n.get("shadowRanked.attempts.loading")
            loadMoreError != null -> loadMoreError
            else -> L10n.get("history.load_more")
        }
        // This px(8) matches the gap above the pill at btnTop, keeping the content height equal to
        // what is drawn.
        val extraFooterH = if (showLoadMore) loadMoreH + Fonts.px(8f) else 0f
        // Column labels render whenever there are rows; the empty/loading status sits instead of the rows.
        val showHeader = attempts.isNotEmpty()
        val colNick = L10n.get("shadowRanked.attempts.col_challenge")
        val colRating = L10n.get("shadowRanked.attempts.col_rating")

        // Size the card from content (clamped to the usable area). Column widths for the whole row set come from
        // [measureRows], cached against the attempts list + ui scale; the header labels fold into the same widths.
        val (rowsLeftMax, rowsRatingW) = measureRows(attempts, itemFont, labelFont, inlineGap, nowMs)
        var leftMax = rowsLeftMax
        var ratingW = rowsRatingW
        if (showHeader) {
            leftMax = maxOf(leftMax, textWidth(headerFont, colNick))
            ratingW = maxOf(ratingW, textWidth(headerFont, colRating))
        }
        val statusW = if (status != null) textWidth(labelFont, status) else 0f
        val loadMoreW = if (showLoadMore) textWidth(itemFont, loadMoreLabel) else 0f
        // Example: rowPad 10, leftMax 200, colGap 24 and ratingW 50 give 20 plus max(274, statusW,
        // loadMoreW), which is 294 unless the status or pill text is wider.
        val contentW = rowPad * 2f + maxOf(leftMax + colGap + ratingW, statusW, loadMoreW)

        // These heights are computed once and reused by the draw loop, so the drawn rows add up to
        // bodyContentH.
        val rowHeights = attempts.map { att -> if (hasScore(att)) scoreRowH else baseRowH }
        val bodyContentH = when {
            // An empty list reserves a fixed px(120) body for the centered status text.
            attempts.isEmpty() -> Fonts.px(120f)
            else -> rowHeights.sum() + extraFooterH
        }
        val titleRowH = maxOf(closeButton.side, titleFont.lineHeight)
        val headerH = maxOf(Fonts.px(24f), headerFont.lineHeight + Fonts.px(6f))
        val titleGap = Fonts.px(8f)
        val headerGap = Fonts.px(6f)
        val headerBlockH = if (showHeader) headerH + headerGap else 0f
        val avail = OverlayViewport.available(screenW, screenH)
        // Everything above and below the scrolling body: close inset, title row, title gap,
        // optional header block and bottom padding.
        val chromeH = closeInset + titleRowH + titleGap + headerBlockH + pad
        // Fits the card into the available height and reports how far the body can scroll when its
        // content does not fit.
        val sticky = OverlayViewport.fitSticky(avail.height, chromeH, bodyContentH)
        // Room for the scrollbar is reserved only when the content overflows.
        val gutter = if (sticky.maxScrollY > 0f) VerticalScrollbar.gutterWidth() else 0f
        // Taking the minimum keeps minW at or below avail.width, so coerceIn never gets a lower
        // bound above its upper bound.
        val minW = minOf(avail.width, Fonts.px(320f))
        panelW = (contentW + pad * 2f + gutter).coerceIn(minW, avail.width)
        panelH = sticky.cardH
        val placed = OverlayViewport.placeCentered(panelW, panelH, avail)
        panelLeft = placed.first
        panelBottom = placed.second

        val px = whitePixel()
        // Dims the whole screen behind the panel.
        batch.setColor(0f, 0f, 0f, 0.55f)
        batch.draw(px, 0f, 0f, screenW, screenH)

        OverlayChrome.drawPanel(
            batch,
            px,
            panelLeft,
            panelBottom,
            panelW,
            panelH,
            Color(0.06f, 0.1f, 0.09f, 0.97f),
        )

        // Positioned before it is drawn, and the hit tests in the pointer handlers use this same
        // position.
        closeButton.layoutTopRight(panelLeft, panelBottom, panelW, panelH, closeInset)
        closeButton.render(batch, px, pointerWorldX, pointerWorldY)

        val title = L10n.get("shadowRanked.attempts.title")
        glyphLayout.setText(titleFont, title)
        // Centres the title's glyph height within the close button's side, measured down from the
        // panel's top inset.
        val titleBaseline = panelBottom + panelH - closeInset - (closeButton.side - glyphLayout.height) * 0.5f
        titleFont.draw(batch, title, panelLeft + pad, titleBaseline)

        val titleBottom = panelBottom + panelH - closeInset - titleRowH
        val headerTop = titleBottom - titleGap
        val headerBottom = headerTop - headerH
        // Without a header, the list starts one title gap below the title row.
        val listTop = if (showHeader) headerBottom - headerGap else titleBottom - titleGap

        listLeft = panelLeft + pad
        listW = panelW - 2f * pad
        listBottom = panelBottom + pad
        listH = (listTop - listBottom).coerceAtLeast(Fonts.px(48f))

        // The scroll offset comes from the caller's state, not from the body, so the stored route
        // offset wins on every frame.
        body.layout(listLeft, listBottom, listW, listH, bodyContentH, scrollY)
        // Rows stop short of the scrollbar gutter when there is one.
        val rowsW = listW - body.gutter

        if (showHeader) {
            drawHeader(batch, headerFont, listLeft, headerBottom, rowsW, headerH, colNick, colRating, rowPad)
            drawRule(batch, px, listLeft, headerBottom, rowsW)
        }

        // This path only runs with an empty list, so the header is never drawn together with it.
        // The early return skips the rows and the pill.
        if (status != null) {
            labelFont.color = Color(0.85f, 0.82f, 0.72f, 1f)
            glyphLayout.setText(labelFont, status, labelFont.color, rowsW, Align.center, true)
            // Puts the wrapped text block's middle at the list's vertical middle.
            val sy = listBottom + listH * 0.5f + glyphLayout.height * 0.5f
            labelFont.draw(batch, status, listLeft, sy, rowsW, Align.center, true)
            // Fonts are shared, so the colour is restored to white for later users.
            labelFont.color = Color.WHITE
            return
        }

        // Hover coordinates as seen by the scrolled body.
        val hoverX = body.hoverX(pointerWorldX)
        val hoverY = body.hoverY(pointerWorldY)
        body.drawBody(batch, camera, px, hoverX, hoverY) {
            // Rows are stacked downward from the content top, each taking its precomputed height.
            var yTop = body.contentTop
            attempts.forEachIndexed { index, a ->
                val h = rowHeights[index]
                val rowBottom = yTop - h
                // Rows entirely above or below the viewport are skipped. Since drawAttempt
                // registers the tap target, off-screen rows are not tappable.
                if (!(rowBottom >= body.bottom + body.height || yTop <= body.bottom)) {
                    drawAttempt(batch, px, labelFont, itemFont, a, listLeft, rowBottom, rowsW, h, nowMs)
                }
                yTop = rowBottom
            }
            if (showLoadMore) {
                val btnTop = yTop - Fonts.px(8f)
                val btnBottom = btnTop - loadMoreH
                // The pill's rectangle is recorded whether or not it falls inside the viewport.
                loadMoreHit = Hit(listLeft, btnBottom, rowsW, loadMoreH)
                if (!(btnBottom >= body.bottom + body.height || btnTop <= body.bottom)) {
                    // Ignore a NaN cursor (touch-and-lift with no hover).
                    val hovered = !loadingMore && !hoverX.isNaN() && !hoverY.isNaN() &&
                        loadMoreHit!!.contains(hoverX, hoverY)
                    val bg = if (hovered) Color(0.22f, 0.38f, 0.28f, 0.96f) else Color(0.10f, 0.16f, 0.13f, 0.92f)
                    val rim = if (hovered) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f)
                    OverlayChrome.drawButton(
                        batch,
                        px,
                        itemFont,
                        glyphLayout,
                        loadMoreLabel,
                        listLeft,
                        btnBottom,
                        rowsW,
                        loadMoreH,
                        bg,
                        rim,
                        Color(0.96f, 0.94f, 0.88f, 1f),
                    )
                }
            }
        }
    }

    // Column labels above the rows: left label for the challenge column, right label for the rating column.
    private fun drawHeader(
        batch: SpriteBatch,
        font: BitmapFont,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        nick: String,
        rating: String,
        padX: Float,
    ) {
        glyphLayout.setText(font, nick)
        // Both labels share the baseline computed from the challenge label's height, vertically
        // centring it in the header row.
        val baseline = bottom + (height + glyphLayout.height) * 0.5f
        font.color = Color(0.96f, 0.94f, 0.88f, 1f)
        font.draw(batch, nick, left + padX, baseline)
        glyphLayout.setText(font, rating)
        // Right-aligns the rating label at the row's inner padding.
        font.draw(batch, rating, left + width - padX - glyphLayout.width, baseline)
        font.color = Color.WHITE
    }

    private fun drawRule(batch: SpriteBatch, px: Texture, left: Float, y: Float, width: Float) {
        batch.setColor(0.75f, 0.85f, 0.7f, 0.35f)
        // Thickness is at least 1.5 world units, whatever the scale.
        batch.draw(px, left, y, width, maxOf(1.5f, Fonts.px(1.5f)))
        batch.color = Color.WHITE
    }

    private fun measureRows(
        attempts: List<ChallengeEntry>,
        itemFont: BitmapFont,
        labelFont: BitmapFont,
        inlineGap: Float,
        nowMs: Long,
    ): Pair<Float, Float> {
        // Comparison is by reference, so a new list with equal contents is measured again. nowMs
        // is not part of the key, so the cached widths keep the day labels from when they were
        // measured.
        if (measuredAttempts === attempts && measuredUiScale == Fonts.uiScale) return measuredLeftMax to measuredRatingW
        var leftMax = 0f
        var ratingW = 0f
        for (a in attempts) {
            ratingW = maxOf(ratingW, textWidth(itemFont, ShadowRankedFormat.signedRating(a.ratingDelta)))
            // Mirrors drawAttempt's top line: code, then inlineGap, then the meta text, all in the
            // item font.
            val codeLine = textWidth(itemFont, a.publicId) + inlineGap +
                textWidth(itemFont, attemptInlineMeta(a, nowMs))
            leftMax = maxOf(leftMax, codeLine)
            leftMax = maxOf(leftMax, textWidth(labelFont, ShadowRankedFormat.rulesLabel(a.rounds, a.allowChicken)))
            // Only scored rows contribute a score-line width, matching the rows that get the extra
            // line.
            if (hasScore(a)) leftMax = maxOf(leftMax, textWidth(labelFont, ShadowRankedFormat.scoreLine(a.scores)))
        }
        measuredAttempts = attempts
        measuredUiScale = Fonts.uiScale
        measuredLeftMax = leftMax
        measuredRatingW = ratingW
        return leftMax to ratingW
    }

    /**
     * Overwrites the shared glyph layout.
     */
    private fun textWidth(font: BitmapFont, text: String): Float {
        glyphLayout.setText(font, text)
        return glyphLayout.width
    }

    /** Test-only: seed panel/list geometry + range without a GL [render] pass. */
    internal fun seedLayoutForTest(
        panelLeft: Float = 100f,
        panelBottom: Float = 50f,
        panelW: Float = 800f,
        panelH: Float = 600f,
        listLeft: Float = 120f,
        listBottom: Float = 70f,
        listW: Float = 760f,
        listH: Float = 500f,
        contentHeight: Float = 0f,
        scrollY: Float = 0f,
    ) {
        this.panelLeft = panelLeft
        this.panelBottom = panelBottom
        this.panelW = panelW
        this.panelH = panelH
        this.listLeft = listLeft
        this.listBottom = listBottom
        this.listW = listW
        this.listH = listH
        // Places a 32-unit close button 40 units in from the panel's top-right corner.
        closeButton.layoutAt(panelLeft + panelW - 40f, panelBottom + panelH - 40f, 32f)
        body.layout(listLeft, listBottom, listW, listH, contentHeight, scrollY)
    }

    /** Test-only: plant the load-more pill rect WITHOUT a GL [render] pass. */
    internal fun seedLoadMoreHitForTest(left: Float, bottom: Float, w: Float, h: Float) {
        loadMoreHit = Hit(left, bottom, w, h)
    }

    /** Test-only: register one attempt-row clickable rect WITHOUT a GL [render] pass. */
    internal fun seedRowHitForTest(left: Float, bottom: Float, w: Float, h: Float, publicId: String) {
        // Appends rather than replaces, so a test can plant several rows. Later entries win
        // overlaps in onPointerUp.
        rowHits = rowHits + RowHit(Hit(left, bottom, w, h), publicId)
    }

    // One attempt card: top line = challenge code (gold) + muted inline meta, signed rating on the right;
    // second line = rules label; scored attempts add a wrapped score line.
    private fun drawAttempt(
        batch: SpriteBatch,
        px: Texture,
        labelFont: BitmapFont,
        itemFont: BitmapFont,
        attempt: ChallengeEntry,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        nowMs: Long,
    ) {
        // These match the render's lineGap, rowPad and inlineGap values, so drawn rows line up
        // with the measured widths and heights.
        val gap = Fonts.px(4f)
        val padX = Fonts.px(10f)
        val inlineGap = Fonts.px(12f)

        // Faint translucent card background.
        batch.setColor(0.08f, 0.13f, 0.11f, 0.55f)
        // Insets the card by px(2) at top and bottom, leaving a px(4) gap between stacked cards.
        batch.draw(px, left, bottom + Fonts.px(2f), width, height - Fonts.px(4f))
        batch.color = Color.WHITE

        // Top line: challenge code (gold) + inline meta (muted), on one baseline.
        val line1 = bottom + height - Fonts.px(10f)
        itemFont.color = Color(1f, 0.92f, 0.45f, 1f)
        itemFont.draw(batch, attempt.publicId, left + padX, line1)
        glyphLayout.setText(itemFont, attempt.publicId)
        val codeW = glyphLayout.width
        itemFont.color = Color(0.72f, 0.74f, 0.66f, 1f)
        itemFont.draw(batch, attemptInlineMeta(attempt, nowMs), left + padX + codeW + inlineGap, line1)

        // Right: big signed rating delta.
        val ratingText = ShadowRankedFormat.signedRating(attempt.ratingDelta)
        glyphLayout.setText(itemFont, ratingText)
        itemFont.color = ratingColor(attempt.ratingDelta)
        itemFont.draw(batch, ratingText, left + width - padX - glyphLayout.width, line1)

        // Line 2: rules label.
        val line2 = line1 - itemFont.lineHeight - gap
        labelFont.color = Color(0.75f, 0.78f, 0.7f, 1f)
        labelFont.draw(batch, ShadowRankedFormat.rulesLabel(attempt.rounds, attempt.allowChicken), left + padX, line2)

        // Line 3 (scored attempts only): score line, wrapped to the column width.
        if (hasScore(attempt)) {
            val line3 = line2 - labelFont.lineHeight - gap
            labelFont.color = Color(0.9f, 0.88f, 0.8f, 1f)
            glyphLayout.setText(labelFont, ShadowRankedFormat.scoreLine(attempt.scores), labelFont.color, width - padX * 2f, Align.left, true)
            labelFont.draw(batch, ShadowRankedFormat.scoreLine(attempt.scores), left + padX, line3, width - padX * 2f, Align.left, true)
        }
        labelFont.color = Color.WHITE
        itemFont.color = Color.WHITE

        // Only finished attempts register a tap target.
        if (isFinished(attempt)) rowHits = rowHits + RowHit(Hit(left, bottom + Fonts.px(2f), width, height - Fonts.px(4f)), attempt.publicId)
    }

    // Rating-delta color: muted green for a gain, red for a loss, neutral for zero.
    private fun ratingColor(delta: Double): Color = when {
        // A delta of 0.0 falls through to the neutral colour, as does NaN, since both comparisons
        // are false.
        delta > 0 -> Color(0.70f, 0.92f, 0.72f, 1f)
        delta < 0 -> Color(0.95f, 0.55f, 0.45f, 1f)
        else -> Color(0.85f, 0.82f, 0.72f, 1f)
    }

    private fun isFinished(entry: ChallengeEntry): Boolean = entry.status == ChallengeStatus.Finished

    /**
     * Only finished attempts with at least one score get the third line.
     */
    private fun hasScore(entry: ChallengeEntry): Boolean = isFinished(entry) && entry.scores.isNotEmpty()

    /**
     * Produces the day label and players label joined by " · ", plus " · " and the status label
     * when the attempt is unfinished.
     */
    private fun attemptInlineMeta(entry: ChallengeEntry, nowMs: Long): String = buildString {
        append(MatchHistoryFormat.dayLabel(entry.createdAt, nowMs))
        append(" \u00b7 ").append(ShadowRankedFormat.playersLabel(entry.players))
        if (!isFinished(entry)) append(" \u00b7 ").append(ShadowRankedFormat.statusLabel(entry.status))
    }

    /** Cancels any in-flight body gesture. */
    override fun dispose() {
        // Only the body gesture is released; the fonts and pixel texture are not disposed here.
        body.cancel()
    }
}
