package valtaren.zungjunggame.render.richtext

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.assets.TileAssets
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.render.ui.VerticalScroll
import valtaren.zungjunggame.render.ui.VerticalScrollbar
import kotlin.math.abs
import kotlin.math.max

/**
 * Gdx-bound adapter for the rich-text view. Bridges libGDX (`SpriteBatch`,
 * `Camera`, `Rectangle`) and the [RichTextLayout] / [RichTextRenderer]
 * primitives.
 *
 * The owner sets the doc via [setMarkup] or [setDoc] and calls [render] each
 * frame, passing the box bounds and current scroll. The cached [laidOut] doc
 * is recomputed only when the inner content width changes or the doc is
 * replaced.
 *
 * Owns a [TileDrawer] (with its [TileAssets]) used to draw inline tile tokens.
 */
class RichTextView(
    private val measurer: GdxTextMeasurer = GdxTextMeasurer(),
    palette: RichColorPalette = RichColorPalette.Default,
    private val richRenderer: RichTextRenderer = RichTextRenderer(measurer, palette),
) : Disposable {
    private var laidOut: LaidOutDoc? = null
    /**
     * Negative sentinel meaning no layout has been cached; any real content width is at least 1,
     * so it never matches.
     */
    private var laidOutWidth: Float = -1f
    private var wordSpaceExtra: Float = 0f
    private var tileAssets: TileAssets? = null
    private var tileDrawer: TileDrawer? = null

    /** Currently-installed top-level scroll offset (in world px). */
    val scrollY: Float get() = frameScrollY
    private var frameScrollY = 0f
    private var frameMaxScroll = 0f

    /** Current viewport bounds, set on each render. Used for hit-testing. */
    private var viewLeft = 0f
    private var viewBottom = 0f
    private var viewW = 0f
    private var viewH = 0f

    private val clipBounds = Rectangle()
    private val scissors = Rectangle()

    /**
     * The doc most recently handed to [setDoc] / [setMarkup]. The layout
     * cache recomputes off this when the requested content width changes.
     */
    private var sourceDoc: RichDoc = RichDoc(emptyList())

    /** Install + own a parsed markup. Clears the cached layout. */
    fun setMarkup(markup: String) {
        Fonts.ensureDocFonts()
        // Glyphs are warmed from the raw markup text before parsing so the first render does not
        // hit missing glyphs.
        Fonts.warmDocGlyphs(markup)
        setDoc(RichMarkupParser.parse(markup))
    }

    /** Install + own an already-parsed doc. Clears the cached layout. */
    fun setDoc(doc: RichDoc) {
        Fonts.ensureDocFonts()
        sourceDoc = doc
        // Dropping the cached layout forces the next render to lay out the new doc even at an
        // unchanged width.
        laidOut = null
        laidOutWidth = -1f
        // Gesture state refers to the old doc's geometry, so it is discarded with it.
        scroll.cancel()
        scrollbar.clearDrag()
        pressX = Float.NaN
        pressY = Float.NaN
    }

    /** Translucent band painted at top + bottom of the viewport while more content is scrolled out. */
    var edgeFadeColor: Color = Color(0.06f, 0.1f, 0.09f, 0.75f)

    // Gesture state — delegated to the shared [VerticalScroll] physics core.
    // The press position is also remembered here so a tap (no drag) can
    // hit-test a link in [onPointerUp].
    private val scroll = VerticalScroll()
    private val scrollbar = VerticalScrollbar()
    private var pressX = Float.NaN
    private var pressY = Float.NaN

    /** True while a (non-scrollbar) flick-scroll is mid-fling. */
    val isFlinging: Boolean get() = scroll.isFlinging

    /** True while a released drag is coasting. */
    val isCoasting: Boolean get() = scroll.isCoasting

    // ---------- gestures -------------------------------------------------

    /** Cancel any in-progress drag and forget the press position. */
    fun cancelGesture() {
        clearDrag()
        pressX = Float.NaN
        pressY = Float.NaN
    }

    /** True iff the world point lies inside the last-rendered viewport box. */
    fun contains(worldX: Float, worldY: Float): Boolean =
        worldX >= viewLeft && worldX <= viewLeft + viewW &&
            worldY >= viewBottom && worldY <= viewBottom + viewH

    /** Scroll-wheel nudge. Returns the new scroll offset. */
    fun onScroll(amountY: Float): Float {
        frameScrollY = scroll.wheel(amountY, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    /** Press. Grabs the scrollbar or starts a drag. Returns the new scroll if the
     *  press hit the scrollbar (it jumps immediately), else null. */
    fun onPointerDown(worldX: Float, worldY: Float): Float? {
        // Any leftover drag or press from an unfinished gesture is dropped so a new press never
        // inherits stale state.
        clearDrag()
        pressX = Float.NaN
        pressY = Float.NaN
        // Presses outside the box leave the press position NaN, so the matching release cannot
        // report a link.
        if (!contains(worldX, worldY)) return null
        pressX = worldX
        pressY = worldY
        // A hit on the scrollbar jumps the scroll immediately and takes precedence over starting a
        // content drag.
        scrollbar.beginDrag(worldX, worldY, frameScrollY, frameMaxScroll)?.let {
            frameScrollY = it.coerceIn(0f, frameMaxScroll)
            return frameScrollY
        }
        scroll.beginDrag(worldY, frameScrollY)
        return null
    }

    /** Drag — moves the scrollbar or the content. Returns the new scroll offset. */
    fun onPointerDrag(worldY: Float): Float {
        frameScrollY = (if (scrollbar.isDragging) scrollbar.dragTo(worldY, frameScrollY, frameMaxScroll)
                       else scroll.dragTo(worldY, frameMaxScroll))
                        .coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    /** Per-frame advance of the post-release coast. Returns the current scroll. */
    fun advance(deltaSec: Float): Float {
        frameScrollY = scroll.advance(deltaSec, frameScrollY, frameMaxScroll).coerceIn(0f, frameMaxScroll)
        return frameScrollY
    }

    /** Final state of a [onPointerUp] gesture. */
    data class PointerUpResult(
        /** True iff the gesture ended a scroll drag — caller should consume the input. */
        val wasDrag: Boolean,
        /** Href under the released finger, or null when no link was tapped. */
        val linkHref: String? = null,
    )

    /**
     * End of a gesture. Tap (no drag happened) → returns [PointerUpResult.linkHref]
     * for the link under the press point. Drag → ends the drag and returns wasDrag=true.
     */
    fun onPointerUp(): PointerUpResult {
        /**
         * Ending a scrollbar drag never reports a link, even if the pointer barely moved.
         */
        if (scrollbar.isDragging) {
            scrollbar.endDrag()
            scroll.cancel()
            pressX = Float.NaN
            pressY = Float.NaN
            return PointerUpResult(true)
        }
        val wasDrag = scroll.endDrag()
        val x = pressX
        val y = pressY
        pressX = Float.NaN
        pressY = Float.NaN
        /**
         * A press that began outside the box leaves NaN coordinates, which suppresses the tap
         * hit-test.
         */
        if (!wasDrag && !x.isNaN() && !y.isNaN()) {
            return PointerUpResult(false, linkHref = linkAt(x, y))
        }
        return PointerUpResult(wasDrag)
    }

    /**
     * Hit-test a world point against the links of the current [laidOut]
     * doc. Returns the href under the point, or null when none matches.
     * Requires the doc to have been laid out already via [render]; if no
     * layout is cached this returns null without forcing one.
     */
    fun linkAt(worldX: Float, worldY: Float): String? {
        val doc = laidOut ?: return null
        if (!contains(worldX, worldY)) return null
        // The scrollbar gutter eats taps next to the doc — a tap there
        // shouldn't trigger a link sitting at the same y.
        if (worldX >= viewLeft + viewW - VerticalScrollbar.gutterWidth()) return null
        // Same doc-origin formula as [render].
        val originX = viewLeft
        // Same origin as render: with doc height 500, box height 200 and scroll 0, the doc top
        // sits at the box top and its bottom 300 px below the box.
        val originY = viewBottom + viewH - doc.height + frameScrollY
        return RichTextLinkHit.hrefAt(
            ops = doc.ops,
            contentX = worldX - originX,
            contentY = worldY - originY,
            measurer = measurer,
            wordSpaceExtra = wordSpaceExtra,
            yPad = Fonts.px(3f),
        )
    }

    /**
     * Render the current doc into the axis-aligned box [left..left+width] x
     * [bottom..bottom+height]. The caller is responsible for the surrounding
     * frame + background; this only fills the doc area (clipped via scissor),
     * the edge fades and the scrollbar.
     *
     * Must be called between `batch.begin()` ... `batch.end()`.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        // A degenerate box resets scroll state and leaves the viewport bounds from the previous
        // frame untouched, so hit-testing still uses the old box.
        if (width <= 1f || height <= 1f) {
            scrollbar.clear()
            frameScrollY = 0f
            frameMaxScroll = 0f
            return
        }
        Fonts.ensureDocFonts()
        viewLeft = left
        viewBottom = bottom
        viewW = width
        viewH = height

        val px = whitePixel()
        val drawer = ensureTiles()

        // The scrollbar gutter is reserved on the right, so the wrap width
        // shrinks by it — see [VerticalScrollbar].
        val contentW = (width - VerticalScrollbar.gutterWidth()).coerceAtLeast(1f)
        val doc = ensureLaidOut(contentW)
        val docHeight = doc.height
        // Zero when the doc fits the box, which pins scroll at 0 and disables fades and coasting.
        frameMaxScroll = max(0f, docHeight - height)
        // The caller's scroll is clamped here because the doc may have shrunk or the box grown
        // since the last frame.
        frameScrollY = scrollY.coerceIn(0f, frameMaxScroll)

        // No hover highlight while a drag is in progress.
        val hoverHref = if (pointerWorldX.isNaN() || pointerWorldY.isNaN() ||
            scroll.isDrag || scrollbar.isDragging) {
            null
        } else {
            linkAt(pointerWorldX, pointerWorldY)
        }

        // Scissor the doc walk to the box.
        batch.flush() // flush pending draws before the scissor goes on
        clipBounds.set(left, bottom, width, height)
        ScissorStack.calculateScissors(camera, batch.transformMatrix, clipBounds, scissors)
        val scissorOn = ScissorStack.pushScissors(scissors)

        val originX = left
        // The doc is drawn bottom-up from this origin; raising scroll by 50 shifts the whole doc
        // up 50 px, revealing lower content.
        val originY = bottom + height - docHeight + frameScrollY

        richRenderer.draw(
            batch = batch,
            doc = doc,
            drawer = drawer,
            whitePixel = px,
            originX = originX,
            originY = originY,
            hoverLinkHref = hoverHref,
        )
        // Flushing before the pop keeps the doc draws inside the clip; flushing after would let
        // them spill outside the box.
        batch.flush() // all doc draws are flushed while the scissor is still on
        // Only pop when the push succeeded; an empty scissor rect returns false and must not be
        // popped.
        if (scissorOn) ScissorStack.popScissors()

        // Edge fades hint at more content. Drawn outside the scissor.
        drawEdgeFades(batch, px, left, bottom, width, height)

        // Scrollbar; no geometry when there is nothing to draw.
        scrollbar.layout(left, bottom, width, height, docHeight, frameScrollY, frameMaxScroll)?.let {
            scrollbar.draw(batch, px, it, pointerWorldX, pointerWorldY)
        }
    }

    private fun drawEdgeFades(
        batch: SpriteBatch,
        px: Texture,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
    ) {
        // No fades when there is less than half a pixel to scroll.
        if (frameMaxScroll <= 0.5f) return
        val fadeH = Fonts.px(12f)
        val fade = edgeFadeColor
        // Fades only span the doc strip, not the gutter.
        val fadeW = (width - VerticalScrollbar.gutterWidth()).coerceAtLeast(1f)
        // The top fade shows only once scrolled past the start; the bottom fade only while content
        // remains below.
        if (frameScrollY > 0.5f) {
            batch.color = fade
            batch.draw(px, left, bottom + height - fadeH, fadeW, fadeH)
            // The batch tint is reset so later draws are not tinted by the fade colour.
            batch.color = Color.WHITE
        }
        if (frameScrollY < frameMaxScroll - 0.5f) {
            batch.color = fade
            batch.draw(px, left, bottom, fadeW, fadeH)
            batch.color = Color.WHITE
        }
    }

    private fun ensureLaidOut(contentWidth: Float): LaidOutDoc {
        val cur = laidOut
        // A width within half a pixel of the cached one reuses the layout, so sub-pixel jitter in
        // the box width does not re-wrap the doc every frame.
        if (cur != null && abs(laidOutWidth - contentWidth) < 0.5f) return cur
        // The word-space extra is kept so hit-testing measures words the
        // same way the layout did.
        val spaceExtra = Fonts.px(1.5f)
        val params = RichTextLayoutParams(
            maxWidth = contentWidth,
            paragraphGap = Fonts.px(10f),
            headingGapAfter = Fonts.px(12f),
            listItemGap = Fonts.px(4f),
            listIndent = Fonts.px(24f),
            wordSpaceExtra = spaceExtra,
            tableBorderWidth = Fonts.px(1f).coerceAtLeast(1f),
        )
        val layout = RichTextLayout(measurer, params).layout(sourceDoc)
        laidOut = layout
        laidOutWidth = contentWidth
        // Stored together with the layout so hit-testing measures words with the same extra
        // spacing the layout used.
        wordSpaceExtra = spaceExtra
        return layout
    }

    private fun clearDrag() {
        scroll.cancel()
        scrollbar.clearDrag()
    }

    /** Shared 1×1 opaque texture. */
    private fun whitePixel(): Texture = WhitePixel.get()

    private fun ensureTiles(): TileDrawer {
        // Tile assets are created lazily on first render and kept until dispose.
        tileDrawer?.let { return it }
        val assets = TileAssets().also { tileAssets = it }
        return TileDrawer(assets).also { tileDrawer = it }
    }

    override fun dispose() {
        // Only the tile assets are owned; the drawer is dropped with them and recreated on the
        // next render.
        tileAssets?.dispose()
        tileAssets = null
        tileDrawer = null
        laidOut = null
        scrollbar.clear()
        // The shared white pixel is not owned here.
    }
}
