/*
 * Draws a full-screen reference browser with a section tab strip, a table-of-contents column and a
 * scrolling article, and turns pointer input into ReferenceVerdict values. Each render call first
 * applies the given ReferenceNavState, reloading content only when the section, page or locale
 * changed. It then recomputes the panel geometry that the input handlers test against. A gesture
 * runs down, drag, up: onPointerDown picks one DragTarget, onPointerDrag feeds only the scrolling
 * targets, and onPointerUp builds the verdict and clears the target. Until the first render the
 * panel rectangle has zero size at the origin.
 */
package valtaren.zungjunggame.features.reference

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.persist.ReferenceNavState
import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.platform.UiCursor
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.reference.ReferenceCatalog
import valtaren.zungjunggame.render.richtext.RichTextView
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.SegmentedTabs
import valtaren.zungjunggame.render.ui.TocBrowserColumn
import valtaren.zungjunggame.ui.GestureSurface

/**
 * 도면 브라우저 [GestureSurface].
 *
 * 상단 탭은 [SegmentedTabs], 목차는 [TocBrowserColumn], 본문은 [RichTextView]가 그린다.
 * 본문은 내부 스크롤한다.
 */
class ReferenceBrowserOverlay(
    private val contentView: RichTextView = RichTextView(),
) : Disposable, GestureSurface<ReferenceVerdict> {

    /**
     * Section and page currently loaded into the tabs, TOC and article; pageId stays empty until
     * the first applyNavigation.
     */
    private var section: ReferenceCatalog.Section = ReferenceCatalog.Section.Rules
    private var pageId: String = ""

    private val glyphLayout = GlyphLayout()
    private val tabs = SegmentedTabs()

    private val tocColumn = TocBrowserColumn()
    private val exitButton = CloseButton(CloseButton.Style.Close)
    private val historyBackButton = CloseButton(CloseButton.Style.Back)
    /**
     * Locale used by the last loadContent, compared every frame so that a language switch reloads
     * the page.
     */
    private var loadedContentLocale: String? = null
    /**
     * Set by the first applyNavigation; until then content is loaded unconditionally and
     * setDrawerOpen receives true as its second argument.
     */
    private var hasNavigationSession = false
    /**
     * Copied from the render argument, so onPointerDown uses the value from the most recent frame
     * to decide whether the back button can be hit.
     */
    var canGoBack: Boolean = false
        private set

    /**
     * Panel rectangle in world units, rewritten by each render from the safe area; containsPanel
     * reads it, so input is tested against the last drawn frame.
     */
    private var panelLeft = 0f
    private var panelBottom = 0f
    private var bodyBottom = 0f
    private var panelW = 0f
    private var bodyW = 0f
    private var bodyH = 0f
    private var panelH = 0f

    private var bodyLeft = 0f

    /**
     * Element that owns the current press, chosen once in onPointerDown and read by drag and up;
     * Chrome covers the tabs and empty panel margin.
     */
    private enum class DragTarget { None, Exit, HistoryBack, Toc, Content, Chrome }

    private var dragTarget = DragTarget.None

    /** 화면 복귀에 쓰는 현재 탐색 상태. */
    fun navigation(): ReferenceNavState = appliedNav()
    fun hasAppliedNavigation(): Boolean = hasNavigationSession

    /**
     * Snapshot of the live state; an empty pageId is replaced by the section's default, and scroll
     * and drawer values come from the child views rather than the last nav passed in.
     */
    private fun appliedNav() = ReferenceNavState(
        section = section,
        pageId = pageId.ifEmpty { ReferenceCatalog.defaultPageId(section) },
        tocScrollY = tocColumn.list.scrollY,
        contentScrollY = contentView.scrollY,
        drawerOpen = tocColumn.drawerOpen,
    )

    fun chromeAnimating(): Boolean = tocColumn.isDrawerAnimating()

    /** 관성 스크롤 등 애니메이션을 진행하도록 프레임마다 호출. */
    fun advance(deltaSec: Float) {
        // Zero or negative deltas are ignored, so the children never step backwards or on a
        // stalled frame.
        if (deltaSec <= 0f) return
        tocColumn.advance(deltaSec)
        contentView.advance(deltaSec)
    }

    /** 점이 패널 영역 안에 있는지. */
    fun containsPanel(worldX: Float, worldY: Float): Boolean =
        worldX >= panelLeft && worldX <= panelLeft + panelW && worldY >= panelBottom && worldY <= panelBottom + panelH

    /**
     * The TOC column gets the wheel first, and a non-null result means it consumed it. Otherwise
     * the article scrolls when the pointer is over it or anywhere in the panel. The method returns
     * true in every case, even outside the panel.
     */
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        if (tocColumn.onScroll(amountY, x, y) != null) return true
        if (contentView.contains(x, y) || containsPanel(x, y)) contentView.onScroll(amountY)
        return true
    }

    /**
     * Any earlier gesture is cancelled before hit testing. Targets are checked in priority order:
     * exit, back (only while canGoBack), tabs inside the column, the rest of the column, the
     * article, then any remaining panel area. Only a press outside the panel returns false.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        dragTarget = DragTarget.None
        tocColumn.cancelGesture()
        contentView.cancelGesture()

        if (!containsPanel(x, y)) return false
        val inColumn = tocColumn.hitsColumn(x, y)
        if (exitButton.contains(x, y)) {
            dragTarget = DragTarget.Exit; return true
        }
        if (canGoBack && historyBackButton.contains(x, y)) {
            dragTarget = DragTarget.HistoryBack; return true
        }
        if (inColumn && tabs.contains(x, y)) {
            dragTarget = DragTarget.Chrome; return true
        }
        if (inColumn) {
            dragTarget = DragTarget.Toc; tocColumn.onPointerDown(x, y); return true
        }
        if (contentView.contains(x, y)) {
            dragTarget = DragTarget.Content; contentView.onPointerDown(x, y); return true
        }
        dragTarget = DragTarget.Chrome // 여백을 선점.
        return true
    }

    /**
     * Only TOC and article drags produce a (default) verdict; presses on buttons, tabs or margin
     * return null while dragging.
     */
    override fun onPointerDrag(x: Float, y: Float): ReferenceVerdict? = when (dragTarget) {
        DragTarget.Toc -> {
            tocColumn.onPointerDrag(y); ReferenceVerdict()
        }

        DragTarget.Content -> {
            contentView.onPointerDrag(y); ReferenceVerdict()
        }

        DragTarget.None, DragTarget.Chrome, DragTarget.Exit, DragTarget.HistoryBack -> null
    }

    /**
     * The target is read and cleared first, so a repeated up returns an all-false verdict. Buttons
     * fire only if the release is still inside the button that was pressed; NaN coordinates count
     * as a miss. For example, pressing exit and sliding off before release yields false.
     */
    override fun onPointerUp(x: Float, y: Float): ReferenceVerdict {
        val target = dragTarget
        dragTarget = DragTarget.None
        return when (target) {
            DragTarget.Exit -> ReferenceVerdict(
                !x.isNaN() && !y.isNaN() && exitButton.contains(x, y),
                false,
                null,
                null,
                null
            )

            DragTarget.HistoryBack -> ReferenceVerdict(
                false,
                !x.isNaN() && !y.isNaN() && historyBackButton.contains(x, y),
                null,
                null,
                null
            )

            // A release on a tab maps its index into Section.entries; this works because
            // loadContent labels the tabs from sectionLabels and selects by ordinal. A release in
            // the margin yields null.
            DragTarget.Chrome -> ReferenceVerdict(
                false,
                false,
                null,
                null,
                (if (!x.isNaN() && !y.isNaN()) tabs.hitIndex(x, y) else null)
                    ?.let { ReferenceCatalog.Section.entries[it] })

            DragTarget.Toc -> {
                val result = tocColumn.onPointerUp(x, y)
                ReferenceVerdict(false, false, result.selectedId, null, null)
            }

            DragTarget.Content -> {
                val result = contentView.onPointerUp()
                ReferenceVerdict(false, false, null, result.linkHref, null)
            }

            DragTarget.None -> ReferenceVerdict(false, false, null, null, null)
        }
    }

    override fun cancelGesture() {
        dragTarget = DragTarget.None; tocColumn.cancelGesture(); contentView.cancelGesture()
    }

    override fun scrollOffset(): Float = contentView.scrollY
    /**
     * True while either the TOC list or the article is still moving from a fling.
     */
    override fun scrollCoasting(): Boolean = tocColumn.list.isCoasting || contentView.isCoasting

    /**
     * 도면 브라우저 한 프레임을 그린다.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        nav: ReferenceNavState,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        canGoBack: Boolean = false,
    ) {
        // Stored before anything else so that the next onPointerDown sees this frame's back-button
        // state.
        this.canGoBack = canGoBack
        Fonts.ensureCreated()
        val px = whitePixel()
        // Applied before layout so that a newly selected page is the one laid out and drawn this
        // frame.
        applyNavigation(nav)

        // 전체 화면 배경.
        batch.setColor(0.06f, 0.1f, 0.09f, 1f)
        batch.draw(px, 0f, 0f, screenW, screenH)
        batch.setColor(Color.WHITE)

        // 1. 안전 영역
        val safe = SafeArea.current()
        panelLeft = safe.left
        panelBottom = safe.bottom
        // Clamped to 1 so that insets larger than the screen never give zero or negative panel
        // sizes.
        panelW = (screenW - safe.horizontal).coerceAtLeast(1f)
        panelH = (screenH - safe.vertical).coerceAtLeast(1f)
        val w = panelW
        val h = panelH

        // 세로 화면은 패널 폭에 비례한 여백
        val isPortrait = screenH > screenW
        // Portrait padding grows with the panel: at w = 800 the 2.5% term gives 20, used whenever
        // Fonts.px(10f) is smaller.
        val pad = if (isPortrait) maxOf(Fonts.px(10f), w * 0.025f) else Fonts.px(18f)

        // 2. 버튼 레이아웃
        val buttonGap = Fonts.px(8f)
        val bMargin = CloseButton.cornerInset()
        exitButton.layoutTopRight(panelLeft, panelBottom, w, h, bMargin)
        // The back button sits directly left of exit, sharing its bottom and side length,
        // separated by siblingGap.
        historyBackButton.layoutAt(
            exitButton.leftX - CloseButton.siblingGap() - exitButton.side,
            exitButton.bottomY,
            exitButton.side
        )
        // Width reserved for both buttons, even when the back button is disabled.
        val navButtonW = exitButton.side + CloseButton.siblingGap() + historyBackButton.side

        // 3. 타이틀과 버튼 Y축 중앙 정렬
        val title = ReferenceCatalog.browserTitle().ifBlank { L10n["reference.fallback_title"] }
        val titleFont = Fonts.labelActive
        glyphLayout.setText(titleFont, title)
        // The chrome row is as tall as the taller of the title line and a button, placed bMargin
        // below the panel top.
        val chromeH = maxOf(titleFont.lineHeight, exitButton.side)
        val chromeBottom = panelBottom + h - bMargin - chromeH

        val outerTabsLeft = panelLeft + pad
        val sideButtonsW = navButtonW
        // The title is centred in the width left of the buttons: with 300 available and text 100
        // wide, it starts 100 in. Text wider than the space starts at the left edge.
        val titleAvailW = (w - pad - bMargin - sideButtonsW - buttonGap).coerceAtLeast(1f)
        // The font is shared, so its colour is set for the title and restored to white afterwards.
        titleFont.color = Color(1f, 0.96f, 0.82f, 1f)
        titleFont.draw(
            batch,
            title,
            outerTabsLeft + (titleAvailW - glyphLayout.width).coerceAtLeast(0f) * 0.5f,
            chromeBottom + chromeH / 2f + glyphLayout.height / 2f
        )
        titleFont.color = Color.WHITE

        // 4. 버튼 렌더링
        historyBackButton.render(batch, px, pointerWorldX, pointerWorldY, canGoBack)
        exitButton.render(batch, px, pointerWorldX, pointerWorldY)

        // 5. 본문 영역
        val contentTopY = chromeBottom - Fonts.px(10f)
        bodyBottom = panelBottom + pad
        bodyH = maxOf(Fonts.px(80f), contentTopY - bodyBottom)
        bodyLeft = panelLeft + pad
        bodyW = w - pad * 2f

        val tabsH = maxOf(Fonts.px(36f), Fonts.button.lineHeight + Fonts.px(14f))
        // The TOC header reserves room for the tab strip plus a small gap. tocColumn.layout then
        // fixes the contentLeft, contentW, contentBottom and contentH values used for the article.
        tocColumn.headerHeight = Fonts.px(8f) + tabsH
        tocColumn.layout(panelLeft, w, bodyLeft, bodyBottom, bodyW, bodyH, screenW, screenH)

        // In compact mode the article uses the full content width with no inset.
        val articleInset = if (tocColumn.compactMode) 0f else Fonts.px(16f)
        val contentX = tocColumn.contentLeft + articleInset
        val textW = (tocColumn.contentW - articleInset).coerceAtLeast(Fonts.px(80f))

        // The article is drawn before the column, so the column and its tab header are drawn over
        // it.
        contentView.render(
            batch = batch,
            camera = camera,
            left = contentX,
            bottom = tocColumn.contentBottom,
            width = textW,
            height = tocColumn.contentH,
            scrollY = nav.contentScrollY,
            pointerWorldX = pointerWorldX,
            pointerWorldY = pointerWorldY,
        )

        // The tabs are laid out inside the callback because their position depends on header
        // bounds that the column only knows while rendering; they align to the top of the header.
        tocColumn.render(
            batch,
            camera,
            px,
            nav.tocScrollY,
            pointerWorldX,
            pointerWorldY,
            drawHeader = { b, white ->
                tabs.layout(
                    tocColumn.headerLeft,
                    tocColumn.headerBottom + tocColumn.headerH - tabsH,
                    tocColumn.headerW,
                    tabsH
                )
                tabs.render(b, white, pointerWorldX, pointerWorldY)
            })

        updateDesktopCursor(pointerWorldX, pointerWorldY)
    }

    private fun updateDesktopCursor(pointerWorldX: Float, pointerWorldY: Float) {
        // Cursor changes apply only to hover-capable input profiles; a NaN coordinate means no
        // pointer, so the arrow is shown.
        if (!InputProfile.detect().usesHover) return

        if (pointerWorldX.isNaN() || pointerWorldY.isNaN()) {
            UiCursor.arrow()
            return
        }

        // The hand cursor shows over tabs inside the column, a TOC item, or an article link,
        // matching what a press there would act on.
        val overTabs = tocColumn.hitsColumn(pointerWorldX, pointerWorldY) && tabs.contains(
            pointerWorldX,
            pointerWorldY
        )
        val overToc = tocColumn.list.itemAt(pointerWorldX, pointerWorldY) != null
        val overContentLink = contentView.linkAt(pointerWorldX, pointerWorldY) != null

        if (overTabs || overToc || overContentLink) {
            UiCursor.hand()
        } else {
            UiCursor.arrow()
        }
    }

    /**
     * The requested page is checked against the catalog, and an id it cannot find for that section
     * falls back to the section default. Content reloads on the first visit or when the section,
     * resolved page or locale differs from what is loaded.
     */
    private fun applyNavigation(nav: ReferenceNavState) {
        val firstVisit = !hasNavigationSession
        if (firstVisit) hasNavigationSession = true
        val sectionChanged = nav.section != section
        val pageForSection = if (ReferenceCatalog.page(nav.section, nav.pageId) != null) nav.pageId
        else ReferenceCatalog.defaultPageId(nav.section)
        val pageChanged = pageForSection != pageId
        val contentLocaleChanged = loadedContentLocale != ReferenceCatalog.currentLocale()
        if (firstVisit || sectionChanged || pageChanged || contentLocaleChanged) {
            section = nav.section
            pageId = pageForSection
            loadContent(pageForSection)
        }
        // The drawer is only touched when its state differs, so an animation already heading to
        // the requested state is not restarted.
        if (tocColumn.drawerOpen != nav.drawerOpen) tocColumn.setDrawerOpen(
            nav.drawerOpen,
            firstVisit
        )
    }

    /**
     * Rebuilds everything tied to a page: tab labels with the current section selected, TOC items
     * with the selection revealed, and the article markup (empty when the page is missing). It
     * then records the locale that was loaded.
     */
    private fun loadContent(selectedId: String) {
        tabs.setLabels(ReferenceCatalog.sectionLabels, section.ordinal)
        tocColumn.setItems(
            ReferenceCatalog.listItems(section),
            selectedId,
            revealSelection = true,
        )
        val page = ReferenceCatalog.page(section, selectedId)
        contentView.setMarkup(page?.markup.orEmpty())
        loadedContentLocale = ReferenceCatalog.currentLocale()
    }

    private fun whitePixel(): Texture = WhitePixel.get()

    override fun dispose() {
        tocColumn.dispose(); contentView.dispose()
    }
}
