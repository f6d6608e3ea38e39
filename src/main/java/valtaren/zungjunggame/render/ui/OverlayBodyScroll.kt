/*
 * Keeps a clipped vertical viewport over content taller than itself, and tracks its scroll offset
 * and scrollbar. Call layout (or fitAndPlace, which calls it) first, because every hit test, clamp
 * and draw reads the geometry it stores. Wheel, pointer drag and per-frame advance calls go either
 * to the scrollbar or to the content-drag model, and each resulting offset passes through record,
 * which clamps it to [0, maxScrollY]. drawBody runs the caller's draw inside a scissor clip of the
 * viewport, then draws the scrollbar over it.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack

/** Minimal vertically-scrolling overlay body (clip + scrollbar + gesture model). */
class OverlayBodyScroll {
    private val scroll = VerticalScroll()
    private val scrollbar = VerticalScrollbar()

    var scrollY: Float = 0f
        private set
    var maxScrollY: Float = 0f
        private set
    var left: Float = 0f
        private set
    var bottom: Float = 0f
        private set
    var width: Float = 0f
        private set
    var height: Float = 0f
        private set

    /**
     * The half-unit threshold keeps tiny float leftovers from counting as overflow and reserving a
     * gutter.
     */
    val overflowing: Boolean
        get() = maxScrollY > 0.5f

    val isScrollbarDrag: Boolean
        get() = scrollbar.isDragging
    val isDrag: Boolean
        get() = scroll.isDrag
    val isFlinging: Boolean
        get() = scroll.isFlinging
    val isCoasting: Boolean
        get() = scroll.isCoasting

    val gutter: Float
        get() = if (overflowing) VerticalScrollbar.gutterWidth() else 0f

    /** Content-space Y at top of the viewport (see [contentYFrom]). */
    val contentTop: Float
        get() = bottom + height + scrollY

    /**
     * Result of fitAndPlace: the card's origin and height, plus the body viewport height and
     * scroll limit as computed by OverlayViewport.fitSticky.
     */
    data class Fitted(
        val left: Float,
        val bottom: Float,
        val cardH: Float,
        val bodyViewH: Float,
        val maxScrollY: Float,
    )

    /** Body-content wrap width, always reserving the scrollbar gutter. */
    fun measureWidth(panelW: Float, insetX: Float): Float =
        (panelW - insetX - VerticalScrollbar.gutterWidth()).coerceAtLeast(0f)

    /** Fit [bodyContentH] into a clamped card and reserve scrollbar geometry. */
    fun fitAndPlace(
        avail: OverlayViewport.Rect,
        panelW: Float,
        chromeH: Float,
        bodyContentH: Float,
        bodyInset: Float,
        /** Content below the scroll viewport. */
        footerH: Float = 0f,
        scrollY: Float = 0f,
    ): Fitted {
        /**
         * The card is sized from the available height, chrome, body content and footer, then
         * centered in avail; the scroll viewport starts bodyInset above the card's bottom.
         */
        val fit = OverlayViewport.fitSticky(avail.height, chromeH, bodyContentH, footerH)
        val (oLeft, oBot) = OverlayViewport.placeCentered(panelW, fit.cardH, avail)
        val left = oLeft.toFloat()
        val bottom = oBot.toFloat()
        layout(left, bottom + bodyInset, panelW, fit.bodyViewH, bodyContentH, scrollY)
        return Fitted(left, bottom, fit.cardH, fit.bodyViewH, fit.maxScrollY)
    }

    /** Width for body-content wrapping (gutter reserved when [overflowing]). */
    fun contentWidth(panelW: Float, insetX: Float, minWidth: Float = 0f): Float =
        (panelW - insetX - gutter).coerceAtLeast(minWidth)

    /**
     * Sets viewport geometry and clamps the offset. For example, content 500 with height 300 gives
     * maxScrollY 200, and a requested scrollY of 250 becomes 200.
     */
    fun layout(
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        contentHeight: Float,
        scrollY: Float,
    ) {
        this.left = left
        this.bottom = bottom
        this.width = width.coerceAtLeast(0f)
        this.height = height.coerceAtLeast(0f)
        maxScrollY = kotlin.math.max(0f, contentHeight - this.height)
        this.scrollY = scrollY.coerceIn(0f, maxScrollY)
        // A viewport of 1 unit or less gets no scrollbar geometry, which also stops drawScrollbar
        // from drawing one.
        if (this.height <= 1f || this.width <= 1f) {
            scrollbar.clear()
        } else {
            scrollbar.layout(
                this.left,
                this.bottom,
                this.width,
                this.height,
                contentHeight,
                this.scrollY,
                this.maxScrollY,
            )
        }
    }

    /**
     * Edges are inclusive, and a collapsed viewport (1 unit or less) never reports a hit.
     */
    fun contains(
        worldX: Float,
        worldY: Float,
    ): Boolean =
        width > 1f &&
            height > 1f &&
            worldX >= left &&
            worldX <= left + width &&
            worldY >= bottom &&
            worldY <= bottom + height

    /**
     * Distance down from the viewport top plus the scroll offset. For example, bottom 100, height
     * 300, scrollY 50 and worldY 350 give 100.
     */
    fun contentYFrom(worldY: Float): Float = bottom + height - worldY + scrollY

    /**
     * Excludes the scrollbar gutter strip at the right edge while the content overflows.
     */
    fun hitsContent(
        worldX: Float,
        worldY: Float,
    ): Boolean = contains(worldX, worldY) && worldX < left + width - gutter

    /** World Y → 0-based row index, or null when no row is hit. */
    fun rowIndexAt(
        worldY: Float,
        headerH: Float,
        rowH: Float,
        strideY: Float,
        count: Int,
    ): Int? {
        if (strideY <= 0f || rowH <= 0f || count <= 0) return null
        val y = contentYFrom(worldY) - headerH
        if (y < 0f) return null
        // With headerH 20, strideY 40 and rowH 36, a content y of 98 gives hit 2, and 98 - 80 = 18
        // fits inside the row.
        val hit = (y / strideY).toInt()
        if (hit !in 0 until count) return null
        // The point falls in the gap between rows, as with y 117: 117 - 80 = 37, which is more
        // than 36.
        if (y - hit * strideY > rowH) return null
        return hit
    }

    /** Scroll offset that reveals row [index] with minimal movement from [currentScrollY]. */
    fun revealRowOffset(
        index: Int,
        headerH: Float = 0f,
        rowH: Float,
        strideY: Float,
        currentScrollY: Float = scrollY,
    ): Float {
        // Worked case: height 300, offset 0, index 9, stride 40, rowH 36. The row spans 360 to
        // 396, below the viewport, so the result is 396 - 300 = 96.
        if (index < 0 || height <= 1f || rowH <= 0f || strideY <= 0f) return currentScrollY
        val off = currentScrollY.coerceIn(0f, maxScrollY)
        val contentTop = headerH + index * strideY
        val contentBottom = contentTop + rowH
        val vpTop = off
        val vpBottom = off + height
        val rowH2 = contentBottom - contentTop
        return when {
            // A row as tall as the viewport or taller is aligned by its top.
            rowH2 >= height -> contentTop
            contentTop < vpTop -> contentTop
            contentBottom > vpBottom -> contentBottom - height
            else -> off
        }.coerceIn(0f, maxScrollY)
    }

    /**
     * During a content drag, hover coordinates become NaN so no row shows hover while the list
     * moves.
     */
    fun hoverX(worldX: Float): Float = if (isDrag) Float.NaN else worldX
    fun hoverY(worldY: Float): Float = if (isDrag) Float.NaN else worldY

    fun wheel(amountY: Float): Float = record(scroll.wheel(amountY, scrollY, maxScrollY))

    fun beginPointer(
        worldX: Float,
        worldY: Float,
    ): Boolean {
        if (!contains(worldX, worldY)) return false
        // The scrollbar gets the pointer first; a non-null offset from it is recorded at once.
        // Otherwise a content drag starts. Any press inside the viewport is claimed.
        val barOffset = scrollbar.beginDrag(worldX, worldY, scrollY, maxScrollY)
        if (barOffset != null) {
            record(barOffset)
            return true
        }
        scroll.beginDrag(worldY, scrollY)
        return true
    }

    fun dragTo(worldY: Float): Float =
        record(
            if (scrollbar.isDragging) {
                scrollbar.dragTo(worldY, scrollY, maxScrollY)
            } else {
                scroll.dragTo(worldY, maxScrollY)
            },
        )

    /**
     * Ending a scrollbar drag also cancels the content model so it cannot coast afterwards;
     * otherwise the content model's result is returned.
     */
    fun endPointer(): Boolean {
        if (scrollbar.isDragging) {
            scrollbar.endDrag()
            scroll.cancel()
            return true
        }
        return scroll.endDrag()
    }

    /**
     * Called each frame to step the content model's motion and store the clamped offset.
     */
    fun advance(deltaSec: Float): Float = record(scroll.advance(deltaSec, scrollY, maxScrollY))

    fun cancel() {
        scroll.cancel()
        scrollbar.clearDrag()
    }

    /**
     * The single place scrollY changes after layout, so the offset always stays in range.
     */
    private fun record(value: Float): Float {
        scrollY = value.coerceIn(0f, maxScrollY)
        return scrollY
    }

    /**
     * Reused rectangles, so clipping allocates nothing per frame.
     */
    private val clipBounds = Rectangle()
    private val scissors = Rectangle()

    /** Scissor-clip body content, then draw the scrollbar chrome. */
    fun drawBody(
        batch: SpriteBatch,
        camera: Camera,
        px: Texture,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        draw: () -> Unit,
    ) {
        withClip(batch, camera, draw)
        drawScrollbar(batch, px, pointerWorldX, pointerWorldY)
    }

    private fun withClip(
        batch: SpriteBatch,
        camera: Camera,
        draw: () -> Unit,
    ) {
        // Flushing before the push keeps earlier sprites from being clipped. Flushing in finally
        // renders the body inside the scissor before it is popped. The pop runs only if the push
        // succeeded.
        if (width <= 1f || height <= 1f) return
        batch.flush()
        clipBounds.set(left, bottom, width, height)
        ScissorStack.calculateScissors(camera, batch.transformMatrix, clipBounds, scissors)
        val on = ScissorStack.pushScissors(scissors)
        try {
            draw()
        } finally {
            batch.flush()
            if (on) ScissorStack.popScissors()
        }
    }

    /** Re-lay out the scrollbar from the current scroll state and draw it. */
    private fun drawScrollbar(
        batch: SpriteBatch,
        px: Texture,
        pointerWorldX: Float,
        pointerWorldY: Float,
    ) {
        // Content height is rebuilt as height + maxScrollY, so the thumb matches the current
        // clamp; null geometry means there is nothing to draw.
        val geom =
            scrollbar.layout(
                left,
                bottom,
                width,
                height,
                height + maxScrollY,
                scrollY,
                maxScrollY,
            ) ?: return
        scrollbar.draw(batch, px, geom, pointerWorldX, pointerWorldY)
    }

    val maxScrollYForTest: Float get() = maxScrollY
    val overflowingForTest: Boolean get() = overflowing
}
