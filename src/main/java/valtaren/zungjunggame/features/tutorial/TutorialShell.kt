/*
 * Hosts the tutorial's table-of-contents column. show() loads nav entries and saved scroll and
 * drawer state into it, and layout() splits the safe area into a panel and a content area taken
 * back from the column. Pointer input runs down, drag, then up, and ends in a TutorialShellVerdict
 * carrying a fresh TutorialShellState for the caller to keep. While active is false, input is
 * ignored and nothing is drawn.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.platform.UiCursor
import valtaren.zungjunggame.render.TableFelt
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.ListItem
import valtaren.zungjunggame.render.ui.ListItemStatusTint
import valtaren.zungjunggame.render.ui.TocBrowserColumn
import valtaren.zungjunggame.tutorial.LessonPlayStatus
import valtaren.zungjunggame.tutorial.TutorialNavEntry
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect

class TutorialShell : Disposable, GestureSurface<TutorialShellVerdict> {
    private val tocColumn = TocBrowserColumn()
    var active = false
        private set
    private var selectedRowId: String = ""
    private var entries: List<TutorialNavEntry> = emptyList()
    /**
     * Set on pointer-down when the column claims the press; only then do drag and release reach
     * the column.
     */
    private var dragOnChrome = false

    /**
     * Content rectangle in world units; layout copies it from the column when active, or fills the
     * whole screen when not.
     */
    var contentLeft = 0f
        private set
    var contentBottom = 0f
        private set
    var contentW = 0f
        private set
    var contentH = 0f
        private set

    private var panelLeft = 0f
    private var panelBottom = 0f
    private var panelW = 0f
    private var panelH = 0f
    /**
     * Latest list scroll offset, refreshed by show, scroll, drag, release and advance, and copied
     * into every returned state.
     */
    private var frameScrollY = 0f

    private val whitePixel: Texture get() = WhitePixel.get()

    fun show(
        view: TutorialShellView,
        state: TutorialShellState,
        snap: Boolean,
        reveal: Boolean,
        resetScroll: Boolean,
    ): TutorialShellState {
        // Snapping first clears any gesture in progress, so a drag begun on the previous list is
        // not routed to the column.
        if (snap) cancelGesture()
        active = view.hosted
        entries = view.entries
        selectedRowId = view.selectedLessonId

        // With resetScroll the start offset is zero instead of the saved tocScrollY; the offset
        // the column returns becomes the frame scroll.
        frameScrollY = tocColumn.setItems(
            items = entries.map(::toListItem),
            selectedId = selectedRowId,
            currentScrollY = if (resetScroll) 0f else state.tocScrollY,
            resetScroll = resetScroll,
            revealSelection = reveal,
        )
        tocColumn.pullTabYFrac = state.pullTabYFrac
        tocColumn.setDrawerOpen(state.drawerOpen, snap)
        return frameState()
    }

    fun hitTestsChrome(worldX: Float, worldY: Float): Boolean =
        active && tocColumn.hitsColumn(worldX, worldY)

    override fun onScroll(amountY: Float, worldX: Float, worldY: Float): Boolean {
        if (!active) return false
        // A null from the column leaves the scroll unchanged and reports the wheel event as
        // unconsumed.
        val nextScroll = tocColumn.onScroll(amountY, worldX, worldY) ?: return false
        frameScrollY = nextScroll
        return true
    }

    override fun scrollOffset(): Float = frameScrollY

    override fun scrollCoasting(): Boolean = tocColumn.list.isCoasting

    /**
     * Steps the column's motion by deltaSec and returns the resulting offset.
     */
    fun advance(deltaSec: Float): Float {
        frameScrollY = tocColumn.advance(deltaSec)
        return frameScrollY
    }

    override fun onPointerDown(worldX: Float, worldY: Float): Boolean {
        if (!active) return false
        dragOnChrome = tocColumn.onPointerDown(worldX, worldY)
        return dragOnChrome
    }

    override fun onPointerDrag(worldX: Float, worldY: Float): TutorialShellVerdict? {
        // Drags that did not start on the column yield null.
        if (!dragOnChrome) return null
        frameScrollY = tocColumn.onPointerDrag(worldY)
        return TutorialShellVerdict.Changed(frameState())
    }

    /**
     * Release always returns a verdict and clears dragOnChrome; only a press that began on the
     * column is passed on to it.
     */
    override fun onPointerUp(worldX: Float, worldY: Float): TutorialShellVerdict {
        if (!active) {
            dragOnChrome = false
            return TutorialShellVerdict.Changed(frameState())
        }
        if (!dragOnChrome) {
            dragOnChrome = false
            return TutorialShellVerdict.Changed(frameState())
        }
        dragOnChrome = false

        val result = tocColumn.onPointerUp(worldX, worldY)
        // A drag release never selects; it only adopts the settled offset when the column gives
        // one.
        if (result.wasDrag) {
            result.settledScrollOffset?.let { frameScrollY = it }
            return TutorialShellVerdict.Changed(frameState())
        }
        if (result.drawerToggled) {
            return TutorialShellVerdict.Changed(frameState())
        }
        // A release that selected no row ends as a plain Changed.
        val rowId = result.selectedId ?: return TutorialShellVerdict.Changed(frameState())
        selectedRowId = rowId
        val next = frameState()
        // Only a Lesson entry yields Select with its lessonId; a header or an unknown id gives
        // Changed, though the row id stays selected.
        val entry = entries.firstOrNull { it.rowId == rowId }
        return if (entry is TutorialNavEntry.Lesson) {
            TutorialShellVerdict.Select(entry.lessonId, next)
        } else {
            TutorialShellVerdict.Changed(next)
        }
    }

    override fun cancelGesture() {
        dragOnChrome = false
        tocColumn.cancelGesture()
    }

    fun drawerAnimating(): Boolean = tocColumn.isDrawerAnimating()

    fun layout(screenW: Float, screenH: Float) {
        // The panel fields keep their values from the last active layout.
        if (!active) {
            contentLeft = 0f
            contentBottom = 0f
            contentW = screenW
            contentH = screenH
            return
        }

        Fonts.ensureCreated()
        val safe = SafeArea.current()
        panelLeft = safe.left
        panelBottom = safe.bottom
        // Clamped to at least 1, so large insets never give zero or negative sizes.
        panelW = (screenW - safe.horizontal).coerceAtLeast(1f)
        panelH = (screenH - safe.vertical).coerceAtLeast(1f)

        val portrait = screenH > screenW
        // Portrait padding grows with width; for example, a 1000-wide panel gets max(px(8), 20).
        // Landscape uses a fixed px(12).
        val pad = if (portrait) maxOf(Fonts.px(8f), panelW * 0.02f) else Fonts.px(12f)
        val bodyBottom = panelBottom + pad
        // The body spans from the bottom padding to the panel top, with no top padding, and is at
        // least px(80) tall.
        val bodyTop = panelBottom + panelH
        val availH = maxOf(Fonts.px(80f), bodyTop - bodyBottom)
        val contentLeftWorld = panelLeft + pad
        val availW = panelW - 2f * pad

        tocColumn.layout(
            panelLeft = panelLeft,
            panelW = panelW,
            bodyLeft = contentLeftWorld,
            bodyBottom = bodyBottom,
            bodyW = availW,
            bodyH = availH,
            screenW = screenW,
            screenH = screenH,
        )
        contentLeft = tocColumn.contentLeft
        contentBottom = tocColumn.contentBottom
        contentW = tocColumn.contentW
        contentH = tocColumn.contentH
    }

    fun measureGeometry(): TutorialShellGeometry {
        // Sides of 1 or less count as absent, which also covers the clamped panel minimum.
        val shellRect = if (active && panelW > 1f && panelH > 1f) {
            Rect(panelLeft, panelBottom, panelW, panelH)
        } else null
        val contentRect = if (contentW > 1f && contentH > 1f) {
            Rect(contentLeft, contentBottom, contentW, contentH)
        } else null
        return TutorialShellGeometry(
            body = shellRect,
            content = contentRect,
            reserved = tocColumn.pressReservedRects(),
        )
    }

    /**
     * NaN pointer coordinates, the default, mean there is no pointer, and on hover devices the
     * cursor is reset to an arrow.
     */
    fun renderChrome(
        batch: SpriteBatch,
        camera: Camera,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        if (!active) return
        Fonts.ensureCreated()
        val pixel = whitePixel
        tocColumn.render(batch, camera, pixel, frameScrollY, pointerWorldX, pointerWorldY)
        updateDesktopCursor(pointerWorldX, pointerWorldY)
    }

    /**
     * Paints the screen dark, then the content area in felt colour, and resets the colour to white
     * so later draws are not tinted.
     */
    fun renderBackdrop(batch: SpriteBatch, screenW: Float, screenH: Float) {
        if (!active) return
        val pixel = whitePixel
        batch.setColor(0.06f, 0.10f, 0.09f, 1f)
        batch.draw(pixel, 0f, 0f, screenW, screenH)
        if (contentW > 1f && contentH > 1f) {
            batch.setColor(TableFelt.color)
            batch.draw(pixel, contentLeft, contentBottom, contentW, contentH)
        }
        batch.setColor(Color.WHITE)
    }

    /**
     * Off the chrome, the cursor is left as it is here.
     */
    private fun updateDesktopCursor(pointerWorldX: Float, pointerWorldY: Float) {
        if (!InputProfile.detect().usesHover) return
        if (pointerWorldX.isNaN() || pointerWorldY.isNaN()) {
            UiCursor.arrow()
            return
        }
        if (hitTestsChrome(pointerWorldX, pointerWorldY)) UiCursor.hand()
    }

    private fun frameState() = TutorialShellState(
        tocScrollY = frameScrollY,
        drawerOpen = tocColumn.drawerOpen,
        pullTabYFrac = tocColumn.pullTabYFrac,
    )

    override fun dispose() = tocColumn.dispose()

    /**
     * Headers become unselectable level-0 rows; lessons become selectable level-1 rows with a
     * status glyph in the number slot.
     */
    private fun toListItem(entry: TutorialNavEntry): ListItem = when (entry) {
        is TutorialNavEntry.ChapterHeader ->
            ListItem(entry.rowId, L10n.get(entry.titleKey), level = 0, selectable = false)
        is TutorialNavEntry.Lesson -> {
            val (statusChar, tint) = statusChrome(entry.status)
            ListItem(
                id = entry.rowId,
                label = L10n.get(entry.titleKey),
                number = statusChar,
                level = 1,
                selectable = true,
                statusTint = tint,
            )
        }
    }

    private fun statusChrome(status: LessonPlayStatus): Pair<String, ListItemStatusTint> =
        when (status) {
            LessonPlayStatus.Never -> "○" to ListItemStatusTint.Muted
            LessonPlayStatus.Partial -> "◑" to ListItemStatusTint.Warm
            LessonPlayStatus.Completed -> "✓" to ListItemStatusTint.Success
        }
}
