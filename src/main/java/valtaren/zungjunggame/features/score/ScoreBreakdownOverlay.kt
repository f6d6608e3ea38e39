package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.handend.HandEndAction
import valtaren.zungjunggame.render.handend.HandEndActionChrome
import valtaren.zungjunggame.render.handend.HandEndActionHit
import valtaren.zungjunggame.render.ui.CollapseButton
import valtaren.zungjunggame.render.ui.InfoButton
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.ParkDrag
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import java.util.ArrayList
import kotlin.math.abs

/**
 * The hand-end score breakdown over the table: a card measured by [ScoreBreakdownLayout] and
 * drawn by [ScoreBreakdownPainter], that folds into a compact strip, scrolls its body, can be
 * dragged aside (parked) and carries the end-of-hand action chips below it. The content comes
 * in through [apply]; the fold and park are kept by the caller and restored every layout.
 * Layout state from the last render drives hit tests, so input before the first render hits
 * nothing.
 */
class ScoreBreakdownOverlay : Disposable, GestureSurface<ScoreBreakdownOverlay.PointerUpResult> {

    /**
     * What one gesture did: a park (with the dropped offset), a fold toggle, an end-of-hand
     * [action] (with the challenge's [publicId] when there is one), or a body scroll offset.
     */
    data class PointerUpResult(
        val parked: Boolean = false,
        val parkX: Float = 0f,
        val parkY: Float = 0f,
        val foldToggle: Boolean = false,
        val action: HandEndAction? = null,
        val publicId: String? = null,
        val bodyScrollY: Float? = null,
    )

    private val glyph = GlyphLayout()
    private val painter = ScoreBreakdownPainter(glyph)
    private val collapseButton = CollapseButton()
    private val body = OverlayBodyScroll()
    private val park = ParkDrag(ScoreBreakdownLayout.DRAG_SLOP_DP)
    private val patternInfoButtons = ArrayList<InfoButton>()
    private val patternInfoPageIds = ArrayList<String>()
    private val buttonHits = ArrayList<HandEndActionHit>()

    private var content: ScoreBreakdownContent? = null

    /** Panel and block (panel plus chips) of the last render; null before it or without content. */
    private var panel: Rect? = null
    private var block: Rect? = null
    private var patternInfos: List<ScoreBreakdownInfoGeometry> = emptyList()
    /** The body takes presses only while it is fully shown. */
    private var bodyInteractive = false

    /** Fold target (true = compact strip) and the tween's progress toward it, 0 expanded .. 1 folded. */
    private var collapsed = false
    private var foldProgress = 0f
    private var foldRestored = false

    private enum class PressTarget { None, Body, Fold, Panel, Chip }
    private var pressTarget = PressTarget.None
    private var pressChip: HandEndAction? = null
    private var pressX = Float.NaN
    private var pressY = Float.NaN
    private var dragged = false

    /** True while a press on the card is held, so the caller leaves the park to the pointer. */
    val dragging: Boolean get() = park.active

    /** Shows [content], or nothing for null. */
    fun apply(content: ScoreBreakdownContent?) {
        this.content = content
    }

    /** Sets the fold target; the first call snaps, later changes tween over [ScoreBreakdownLayout.FOLD_ANIM_SEC]. */
    fun setCollapsed(collapsed: Boolean) {
        this.collapsed = collapsed
        // Only the first call snaps, so a restored fold shows at once instead of tweening as the
        // card opens.
        if (!foldRestored) {
            foldRestored = true
            foldProgress = if (collapsed) 1f else 0f
        }
    }

    /** Restores the stored park offset; the next layout clamps it onto the screen. */
    fun restorePark(x: Float, y: Float) = park.setPark(x, y)

    /** True while the fold tween has not reached its target. */
    fun foldAnimating(): Boolean = foldProgress != (if (collapsed) 1f else 0f)

    override fun scrollOffset(): Float = body.scrollY
    override fun scrollCoasting(): Boolean = body.isCoasting

    /** Steps the fold tween and the body glide; returns the body's scroll offset. */
    fun advance(deltaSec: Float): Float {
        val target = if (collapsed) 1f else 0f
        // Each frame moves progress by deltaSec / FOLD_ANIM_SEC. A reversal midway continues from
        // the current value.
        val step = deltaSec / ScoreBreakdownLayout.FOLD_ANIM_SEC
        foldProgress = if (foldProgress < target) (foldProgress + step).coerceAtMost(target)
        else (foldProgress - step).coerceAtLeast(target)
        return body.advance(deltaSec)
    }

    /** Panel, block and the visible pattern info buttons of the last render. */
    fun measureGeometry(): ScoreBreakdownGeometry = ScoreBreakdownGeometry(panel, block, patternInfos)

    /**
     * A press on a pattern info button is declined so its hit region opens the page; a press off
     * the block is declined so it reaches the table beneath.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Any leftover press, park drag or body glide is dropped so a new press starts from rest.
        body.cancel()
        park.cancel()
        clearGesture()
        if (block?.contains(x, y) != true && panel?.contains(x, y) != true) return false
        // Pattern info buttons lie inside the card, so they must be excluded before the card takes
        // the press.
        if (patternInfos.any { it.rect.contains(x, y) }) return false
        pressX = x
        pressY = y
        // Chips take priority over the fold button, body and panel.
        val chip = buttonHits.lastOrNull { it.contains(x, y) }
        pressTarget = when {
            chip != null -> {
                pressChip = HandEndActionChrome.actionAt(buttonHits, x, y)
                PressTarget.Chip
            }
            collapseButton.contains(x, y) -> PressTarget.Fold
            // The body takes the press only while fully expanded and only if beginPointer accepts
            // it. Otherwise the press drags the block.
            bodyInteractive && body.contains(x, y) && body.beginPointer(x, y) -> PressTarget.Body
            else -> PressTarget.Panel
        }
        // The header, the compact strip and the fold button drag the whole block.
        if (pressTarget == PressTarget.Fold || pressTarget == PressTarget.Panel) park.begin(x, y)
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): PointerUpResult? {
        when (pressTarget) {
            PressTarget.Body -> return PointerUpResult(bodyScrollY = body.dragTo(y))
            PressTarget.Fold, PressTarget.Panel -> park.drag(x, y)
            PressTarget.Chip ->
                if (abs(x - pressX) > tapSlopPx() || abs(y - pressY) > tapSlopPx()) dragged = true
            PressTarget.None -> Unit
        }
        return null
    }

    /**
     * A drag of the block parks it where it was dropped; an undragged tap on the fold button
     * toggles the fold and one on an enabled chip fires its action; a body drag reports the
     * settled scroll offset.
     */
    override fun onPointerUp(x: Float, y: Float): PointerUpResult {
        // The press state is read before clearGesture wipes it.
        val target = pressTarget
        val chip = pressChip
        val tap = !dragged
        clearGesture()
        return when (target) {
            PressTarget.Body ->
                if (body.endPointer()) PointerUpResult(bodyScrollY = body.scrollY) else PointerUpResult()
            PressTarget.Fold, PressTarget.Panel -> {
                val release = park.release()
                when {
                    // A move past the drag slop wins over the fold toggle, so dragging by the fold
                    // button parks without folding.
                    release.moved -> PointerUpResult(parked = true, parkX = park.parkX, parkY = park.parkY)
                    target == PressTarget.Fold -> PointerUpResult(foldToggle = true)
                    else -> PointerUpResult()
                }
            }
            PressTarget.Chip ->
                if (tap && chip != null) PointerUpResult(action = chip, publicId = content?.comparison?.publicId)
                else PointerUpResult()
            PressTarget.None -> PointerUpResult()
        }
    }

    /** The wheel scrolls the body while the pointer is over the card. */
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        // The wheel is taken only over the panel, not the chips below it.
        if (panel?.contains(x, y) != true) return false
        body.wheel(amountY)
        return true
    }

    override fun cancelGesture() {
        body.cancel()
        park.cancel()
        clearGesture()
    }

    private fun clearGesture() {
        pressTarget = PressTarget.None
        pressChip = null
        pressX = Float.NaN
        pressY = Float.NaN
        dragged = false
    }

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        val c = content
        // Without content all geometry is cleared, so every press is declined and falls through to
        // the table.
        if (c == null) {
            panel = null
            block = null
            patternInfos = emptyList()
            buttonHits.clear()
            bodyInteractive = false
            return
        }
        Fonts.ensureCreated()
        val input = ScoreBreakdownMeasureInput(
            details = c.details,
            headline = c.headline,
            gameResult = c.gameResult,
            durationLabel = c.durationLabel,
            settlement = c.settlement,
            ratingLines = c.ratingLines,
            comparison = c.comparison,
            primaryAction = c.primaryAction,
            primaryLabel = c.primaryLabel,
            secondaryAction = c.secondaryAction,
            secondaryLabel = c.secondaryLabel ?: "",
            showActions = c.showActions,
            showScoreTable = c.showScoreTable,
            primaryEnabled = c.primaryEnabled,
            primaryTimeLeftMs = c.primaryTimeLeftMs,
            screenW = screenW,
            screenH = screenH,
            foldProgress = foldProgress,
            parkX = park.parkX,
            parkY = park.parkY,
        )
        val layout = ScoreBreakdownLayout.measure(input, glyph)
        // The layout clamps the park onto the screen; the drag continues from the clamped seat.
        park.setPark(layout.parkX, layout.parkY)
        // The block's rect is passed without the park offset, so ParkDrag can add its own offset.
        park.setGeometry(
            layout.block.left - layout.parkX,
            layout.block.bottom - layout.parkY,
            layout.block.w,
            layout.block.h,
            OverlayViewport.available(screenW, screenH),
        )
        val m = layout.panel
        // A live drag or glide owns the offset; otherwise the stored one is shown.
        val offset = if (body.isDrag || body.isScrollbarDrag || body.isCoasting) body.scrollY else scrollY
        body.layout(m.left + layout.body.padX, layout.body.bottom, m.w - layout.body.padX * 2f,
            layout.body.height, layout.body.contentH, offset)
        // Slightly under 1 is accepted so float rounding at the end of the tween still enables the
        // body.
        bodyInteractive = layout.expandedAlpha >= 0.999f
        panel = Rect(m.left, m.bottom, m.w, m.h)
        block = Rect(layout.block.left, layout.block.bottom, layout.block.w, layout.block.h)

        // The painter refills these lists. patternInfoButtons is read only at the indices of
        // patternInfoPageIds.
        patternInfoPageIds.clear()
        buttonHits.clear()
        painter.draw(
            batch, camera, WhitePixel.get(), layout, c.headline, c.details, c.settlement, c.ratingLines,
            c.comparison, collapsed, park.moved, pointerWorldX, pointerWorldY, collapseButton, body,
            patternInfoButtons, patternInfoPageIds, buttonHits,
        )
        // Only the info buttons inside the body viewport take taps.
        patternInfos = patternInfoPageIds.indices.mapNotNull { i ->
            val b = patternInfoButtons[i]
            val r = Rect(b.leftX, b.bottomY, b.side, b.side)
            // A button counts when its centre is in the body viewport, so a half-scrolled one can
            // still be tapped.
            if (body.contains(r.centerX, r.centerY)) ScoreBreakdownInfoGeometry(r, patternInfoPageIds[i]) else null
        }
    }

    /** Test seam: seed the hit-testable geometry a render produces, without GL. */
    internal fun seedLayoutForTest(
        panel: Rect,
        block: Rect,
        collapse: Rect,
        chips: List<HandEndActionHit>,
        bodyRect: Rect? = null,
        bodyContentH: Float = 0f,
        content: ScoreBreakdownContent? = null,
    ) {
        this.panel = panel
        this.block = block
        this.content = content
        collapseButton.layoutAt(collapse.left, collapse.bottom, collapse.width)
        buttonHits.clear()
        buttonHits.addAll(chips)
        patternInfos = emptyList()
        bodyInteractive = bodyRect != null
        bodyRect?.let { body.layout(it.left, it.bottom, it.width, it.height, bodyContentH, 0f) }
        // A 10 000 square area keeps the test park from being clamped.
        park.setGeometry(block.left, block.bottom, block.width, block.height, OverlayViewport.Rect(0f, 0f, 10_000f, 10_000f))
        // Any gesture from before the seed is dropped so tests start with no press.
        cancelGesture()
    }

    override fun dispose() = Unit
}
