/*
 * Lays out, draws and routes pointer input for a list column that either sits beside a content
 * body or, in compact mode, slides over it as a drawer with a pull tab on its right edge. The
 * drawer animation advances only inside layout, so layout must run every frame, before render and
 * the input handlers. It fills the column, content, header and pull-tab rects that every other
 * method reads. Pointer input runs through onPointerDown, onPointerDrag and onPointerUp, and the
 * drag field records which region claimed the press. Scroll offsets are returned to the caller and
 * are not stored here.
 */
package valtaren.zungjunggame.render.ui

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.tiles.TileEasing
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs
import kotlin.math.max

class TocBrowserColumn : Disposable {

    /**
     * Owns the rows, selection and scroll state; every scroll offset returned by this class comes
     * from it, and it is disposed together with the column.
     */
    val list = ScrollableItemList()

    private var bodyLeft = 0f
    private var bodyBottom = 0f
    private var bodyW = 0f
    private var bodyH = 0f
    private var bodyTop = 0f
    /**
     * Horizontal bounds of the whole panel; the pull tab is clamped inside them.
     */
    private var panelLeft = 0f
    private var panelW = 0f

    /**
     * Column or drawer rect. In compact mode colLeft slides from bodyLeft - colW (fully hidden) to
     * bodyLeft (fully shown).
     */
    private var colLeft = 0f
    private var colBottom = 0f
    private var colW = 0f
    private var colH = 0f

    /**
     * Area left to the main content: the whole body in compact mode, or what remains beside the
     * column otherwise.
     */
    var contentLeft = 0f; private set
    var contentBottom = 0f; private set
    var contentW = 0f; private set
    var contentH = 0f; private set

    var headerLeft = 0f; private set
    var headerBottom = 0f; private set
    var headerW = 0f; private set
    var headerH = 0f; private set
    /**
     * Set by the caller and read only in layout, so a change takes effect at the next layout call.
     */
    var headerHeight = 0f

    var compactMode = false
        private set

    /**
     * Linear drawer position from 0 (closed) to 1 (open). drawerOpen is only the target; this
     * value moves toward it in updateDrawerAnim.
     */
    private var drawerProgress = 0f
    var drawerOpen = false

    /**
     * Pull-tab rect. pullW and pullH are zero in side-by-side mode, which disables both its hit
     * test and its drawing.
     */
    private var pullLeft = 0f
    private var pullBottom = 0f
    private var pullW = 0f
    private var pullH = 0f
    /**
     * Tab position within its vertical range, where 0 is the bottom and 1 is the top. Keeping a
     * fraction rather than a coordinate keeps the tab's relative spot when the body is resized.
     */
    var pullTabYFrac = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
        }
    /**
     * NaN while no tab drag is active. Until pullDragMoved becomes true, this stays at the press
     * point, so the slop is measured from where the press began.
     */
    private var pullDragLastY = Float.NaN
    private var pullDragMoved = false
    private var pullTabShapeTex: Texture? = null

    /**
     * Set by onPointerDown and cleared by onPointerUp and cancelGesture. It decides where drag and
     * release events go.
     */
    private var drag = Drag.None

    private enum class Drag { None, Toc, PullTab, Scrim }

    /**
     * Browser/drawer geometry only. [contentLeft]…[contentH] is the body
     * rect ([bodyLeft]…) passed through in compact mode.
     */
    fun layout(
        panelLeft: Float,
        panelW: Float,
        bodyLeft: Float,
        bodyBottom: Float,
        bodyW: Float,
        bodyH: Float,
        screenW: Float,
        screenH: Float,
    ) {
        this.panelLeft = panelLeft
        this.panelW = panelW
        this.bodyLeft = bodyLeft
        this.bodyBottom = bodyBottom
        this.bodyW = bodyW
        this.bodyH = bodyH
        bodyTop = bodyBottom + bodyH
        // Android is always compact; on other platforms the choice depends on screen orientation
        // each frame.
        compactMode = isCompactMode(screenW, screenH)

        if (compactMode) {
            updateDrawerAnim()
            val eased = TileEasing.easeOutCubic(drawerProgress)
            colW = compactDrawerWidth()
            colBottom = bodyBottom
            colH = bodyH
            // Example: with colW 300, eased 0 gives bodyLeft - 300, which is off to the left;
            // eased 0.5 gives bodyLeft - 150; eased 1 gives bodyLeft.
            colLeft = bodyLeft - colW * (1f - eased)
            // The drawer overlays the content instead of pushing it aside, so the content keeps
            // the full body rect.
            contentLeft = bodyLeft
            contentBottom = bodyBottom
            contentW = bodyW
            contentH = bodyH
            layoutEdgePullTab()
        } else {
            // Snapping to the target means a later switch back to compact mode starts with no
            // slide already in progress.
            drawerProgress = if (drawerOpen) 1f else 0f
            pullW = 0f
            pullH = 0f
            val gap = Fonts.px(12f)
            // Example: bodyW 800 gives 256, which is then kept between Fonts.px(168) and
            // Fonts.px(320). For bodyW 300, the 45% cap of 135 has the last word even below the
            // 168 minimum.
            colW = (bodyW * 0.32f).coerceIn(Fonts.px(168f), Fonts.px(320f)).coerceAtMost(bodyW * 0.45f)
            colLeft = bodyLeft
            colBottom = bodyBottom
            colH = bodyH
            contentLeft = bodyLeft + colW + gap
            contentBottom = bodyBottom
            // Whatever width remains after the column and the gap, never less than Fonts.px(120f).
            contentW = (bodyW - colW - gap).coerceAtLeast(Fonts.px(120f))
            contentH = bodyH
        }

        // The header sits at the top of the column, inset by pad on each side and by half a pad
        // from the top. Its height is the headerHeight set before this call.
        val pad = Fonts.px(8f)
        headerLeft = colLeft + pad
        val y = colBottom + colH
        headerW = (colW - 2f * pad).coerceAtLeast(1f)
        headerH = headerHeight
        headerBottom = y - pad * 0.5f - headerHeight
    }

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        whitePixel: Texture,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        drawHeader: ((SpriteBatch, Texture) -> Unit)? = null,
    ) {
        if (compactMode) {
            renderCompact(batch, camera, whitePixel, scrollY, pointerWorldX, pointerWorldY, drawHeader)
        } else {
            renderSideBySide(batch, camera, whitePixel, scrollY, pointerWorldX, pointerWorldY, drawHeader)
        }
    }

    private fun renderSideBySide(
        batch: SpriteBatch,
        camera: Camera,
        whitePixel: Texture,
        scrollY: Float,
        pointerWorldX: Float,
        pointerWorldY: Float,
        drawHeader: ((SpriteBatch, Texture) -> Unit)?,
    ) {
        batch.setColor(0.10f, 0.14f, 0.13f, 0.98f)
        batch.draw(whitePixel, colLeft, colBottom, colW, colH)
        // The tint is reset to white after each tinted draw so later draws in the same batch are
        // not coloured.
        batch.setColor(Color.WHITE)
        val divW = max(1.5f, Fonts.px(2f))
        batch.setColor(0.75f, 0.85f, 0.70f, 0.28f)
        // The content starts one 12-unit gap after the column, so the 6-unit offset centres the
        // divider in that gap.
        batch.draw(whitePixel, contentLeft - Fonts.px(6f) - divW * 0.5f, bodyBottom, divW, bodyH)
        batch.setColor(Color.WHITE)

        drawHeader?.invoke(batch, whitePixel)
        renderList(batch, camera, scrollY, pointerWorldX, pointerWorldY)
    }

    private fun renderCompact(
        batch: SpriteBatch,
        camera: Camera,
        whitePixel: Texture,
        scrollY: Float,
        pointerWorldX: Float,
        pointerWorldY: Float,
        drawHeader: ((SpriteBatch, Texture) -> Unit)?,
    ) {
        val eased = TileEasing.easeOutCubic(drawerProgress)
        // When the drawer is fully closed, only the pull tab is drawn. The scrim darkens the body
        // up to 0.38 alpha as the drawer opens.
        if (eased > 0.001f) {
            batch.setColor(0f, 0f, 0f, 0.38f * eased)
            batch.draw(whitePixel, bodyLeft, bodyBottom, bodyW, bodyH)
            batch.setColor(Color.WHITE)

            batch.setColor(0.10f, 0.14f, 0.13f, 0.98f)
            batch.draw(whitePixel, colLeft, colBottom, colW, colH)
            batch.setColor(Color.WHITE)
            // Right-edge rim gaps around the pull tab.
            drawDrawerRightEdgeGapped(batch, whitePixel, 0.40f + 0.15f * eased)

            // The header and list are held back until the drawer is 8% open.
            if (eased > 0.08f) {
                drawHeader?.invoke(batch, whitePixel)
                renderList(batch, camera, scrollY, pointerWorldX, pointerWorldY)
            }
        }

        // The tab is drawn last, so it stays on top of the drawer and scrim.
        renderPullTab(batch, whitePixel, pointerWorldX, pointerWorldY)
    }

    private fun renderList(
        batch: SpriteBatch,
        camera: Camera,
        scrollY: Float,
        pointerWorldX: Float,
        pointerWorldY: Float,
    ) {
        // The list fills the column from half a pad above its bottom up to headerBottom, so it
        // depends on the header rect computed in layout.
        val pad = Fonts.px(8f)
        list.render(
            batch, camera,
            colLeft + pad,
            colBottom + pad * 0.5f,
            (colW - 2f * pad).coerceAtLeast(1f),
            (headerBottom - (colBottom + pad * 0.5f)).coerceAtLeast(1f),
            scrollY, pointerWorldX, pointerWorldY,
        )
    }

    /** Areas that must receive press + scrub (body input). */
    fun pressReservedRects(): List<Rect> {
        // Side-by-side mode reserves nothing. In compact mode, the whole content rect is reserved
        // while the drawer claims the body; otherwise only the tab is reserved.
        if (!compactMode || contentW <= 1f || contentH <= 1f) return emptyList()
        val content = Rect(contentLeft, contentBottom, contentW, contentH)
        return if (compactClaimsBody()) listOf(content)
        else if (pullW > 0f && pullH > 0f) listOf(Rect(pullLeft, pullBottom, pullW, pullH))
        else emptyList()
    }

    /**
     * Stays true while a closing drawer is still more than half visible, so presses on the scrim
     * keep being caught during the slide.
     */
    private fun compactClaimsBody(): Boolean = drawerOpen || drawerProgress > 0.5f

    /** @return true if the column claims the drag ownership. */
    fun onPointerDown(worldX: Float, worldY: Float): Boolean {
        // Any drag left over from an earlier press is cleared, so a miss returns false with no
        // owner.
        drag = Drag.None
        if (!compactMode) {
            if (!list.contains(worldX, worldY) && !isInColumn(worldX, worldY)) return false
            drag = Drag.Toc
            if (list.contains(worldX, worldY)) list.onPointerDown(worldX, worldY)
            return true
        }

        // The tab is tested before the column and body, so it wins wherever their rects overlap.
        if (containsPullTab(worldX, worldY)) {
            drag = Drag.PullTab
            beginPullTabDrag(worldY)
            return true
        }
        if (compactClaimsBody()) {
            when {
                isInColumn(worldX, worldY) -> {
                    drag = Drag.Toc
                    if (list.contains(worldX, worldY)) list.onPointerDown(worldX, worldY)
                    return true
                }
                isInBody(worldX, worldY) -> {
                    // A press on the body outside the open drawer is taken as a scrim press.
                    // Nothing happens until release.
                    drag = Drag.Scrim
                    return true
                }
            }
        }
        return false
    }

    /** @return new list scroll offset. */
    fun onPointerDrag(worldY: Float): Float {
        // Only a list drag changes the scroll. Tab drags and scrim presses return the list's
        // current offset unchanged.
        return when (drag) {
            Drag.Toc -> list.onPointerDrag(worldY)
            Drag.PullTab -> {
                dragPullTab(worldY)
                list.scrollY
            }
            else -> list.scrollY
        }
    }

    fun onPointerUp(worldX: Float, worldY: Float): PointerResult {
        // drag is cleared before branching, so no branch can leave a stale owner behind.
        val d = drag
        drag = Drag.None
        return when (d) {
            Drag.Toc -> {
                val r = list.onPointerUp()
                if (r.wasDrag) {
                    PointerResult(wasDrag = true, settledScrollOffset = r.settledScrollOffset)
                } else {
                    val id = r.selectedId
                    if (id != null) {
                        list.select(id)
                        // In compact mode, choosing a row also starts the drawer closing. The
                        // slide then runs through layout.
                        if (compactMode) drawerOpen = false
                        PointerResult(selectedId = id)
                    } else {
                        PointerResult()
                    }
                }
            }
            Drag.PullTab -> {
                // pullDragMoved is read before endPullTabDrag resets it. The drawer toggles only
                // when the pointer never passed the slop and is released inside the tab.
                val hadDrag = pullDragMoved
                val wasTap = containsPullTab(worldX, worldY)
                endPullTabDrag()
                if (!hadDrag && wasTap) {
                    drawerOpen = !drawerOpen
                    PointerResult(drawerToggled = true)
                } else {
                    PointerResult(wasDrag = hadDrag)
                }
            }
            Drag.Scrim -> {
                // The drawer closes only if the release is also outside the column and the list. A
                // scrim press released over the drawer does nothing.
                if (!list.contains(worldX, worldY) && !isInColumn(worldX, worldY)) {
                    drawerOpen = false
                    PointerResult(drawerToggled = true)
                } else PointerResult()
            }
            Drag.None -> PointerResult()
        }
    }

    /**
     * All-default values mean the event changed nothing the caller needs to act on.
     */
    data class PointerResult(
        val wasDrag: Boolean = false,
        val selectedId: String? = null,
        val drawerToggled: Boolean = false,
        /** Scroll offset after a drag-release settle. */
        val settledScrollOffset: Float? = null,
    )

    /** @return new scroll offset, or null if not handled. */
    fun onScroll(amountY: Float, pointerWorldX: Float, pointerWorldY: Float): Float? {
        /**
         * In compact mode, scrolling is handled only when the drawer is over 15% open and the
         * pointer is over it. A null return leaves the event to the caller.
         */
        if (compactMode) {
            if (drawerProgress > 0.15f && isInColumn(pointerWorldX, pointerWorldY)) {
                return list.onScroll(amountY)
            }
            return null
        }
        if (!list.contains(pointerWorldX, pointerWorldY) &&
            !isInColumn(pointerWorldX, pointerWorldY)
        ) return null
        return list.onScroll(amountY)
    }

    fun advance(deltaSec: Float): Float = list.advance(deltaSec)

    /**
     * Replace list data. [resetScroll] starts from offset zero;
     * [revealSelection] scrolls the selected row into view.
     * Returns the (possibly reset) list scroll offset.
     */
    fun setItems(
        items: List<ListItem>,
        selectedId: String? = null,
        currentScrollY: Float = 0f,
        resetScroll: Boolean = false,
        revealSelection: Boolean = true,
    ): Float {
        // Example: with resetScroll true, revealOffset starts from 0. With revealSelection false,
        // a negative currentScrollY is clamped to 0.
        list.setItems(items, selectedId)
        val base = if (resetScroll) 0f else currentScrollY
        return if (revealSelection) list.revealOffset(selectedId, base)
        else base.coerceAtLeast(0f)
    }

    /**
     * All three kinds of gesture state are cleared, so the next press starts fresh whichever
     * region held the drag.
     */
    fun cancelGesture() {
        list.cancelGesture()
        drag = Drag.None
        endPullTabDrag()
    }

    fun setDrawerOpen(open: Boolean, snap: Boolean = false) {
        drawerOpen = open
        // Without snap, the change is animated by layout over DRAWER_ANIM_SEC.
        if (snap) drawerProgress = if (open) 1f else 0f
    }

    fun hitsColumn(worldX: Float, worldY: Float): Boolean {
        if (!compactMode) return isInColumn(worldX, worldY)
        if (containsPullTab(worldX, worldY)) return true
        // The thresholds here match the input handlers: below 15% open only the tab hits, and the
        // body counts only under the same condition as compactClaimsBody.
        if (drawerProgress < 0.15f) return false
        if (isInColumn(worldX, worldY)) return true
        return (drawerOpen || drawerProgress > 0.5f) && isInBody(worldX, worldY)
    }

    /**
     * Edges are inclusive, and a zero-width rect never hits.
     */
    private fun isInBody(worldX: Float, worldY: Float): Boolean =
        bodyW > 0f &&
            worldX >= bodyLeft && worldX <= bodyLeft + bodyW &&
            worldY >= bodyBottom && worldY <= bodyBottom + bodyH

    private fun isInColumn(worldX: Float, worldY: Float): Boolean =
        colW > 0f &&
            worldX >= colLeft && worldX <= colLeft + colW &&
            worldY >= colBottom && worldY <= colBottom + colH

    /**
     * Example: bodyW 400 gives 312, which is kept between Fonts.px(200) and Fonts.px(320) and then
     * capped at 368.
     */
    private fun compactDrawerWidth(): Float {
        val maxW = bodyW * 0.78f
        return maxW.coerceIn(Fonts.px(200f), Fonts.px(320f)).coerceAtMost(bodyW * 0.92f)
    }

    fun isDrawerAnimating(): Boolean {
        val target = if (drawerOpen) 1f else 0f
        // This compares exactly, which works because updateDrawerAnim clamps onto the target.
        return drawerProgress != target
    }

    private fun updateDrawerAnim() {
        val target = if (drawerOpen) 1f else 0f
        if (drawerProgress == target) return
        // The step is linear in frame time. At about 0.0167 s per frame, each step is about 0.104,
        // so a full slide takes about 10 frames.
        val step = Gdx.graphics.deltaTime / DRAWER_ANIM_SEC
        drawerProgress = if (drawerProgress < target) {
            (drawerProgress + step).coerceAtMost(target)
        } else {
            (drawerProgress - step).coerceAtLeast(target)
        }
    }

    private fun layoutEdgePullTab() {
        pullW = Fonts.px(26f)
        pullH = Fonts.px(64f)
        // The tab rides on the drawer's right edge, so it follows the slide. When the drawer is
        // hidden it rests at bodyLeft, clamped inside the panel.
        pullLeft = colLeft + colW
        if (pullLeft < panelLeft) pullLeft = panelLeft
        if (pullLeft + pullW > panelLeft + panelW) pullLeft = panelLeft + panelW - pullW
        val (minBottom, maxBottom) = pullTabBottomRange()
        val range = (maxBottom - minBottom).coerceAtLeast(0f)
        pullTabYFrac = pullTabYFrac.coerceIn(0f, 1f)
        // Example: bodyBottom 100, bodyH 500 and pullH 64 give a range from 100 to 536; a fraction
        // of 0.5 puts the tab's bottom at 318.
        pullBottom = minBottom + pullTabYFrac * range
    }

    private fun pullTabBottomRange(): Pair<Float, Float> {
        val minBottom = bodyBottom
        // The tab is kept fully inside the body vertically. If the body is shorter than the tab,
        // both bounds equal bodyBottom.
        val maxBottom = (bodyBottom + bodyH - pullH).coerceAtLeast(minBottom)
        return minBottom to maxBottom
    }

    private fun beginPullTabDrag(worldY: Float) {
        pullDragLastY = worldY
        pullDragMoved = false
    }

    private fun dragPullTab(worldY: Float) {
        if (pullDragLastY.isNaN() || pullH <= 1f) return
        val dy = worldY - pullDragLastY
        // The tab does not move until the pointer is Fonts.px(8f) from the press point. After
        // that, each call moves it by the distance since the previous call.
        if (abs(dy) >= Fonts.px(8f)) pullDragMoved = true
        if (!pullDragMoved) return
        val (minBottom, maxBottom) = pullTabBottomRange()
        pullBottom = (pullBottom + dy).coerceIn(minBottom, maxBottom)
        val range = (maxBottom - minBottom).coerceAtLeast(0f)
        // Storing the fraction makes the next layout keep the dragged position. A range of 0.5 or
        // less falls back to the centre.
        pullTabYFrac = if (range > 0.5f) (pullBottom - minBottom) / range else 0.5f
        pullDragLastY = worldY
    }

    private fun endPullTabDrag() {
        pullDragLastY = Float.NaN
        pullDragMoved = false
    }

    private fun containsPullTab(worldX: Float, worldY: Float): Boolean =
        pullW > 0f && pullH > 0f &&
            worldX >= pullLeft && worldX <= pullLeft + pullW &&
            worldY >= pullBottom && worldY <= pullBottom + pullH

    /** Right rim of drawer with gaps for the tab. */
    private fun drawDrawerRightEdgeGapped(batch: SpriteBatch, whitePixel: Texture, edgeAlpha: Float) {
        val edgeW = max(1.5f, Fonts.px(2f))
        // The rim is drawn as two segments, below and above the tab, and slivers of 0.5 or less
        // are skipped.
        val x = colLeft + colW - edgeW
        batch.setColor(0.75f, 0.85f, 0.70f, edgeAlpha)
        val tabYBottom = pullBottom
        val tabYTop = pullBottom + pullH
        val colYTop = colBottom + colH
        val segBottom = (tabYBottom - colBottom).coerceAtLeast(0f)
        if (segBottom > 0.5f) batch.draw(whitePixel, x, colBottom, edgeW, segBottom)
        val segTop = (colYTop - tabYTop).coerceAtLeast(0f)
        if (segTop > 0.5f) batch.draw(whitePixel, x, tabYTop, edgeW, segTop)
        batch.setColor(Color.WHITE)
    }

    private fun renderPullTab(batch: SpriteBatch, whitePixel: Texture, pointerWorldX: Float, pointerWorldY: Float) {
        // The tab is drawn even with the drawer closed, since it is the way to open it.
        // Side-by-side mode skips it because its size is zero there.
        if (pullW <= 1f || pullH <= 1f) return
        val hover = !pointerWorldX.isNaN() && !pointerWorldY.isNaN() &&
            containsPullTab(pointerWorldX, pointerWorldY)
        val dragging = drag == Drag.PullTab && pullDragMoved
        val open = drawerOpen || drawerProgress > 0.5f
        val bg: Color
        val rim: Color
        val ink: Color
        // The brighter palette is used for hover or for an active drag past the slop; a press that
        // has not yet moved keeps the normal look.
        if (dragging || hover) {
            bg = Color(0.32f, 0.22f, 0.18f, 0.52f)
            rim = Color(1f, 0.92f, 0.45f, 0.70f)
            ink = Color(1f, 0.96f, 0.82f, 0.95f)
        } else {
            bg = Color(0.10f, 0.12f, 0.11f, 0.32f)
            rim = Color(0.75f, 0.85f, 0.70f, 0.28f)
            ink = Color(0.94f, 0.92f, 0.86f, 0.78f)
        }
        val shape = pullTabShape()
        val rimW = max(1.2f, Fonts.px(1.5f))
        batch.setColor(rim)
        // The rim is the same shape enlarged by rimW at the top, bottom and right and drawn under
        // the fill, so only a border shows.
        batch.draw(shape, pullLeft, pullBottom - rimW, pullW + rimW, pullH + 2f * rimW)
        batch.setColor(bg)
        batch.draw(shape, pullLeft, pullBottom, pullW, pullH)
        batch.setColor(Color.WHITE)

        val icons = UiIcons
        // The chevron points left while the drawer counts as open (target open or more than half
        // shown) and right otherwise.
        val chevron = if (open) icons.chevronLeft else icons.chevronRight
        // Example: pullW 26 and pullH 64 give 18.72, since that is below the 32 cap.
        val glyphSize = (pullW * 0.72f).coerceAtMost(pullH * 0.5f).coerceAtLeast(1f)
        batch.setColor(ink)
        batch.draw(
            chevron,
            pullLeft + (pullW - glyphSize) * 0.5f,
            pullBottom + (pullH - glyphSize) * 0.5f,
            glyphSize,
            glyphSize,
        )
        batch.setColor(Color.WHITE)
    }

    /** Pixmap pill with rounded right corners, built once and cached. */
    private fun pullTabShape(): Texture {
        pullTabShapeTex?.let { return it }
        val w = PULL_TAB_TEX_W
        val h = PULL_TAB_TEX_H
        val r = PULL_TAB_CORNER_R
        val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
        // With blending off, the transparent fill and the white pixels replace pixel values
        // instead of mixing with them.
        pm.setBlending(Pixmap.Blending.None)
        pm.setColor(0f, 0f, 0f, 0f)
        pm.fill()
        val white = Color.rgba8888(1f, 1f, 1f, 1f)
        for (py in 0 until h) {
            for (px in 0 until w) {
                // Each pixel is tested at its centre.
                val x = px + 0.5f
                val y = py + 0.5f
                if (isInPullTabShape(x, y, w.toFloat(), h.toFloat(), r)) {
                    pm.drawPixel(px, py, white)
                }
            }
        }
        val tex = Texture(pm)
        // The pixmap is only needed for upload. The texture is kept until dispose.
        pm.dispose()
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        pullTabShapeTex = tex
        return tex
    }

    /**
     * The shape is a rectangle whose right corners are rounded with radius r. With 64x128 and r
     * 22, any x up to 42 is inside; past that, a point is inside only when y is between 22 and 106
     * or it lies within 22 of (42,22) or (42,106).
     */
    private fun isInPullTabShape(x: Float, y: Float, w: Float, h: Float, r: Float): Boolean {
        if (x < 0f || x > w || y < 0f || y > h) return false
        if (x <= w - r) return true
        return when {
            y >= r && y <= h - r -> true
            y < r -> {
                val dx = x - (w - r)
                val dy = y - r
                dx * dx + dy * dy <= r * r
            }
            else -> {
                val dx = x - (w - r)
                val dy = y - (h - r)
                dx * dx + dy * dy <= r * r
            }
        }
    }

    private fun isCompactMode(screenW: Float, screenH: Float): Boolean =
        Gdx.app.type == Application.ApplicationType.Android || screenH > screenW

    override fun dispose() {
        // The cached tab texture is nulled so a later pullTabShape call would rebuild it rather
        // than reuse a freed texture.
        list.dispose()
        pullTabShapeTex?.dispose()
        pullTabShapeTex = null
    }

    companion object {
        private const val DRAWER_ANIM_SEC = 0.16f
        private const val PULL_TAB_TEX_W = 64
        private const val PULL_TAB_TEX_H = 128
        private const val PULL_TAB_CORNER_R = 22f
        private const val PULL_TAB_DRAG_SLOP_DP = 8f
    }
}
