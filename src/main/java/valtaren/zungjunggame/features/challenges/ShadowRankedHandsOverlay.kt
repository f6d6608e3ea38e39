package valtaren.zungjunggame.features.challenges

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.engine.HandScoreComponent
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.AttemptHands
import valtaren.zungjunggame.net.ChallengeHands
import valtaren.zungjunggame.net.HandScoreRowWire
import valtaren.zungjunggame.net.ShadowRankedFormat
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
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.ModalVerdict
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs

/**
 * Modal viewer of a Shadow-Ranked run's retained hands: title + close on top, an attempt
 * switcher (previous / who / next, with the attempt dropdown under "who"), then the per-hand
 * table of the selected attempt. Controls report their [ShadowRankedHandsControls] id; the
 * table body scrolls. Layout state from the last render drives hit tests.
 */
class ShadowRankedHandsOverlay : Disposable, GestureSurface<ModalVerdict> {

    private val renderer = HandsTableRenderer()
    private val closeButton = CloseButton()
    private val scroll = VerticalScroll()
    private val glyphLayout = GlyphLayout()

    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f

    private var frameScrollY = 0f
    private var frameMaxScroll = 0f

    // Tappable controls of the last frame, in paint order (dropdown items last, so they win).
    private data class Hit(val id: String, val rect: Rect)
    private var hits: List<Hit> = emptyList()
    private var dropdownShown = false

    private enum class PressTarget { None, Close, Control, Content }
    private var pressTarget = PressTarget.None
    private var pressedId: String? = null
    private var pressY = Float.NaN
    private var dragged = false

    // Cache key for buildModel: the document instance.
    private var cachedDocument: ChallengeHands? = null
    private var cachedModel: HandsTableModel = HandsTableModel.EMPTY

    private fun whitePixel(): Texture = WhitePixel.get()

    override fun scrollOffset(): Float? = frameScrollY
    override fun scrollCoasting(): Boolean = scroll.isCoasting

    /** Advances wheel easing / fling by [deltaSec]; returns the new offset. */
    fun advance(deltaSec: Float): Float {
        frameScrollY = scroll.advance(deltaSec, frameScrollY, frameMaxScroll)
        return frameScrollY
    }

    fun measureGeometry(): ShadowRankedHandsGeometry {
        // No panel until a frame with a non-empty size has been laid out.
        val panel = if (panelW > 0f && panelH > 0f) Rect(panelLeft, panelBottom, panelW, panelH) else null
        return ShadowRankedHandsGeometry(panel)
    }

    private fun containsPanel(x: Float, y: Float): Boolean =
        x >= panelLeft && x <= panelLeft + panelW && y >= panelBottom && y <= panelBottom + panelH

    override fun onPointerDown(x: Float, y: Float): Boolean {
        scroll.cancel()
        pressTarget = PressTarget.None
        pressedId = null
        pressY = y
        dragged = false
        if (!containsPanel(x, y)) return false
        if (closeButton.contains(x, y)) { pressTarget = PressTarget.Close; return true }
        val hit = hits.lastOrNull { it.rect.contains(x, y) }?.id
        // While the dropdown is open, a press anywhere but on an attempt row folds it again.
        val id = if (dropdownShown && ShadowRankedHandsControls.attemptIndex(hit) == null) ShadowRankedHandsControls.WHO else hit
        if (id != null) {
            pressTarget = PressTarget.Control
            pressedId = id
            return true
        }
        pressTarget = PressTarget.Content
        scroll.beginDrag(y, frameScrollY)
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): ModalVerdict? = when (pressTarget) {
        PressTarget.Content -> {
            frameScrollY = scroll.dragTo(y, frameMaxScroll).coerceIn(0f, frameMaxScroll)
            ModalVerdict(dragScrollOffset = frameScrollY)
        }
        PressTarget.Control -> {
            // A vertical move past the tap slop turns the press into a drag; its release does nothing.
            if (!pressY.isNaN() && abs(y - pressY) > tapSlopPx()) dragged = true
            null
        }
        else -> null
    }

    override fun onPointerUp(x: Float, y: Float): ModalVerdict {
        val target = pressTarget
        val id = pressedId
        val moved = dragged
        pressTarget = PressTarget.None
        pressedId = null
        pressY = Float.NaN
        dragged = false
        return when (target) {
            PressTarget.Close -> {
                scroll.cancel()
                // A NaN release position never counts as a close.
                ModalVerdict(close = !x.isNaN() && !y.isNaN() && closeButton.contains(x, y))
            }
            PressTarget.Control -> ModalVerdict(selectedId = if (moved) null else id)
            PressTarget.Content -> {
                val wasDrag = scroll.endDrag()
                ModalVerdict(settledScrollOffset = if (wasDrag) frameScrollY else null)
            }
            PressTarget.None -> { scroll.cancel(); ModalVerdict() }
        }
    }

    override fun cancelGesture() {
        scroll.cancel()
        pressTarget = PressTarget.None
        pressedId = null
        pressY = Float.NaN
        dragged = false
    }

    /** Wheel input is consumed anywhere, even outside the panel. */
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        frameScrollY = scroll.wheel(amountY, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return true
    }

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        publicId: String,
        scrollY: Float,
        document: ChallengeHands?,
        selectedIndex: Int,
        dropdownOpen: Boolean,
        loading: Boolean,
        failed: Boolean,
        errorCode: String?,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        val attempts = document?.attempts.orEmpty()
        val base = buildModel(document)
        val selected = selectedIndex.coerceIn(0, (attempts.size - 1).coerceAtLeast(0))
        val model = base.copy(selected = selected)
        val avail = OverlayViewport.available(screenW, screenH)
        val portrait = screenH > screenW
        val pad = Fonts.px(if (portrait) 14f else 20f)
        val frame0 = renderer.frame(model, avail, pad)
        val inset = CloseButton.cornerInset()
        val navFont = Fonts.button
        val navH = maxOf(Fonts.px(40f), navFont.lineHeight + Fonts.px(16f))
        val gap = Fonts.px(8f)
        val hasTable = model.shown?.rows?.isNotEmpty() == true
        val status: String? = when {
            loading && document == null -> L10n.get("shadowRanked.hands.loading")
            failed && document == null ->
                L10n.get("shadowRanked.hands.failed") + (errorCode?.let { " ($it)" } ?: "")
            !hasTable -> L10n.get("shadowRanked.hands.empty")
            else -> null
        }
        val showNav = attempts.isNotEmpty()
        val navBlockH = if (showNav) navH + gap else 0f
        val tableChromeH = if (status == null) frame0.headerH + gap + frame0.footerH else 0f
        val chromeH = inset + closeButton.side + gap + navBlockH + tableChromeH + pad
        val bodyContentH = if (status == null) frame0.bodyContentH else Fonts.px(120f)
        val fit = OverlayViewport.fitSticky(avail.height, chromeH, bodyContentH)
        panelW = frame0.panelW
        panelH = fit.cardH
        val placed = OverlayViewport.placeCentered(panelW, panelH, avail)
        panelLeft = placed.first
        panelBottom = placed.second

        val px = whitePixel()
        batch.setColor(0f, 0f, 0f, 0.6f)
        batch.draw(px, 0f, 0f, screenW, screenH)
        OverlayChrome.drawPanel(batch, px, panelLeft, panelBottom, panelW, panelH, Color(0.06f, 0.1f, 0.09f, 1f))

        closeButton.layoutTopRight(panelLeft, panelBottom, panelW, panelH, inset)
        closeButton.render(batch, px, pointerWorldX, pointerWorldY)
        val titleFont = Fonts.labelActive
        val title = L10n.format("shadowRanked.hands.title", publicId)
        glyphLayout.setText(titleFont, title)
        val closeRowTop = panelBottom + panelH - inset
        titleFont.draw(batch, title, panelLeft + pad, closeRowTop - (closeButton.side - glyphLayout.height) * 0.5f)

        val left = panelLeft + pad
        val contentW = panelW - pad * 2f
        var top = closeRowTop - closeButton.side - gap
        val newHits = ArrayList<Hit>()
        var whoRect: Rect? = null
        if (showNav) {
            val navBottom = top - navH
            val prev = Rect(left, navBottom, navH, navH)
            val next = Rect(left + contentW - navH, navBottom, navH, navH)
            val who = Rect(prev.right + gap, navBottom, (next.left - gap) - (prev.right + gap), navH)
            whoRect = who
            newHits += Hit(ShadowRankedHandsControls.PREV, prev)
            newHits += Hit(ShadowRankedHandsControls.WHO, who)
            newHits += Hit(ShadowRankedHandsControls.NEXT, next)
            val enabled = !dropdownOpen && attempts.size > 1
            drawControl(batch, px, navFont, "<", prev, pointerWorldX, pointerWorldY, enabled, false)
            drawControl(batch, px, navFont, attemptLabel(attempts[selected]), who, pointerWorldX, pointerWorldY, true, dropdownOpen)
            drawControl(batch, px, navFont, ">", next, pointerWorldX, pointerWorldY, enabled, false)
            top = navBottom - gap
        }

        if (status != null) {
            val f = Fonts.label
            f.color = Color(0.85f, 0.82f, 0.72f, 1f)
            val bodyBottom = panelBottom + pad
            glyphLayout.setText(f, status, f.color, contentW, Align.center, true)
            f.draw(batch, status, left, bodyBottom + (top - bodyBottom + glyphLayout.height) * 0.5f, contentW, Align.center, true)
            f.color = Color.WHITE
            frameMaxScroll = 0f
            frameScrollY = 0f
        } else {
            val headerBottomY = top - frame0.headerH
            val bodyTopY = headerBottomY
            val bodyBottomY = bodyTopY - fit.bodyViewH
            val footerTopY = bodyBottomY - gap
            val footerBottomY = footerTopY - frame0.footerH
            frameMaxScroll = fit.maxScrollY
            frameScrollY = scrollY.coerceIn(0f, frameMaxScroll)
            val rulePx = maxOf(1.5f, Fonts.px(1.5f))
            renderer.drawHighlight(batch, model, frame0, left, footerBottomY, top)
            renderer.drawHeader(batch, model, frame0, left, headerBottomY, frame0.headerH)
            renderer.drawRule(batch, left, headerBottomY - rulePx, frame0.contentW)
            renderer.drawRows(batch, camera, model, frame0, left, frame0.contentW, bodyTopY, bodyBottomY, fit.bodyViewH, frameScrollY)
            renderer.drawRule(batch, left, footerTopY, frame0.contentW)
            renderer.drawFooter(batch, model, frame0, left, footerBottomY, frame0.footerH)
        }

        // The dropdown paints last, over the table, and its items are hit-tested first.
        dropdownShown = dropdownOpen && whoRect != null
        if (whoRect != null && dropdownOpen) {
            drawDropdown(batch, px, navFont, attempts, selected, whoRect, pointerWorldX, pointerWorldY, newHits)
        }
        hits = newHits
        batch.setColor(Color.WHITE)
    }

    /** Dropdown under [who]: one row per attempt, as many as fit above the panel's bottom edge. */
    private fun drawDropdown(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        attempts: List<AttemptHands>,
        selected: Int,
        who: Rect,
        pointerX: Float,
        pointerY: Float,
        out: ArrayList<Hit>,
    ) {
        val itemH = who.height * 0.85f
        val room = who.bottom - panelBottom - Fonts.px(4f)
        val count = minOf(attempts.size, (room / itemH).toInt().coerceAtLeast(1))
        val listBottom = who.bottom - count * itemH
        OverlayChrome.drawPanel(batch, px, who.left, listBottom, who.width, count * itemH, Color(0.08f, 0.12f, 0.11f, 0.99f))
        for (i in 0 until count) {
            val r = Rect(who.left, who.bottom - (i + 1) * itemH, who.width, itemH)
            out += Hit(ShadowRankedHandsControls.attempt(i), r)
            val hover = !pointerX.isNaN() && !pointerY.isNaN() && r.contains(pointerX, pointerY)
            if (hover || i == selected) {
                batch.setColor(1f, 1f, 1f, if (hover) 0.12f else 0.06f)
                batch.draw(px, r.left, r.bottom, r.width, r.height)
                batch.setColor(Color.WHITE)
            }
            val label = attemptLabel(attempts[i])
            glyphLayout.setText(font, label)
            val color = if (i == selected) Color(1f, 0.92f, 0.45f, 1f) else HandsTablePalette.TEXT_IVORY
            Fonts.drawText(batch, font, label, r.left + Fonts.px(12f), r.bottom + (r.height + glyphLayout.height) * 0.5f, color)
        }
    }

    private fun drawControl(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        label: String,
        r: Rect,
        pointerX: Float,
        pointerY: Float,
        enabled: Boolean,
        active: Boolean,
    ) {
        val hover = enabled && !pointerX.isNaN() && !pointerY.isNaN() && r.contains(pointerX, pointerY)
        val fill = when {
            hover || active -> Color(0.22f, 0.38f, 0.28f, 0.96f)
            else -> Color(0.10f, 0.16f, 0.13f, 0.92f)
        }
        val rim = if (hover || active) Color(1f, 0.92f, 0.45f, 0.95f) else Color(0.75f, 0.85f, 0.7f, 0.4f)
        val ink = if (enabled) Color(0.96f, 0.94f, 0.88f, 1f) else Color(0.55f, 0.56f, 0.52f, 1f)
        OverlayChrome.drawButton(batch, px, font, glyphLayout, label, r.left, r.bottom, r.width, r.height, fill, rim, ink)
    }

    /** "name · score" for one attempt; the name reads You / Bot per [ShadowRankedFormat.attemptName]. */
    private fun attemptLabel(a: AttemptHands): String =
        ShadowRankedFormat.attemptName(a.isBot, a.isYou, a.name) + " \u00b7 " + ShadowRankedFormat.signedScore(a.score)

    /** One table per attempt, rebuilt only when the document instance changes. */
    private fun buildModel(document: ChallengeHands?): HandsTableModel {
        if (document === cachedDocument) return cachedModel
        // Every attempt is played from absolute seat 0 against three bots; columns follow the
        // PlayerLabels column order, as the score table does.
        val seats = PlayerLabels.absoluteSeatsInColumnOrder(0)
        val model = HandsTableModel(
            document?.attempts.orEmpty().map { attempt ->
                val labelAt: (Int) -> String = { seat ->
                    if (seat == 0) ShadowRankedFormat.attemptName(attempt.isBot, attempt.isYou, attempt.name)
                    else PlayerLabels.relativeName(seat)
                }
                val players = (0 until PLAYERS).map { col -> HandsTablePlayer(labelAt(seats[col]), seats[col] != 0) }
                val rows = attempt.hands.orEmpty().map { it.toView(seats, labelAt) }
                val last = attempt.hands?.lastOrNull()?.runningTotals
                val totals = IntArray(PLAYERS) { last?.getOrNull(seats[it]) ?: 0 }
                HandsTableDoc(players, rows, totals, seats.indexOf(0))
            },
        )
        cachedDocument = document
        cachedModel = model
        return model
    }

    private fun HandScoreRowWire.toView(seats: IntArray, labelAt: (Int) -> String): HandsTableRow {
        // Negative seats mean there is no winner or no discarder.
        val winner = winnerSeat?.takeIf { it >= 0 }
        val won = handValue > 0 && winner != null
        return HandsTableRow(
            handNumber,
            HandsTablePalette.winnerText(handValue, winner, labelAt),
            HandsTablePalette.fromText(winner, discarderSeat?.takeIf { it >= 0 }, labelAt),
            HandsTablePalette.scoreText(handValue, winner),
            HandsTablePalette.patternsText(patterns.map { HandScoreComponent(it.id, it.points, it.formatArgs) }, won),
            IntArray(PLAYERS) { deltas.getOrElse(seats[it]) { 0 } },
            IntArray(PLAYERS) { runningTotals.getOrElse(seats[it]) { 0 } },
        )
    }

    /** Test seam: seed the panel and control rects without a GL [render] pass. */
    internal fun seedLayoutForTest(panel: Rect, controls: Map<String, Rect>, dropdownOpen: Boolean = false) {
        panelLeft = panel.left
        panelBottom = panel.bottom
        panelW = panel.width
        panelH = panel.height
        hits = controls.map { Hit(it.key, it.value) }
        dropdownShown = dropdownOpen
        cancelGesture()
    }

    /** Nothing to release; textures and fonts are shared. */
    override fun dispose() {
        scroll.cancel()
    }

    private companion object {
        const val PLAYERS = 4
    }
}
