/*
 * Builds, lays out and draws the scrollable Shadow Ranked tab body, and turns pointer gestures on
 * it into HubVerdict values. Each render call rebuilds a HubStack of ShadowRow entries: an
 * optional description, the rows ShadowRankedStartSection adds, and an attempts link when signed
 * in. It then lays the OverlayBodyScroll over the stack height, registers hit regions and paints
 * each placed row. The pointer handlers read the regions from the latest render, so render must
 * run before presses are resolved. A press either lands on a region and becomes a tap verdict on
 * release if it stayed within tap slop, or starts a body scroll when nothing was hit and the
 * content overflows.
 */
package valtaren.zungjunggame.features.online.hub

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.Hyperlink
import valtaren.zungjunggame.render.ui.InfoButton
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs
import kotlin.math.max

/**
 * Scrollable tab body with the description, the start section rows and, when signed in,
 * the attempts link.
 */
class ShadowRankedTabPanel :
    Disposable,
    GestureSurface<HubVerdict> {
    private val body = OverlayBodyScroll()
    private val regions = HitRegions<HubVerdict>()
    private val startSection = ShadowRankedStartSection()

    /**
     * Action of the region under the press; it is returned on release only when the gesture never
     * passed the tap slop.
     */
    private var pressTarget: HubVerdict? = null
    /**
     * True when the press began a body scroll, which routes drag and release to the scroller
     * instead of the regions.
     */
    private var pressBody = false
    /**
     * NaN between gestures, so a drag with no prior press never sets dragged, because any
     * comparison with NaN is false.
     */
    private var pressY = Float.NaN
    private var dragged = false

    private fun whitePixel(): Texture = WhitePixel.get()

    override fun scrollOffset(): Float? = body.scrollY

    override fun scrollCoasting(): Boolean = body.isCoasting

    fun advance(deltaSec: Float): Float = body.advance(deltaSec)

    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        body.wheel(amountY)
        return true
    }

    /**
     * Scrolling starts only if the content is taller than the viewport and the scroller accepts
     * the pointer; otherwise a press on empty space is held and ends as None.
     */
    private fun beginBodyScroll(x: Float, y: Float): Boolean = body.overflowing && body.beginPointer(x, y)

    override fun onPointerDown(x: Float, y: Float): Boolean {
        // Presses outside the body return false so other surfaces can claim them.
        if (!body.contains(x, y)) return false
        val hit = regions.hitAt(x, y)
        pressTarget = hit
        // Regions are checked first, so a press on a row never starts a scroll.
        pressBody = hit == null && beginBodyScroll(x, y)
        pressY = y
        dragged = false
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): HubVerdict? {
        // Once the vertical travel passes the slop, dragged stays set for the rest of the gesture.
        // With slop 10 and a press at y=100, moving to 112 cancels the tap even if the finger
        // returns to 101.
        if (abs(y - pressY) > tapSlopPx()) dragged = true
        // Region presses yield null while dragging; only body scrolls report the new offset.
        if (pressBody) return HubVerdict.BodyScroll(body.dragTo(y))
        return null
    }

    override fun onPointerUp(x: Float, y: Float): HubVerdict {
        if (pressBody) {
            // A body press that never became a drag ends as None rather than a scroll verdict.
            val wasDrag = body.endPointer()
            val verdict = if (wasDrag) HubVerdict.BodyScroll(body.scrollY) else null
            clearPress()
            return verdict ?: HubVerdict.None
        }
        val verdict = pressTarget
        // The release point is not tested against the region; only the vertical drag distance
        // decides whether the tap counts.
        val consumed = if (verdict != null && !dragged) verdict else null
        clearPress()
        return consumed ?: HubVerdict.None
    }

    override fun cancelGesture() {
        // Resets the scroller's pointer as well as the press fields, so the next press starts
        // clean.
        body.cancel()
        clearPress()
    }

    private fun clearPress() {
        pressTarget = null
        pressBody = false
        pressY = Float.NaN
        dragged = false
    }

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        bodyRect: Rect,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        view: ShadowRankedView = ShadowRankedView(),
        draft: GameConfig? = null,
    ) {
        Fonts.ensureCreated()
        val hx = body.hoverX(pointerWorldX)
        val hy = body.hoverY(pointerWorldY)
        // Regions are rebuilt from scratch each frame, so hit tests between frames use the
        // previous layout.
        regions.clear()

        val px = whitePixel()
        val title = Fonts.labelActive
        val label = Fonts.label
        val button = Fonts.button

        val gutterW = bodyRect.width
        val infoSide = InfoButton.defaultSide()
        val infoGap = InfoButton.siblingGap()
        // Each max keeps a minimum size but lets rows grow with the font. If button.lineHeight
        // plus px(20) exceeds px(48), rows take that larger height.
        val m =
            ShadowMetrics(
                tightGap = Fonts.px(3f),
                gap = Fonts.px(6f),
                sectionGap = Fonts.px(14f),
                blockGap = Fonts.px(20f),
                headerH = max(Fonts.px(40f), label.lineHeight + Fonts.px(14f)),
                rowH = max(Fonts.px(48f), button.lineHeight + Fonts.px(20f)),
                actionH = max(Fonts.px(34f), title.lineHeight + Fonts.px(10f)),
                noteH = max(Fonts.px(28f), label.lineHeight + Fonts.px(8f)),
            )
        val viewAllW = Hyperlink.width(L10n.get("history.view_all"))
        val sectionLinkH = max(m.headerH, HubDraw.sectionLinkExtent(title))
        val textW = body.measureWidth(gutterW, 0f)
        // Leaves room for the info button beside the text. With textW 300, side 24 and gap 8 the
        // text wraps at 268, never below px(120).
        val descriptionW = (textW - infoSide - infoGap).coerceAtLeast(Fonts.px(120f))
        val description = L10n.get("shadowRanked.description")

        val stack = HubStack<ShadowRow>(m.tightGap, m.gap, m.sectionGap, m.blockGap)
        // An empty description adds neither the row nor its info button region.
        if (description.isNotEmpty()) {
            val h = HubDraw.measureWrapped(Fonts.small, description, descriptionW)
            stack.add(
                ShadowDescriptionRow(description, descriptionW, HubVerdict.ShadowRankedReference, h),
                h,
                lead = HubGap.Block,
            )
        }
        // Start-section rows wrap with the label font at the full text width.
        startSection.add(stack, m, view, draft) { text -> HubDraw.measureWrapped(label, text, textW) }

        if (view.signedIn) {
            stack.add(
                ShadowAttemptsLinkRow(
                    header = L10n.get("shadowRanked.attempts.title"),
                    link = L10n.get("history.view_all"),
                    action = HubVerdict.ViewAttempts,
                    linkW = viewAllW,
                    linkH = sectionLinkH,
                    height = m.headerH,
                ),
                height = m.headerH,
                lead = HubGap.Section,
            )
        }

        // Layout needs the final stack height, so it runs after every row is added; placing then
        // starts from contentTop, which reflects the scroll.
        body.layout(bodyRect.left, bodyRect.bottom, bodyRect.width, bodyRect.height, stack.height, scrollY)
        val placed = stack.place(body.contentTop)
        val x0 = bodyRect.left
        val rowLeft = bodyRect.left
        val rowW = gutterW
        // Regions are registered from the same placements that are painted, so hit areas match
        // what is drawn.
        for (p in placed) registerRegions(p, x0, rowLeft, rowW, m)

        val border = HubDraw.borderPx()
        body.drawBody(batch, camera, px, hx, hy) {
            for (p in placed) paintRow(p, batch, px, title, label, button, x0, rowLeft, rowW, textW, border, hx, hy, m)
        }
    }

    /** Left edge and width of one of `n` equal columns in the row; only the last column has no trailing gap. */
    private fun choiceCell(
        rowLeft: Float,
        rowW: Float,
        n: Int,
        i: Int,
        gap: Float,
    ): Pair<Float, Float> {
        // With rowW 300, n 3 and gap 6, each is 100; cells start at 0, 100 and 200 with widths 94,
        // 94 and 100.
        val each = rowW / n.coerceAtLeast(1)
        val w = if (i == n - 1) each else each - gap
        return rowLeft + each * i to w
    }

    private fun registerRegions(
        p: HubStack.Placed<ShadowRow>,
        contentLeft: Float,
        rowLeft: Float,
        rowW: Float,
        m: ShadowMetrics,
    ) {
        when (val row = p.row) {
            is ShadowChoicesRow -> {
                // An empty option list registers nothing, because the loop body never runs.
                val n = row.options.size.coerceAtLeast(1)
                row.options.forEachIndexed { i, opt ->
                    val (x, w) = choiceCell(rowLeft, rowW, n, i, m.gap)
                    regions.add(Rect(x, p.bottom, w, row.height), opt.action)
                }
            }
            is ShadowToggleRow -> regions.add(Rect(rowLeft, p.bottom, rowW, row.height), row.action)
            is ShadowActionRow -> if (row.enabled) regions.add(Rect(rowLeft, p.bottom, rowW, row.height), row.action)
            is ShadowAttemptsLinkRow ->
                regions.add(
                    Rect(
                        rowLeft + rowW - row.linkW,
                        p.top - row.linkH,
                        row.linkW,
                        row.linkH,
                    ),
                    row.action,
                )
            is ShadowDescriptionRow -> regions.add(descriptionInfoRect(row, p.top, contentLeft), row.action)
            else -> Unit
        }
    }

    private fun descriptionInfoRect(
        row: ShadowDescriptionRow,
        top: Float,
        contentLeft: Float,
    ): Rect {
        // Hit testing and painting both use this rect, which places the button right after the
        // wrapped text and aligns it to the row top.
        val side = InfoButton.defaultSide()
        return Rect(
            left = contentLeft + row.textWidth + InfoButton.siblingGap(),
            bottom = top - side,
            width = side,
            height = side,
        )
    }

    private fun paintRow(
        p: HubStack.Placed<ShadowRow>,
        batch: SpriteBatch,
        px: Texture,
        title: BitmapFont,
        label: BitmapFont,
        button: BitmapFont,
        contentLeft: Float,
        rowLeft: Float,
        rowW: Float,
        textW: Float,
        border: Float,
        hx: Float,
        hy: Float,
        m: ShadowMetrics,
    ) {
        when (val row = p.row) {
            is ShadowHeaderRow -> {
                // Fonts are shared, so the tint is reset to white after drawing.
                title.color = Color(0.9f, 0.88f, 0.8f, 1f)
                title.draw(batch, row.text, contentLeft, p.top - title.capHeight)
                title.color = Color.WHITE
            }
            is ShadowChoicesRow -> {
                val n = row.options.size.coerceAtLeast(1)
                row.options.forEachIndexed { i, opt ->
                    val (x, w) = choiceCell(rowLeft, rowW, n, i, m.gap)
                    // Cells are anchored to the row top with the metric row height.
                    val cell = Rect(x, p.top - m.rowH, w, m.rowH)
                    HubDraw.drawCycleRow(
                        batch,
                        px,
                        label,
                        cell.left,
                        cell.bottom,
                        cell.width,
                        cell.height,
                        border,
                        label = "",
                        value = opt.label,
                        hovered = opt.selected || cell.contains(hx, hy),
                        accent = !opt.selected,
                    )
                }
            }
            is ShadowToggleRow ->
                HubDraw.drawCycleRow(
                    batch,
                    px,
                    label,
                    rowLeft,
                    p.top - m.rowH,
                    rowW,
                    m.rowH,
                    border,
                    row.label,
                    row.value,
                    hovered = false,
                )
            is ShadowActionRow ->
                HubDraw.drawButtonRow(
                    batch,
                    px,
                    button,
                    row.label,
                    rowLeft,
                    p.top - m.actionH,
                    rowW,
                    m.actionH,
                    border,
                    hx,
                    hy,
                    enabled = row.enabled,
                )
            is ShadowDescriptionRow -> {
                HubDraw.drawWrapped(batch, Fonts.small, row.text, contentLeft, p.top, row.textWidth, Color(0.92f, 0.88f, 0.65f, 1f))
                val info = descriptionInfoRect(row, p.top, contentLeft)
                // One InfoButton instance is shared, so it is repositioned before each draw.
                descriptionInfo.layoutAt(info.left, info.bottom, info.width)
                descriptionInfo.render(batch, px, hx, hy)
            }
            is ShadowNoteRow -> {
                // Notes wrap at the full text width, not the narrower description width.
                HubDraw.drawWrapped(batch, label, row.text, contentLeft, p.top - label.capHeight, textW, noteColor(row.tone))
            }
            is ShadowAttemptsLinkRow -> {
                // This rect matches the one registered in registerRegions, so the hover highlight
                // lines up with the tappable area.
                val linkRect =
                    Rect(
                        rowLeft + rowW - row.linkW,
                        p.top - row.linkH,
                        row.linkW,
                        row.linkH,
                    )
                HubDraw.drawSectionHeader(
                    batch,
                    px,
                    title,
                    row.header,
                    row.link,
                    contentLeft,
                    rowW,
                    p.top,
                    linkRect.contains(hx, hy),
                )
            }
        }
    }

    /**
     * Built when the panel is constructed, before any render can use it.
     */
    private val descriptionInfo = InfoButton()

    /**
     * The panel creates no textures or fonts itself; the pixel and fonts come from WhitePixel and
     * Fonts.
     */
    override fun dispose() = Unit

    /**
     * Chooses a note row's text colour from its tone.
     */
    private fun noteColor(tone: ShadowTone): Color =
        when (tone) {
            ShadowTone.Normal -> Color(0.85f, 0.82f, 0.72f, 1f)
            ShadowTone.Error -> Color(0.95f, 0.55f, 0.45f, 1f)
            ShadowTone.Muted -> Color(0.7f, 0.68f, 0.58f, 1f)
        }
}
