/*
 * Builds the Live Game lobby afresh on each render as a single column of rows, then uses that one
 * list for layout, hit testing and drawing. render turns the OnlineHubView into status text, a
 * primary action and banner visibility. renderContent measures the wrapped text, buildRows stacks
 * the rows, and the rows are placed from the body's content top. Each row's tappable rectangles
 * are registered into regions, and the rows are drawn in the same order. The pointer handlers read
 * whatever regions the most recent render registered. Press state lives in private fields that
 * clearPress resets after every release or cancel.
 */
package valtaren.zungjunggame.features.online.hub

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.net.MatchHistoryFormat
import valtaren.zungjunggame.net.MatchSummary
import valtaren.zungjunggame.net.PatternlessRule
import valtaren.zungjunggame.net.PresenceActivity
import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.net.QueueRounds
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.online.PopulationLabel
import valtaren.zungjunggame.render.richtext.RichAlign
import valtaren.zungjunggame.render.richtext.RichColorPalette
import valtaren.zungjunggame.render.richtext.RichTextBlock
import valtaren.zungjunggame.render.richtext.TextRole
import valtaren.zungjunggame.render.ui.Hyperlink
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.Slider
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs
import kotlin.math.max

/**
 * Live Game tab: a vertical single-column lobby. Rows stack top-to-bottom:
 * status copy, server settings (min-other-humans slider, rounds and
 * patternless cyclers), a population readout, the primary action and the
 * recent games. The lobby is one scroll surface; no inner sub-scroll.
 */
class LiveTabPanel : Disposable, GestureSurface<HubVerdict> {
    /**
     * Public so the hub can read the slider. layOutSlider rewrites its label, step captions,
     * geometry and (outside a drag) its value on every render.
     */
    val slider = Slider(0, 3, 1)

    /**
     * Rebuilt on each render: cleared at the start of render, then filled by registerRegions.
     * onSliderPointerDown and onPointerDown query it.
     */
    private val regions = HitRegions<HubVerdict>()
    /**
     * Owns the scroll offset, coasting, overflow state and content top. render must call
     * body.layout before rows are placed against body.contentTop.
     */
    private val body = OverlayBodyScroll()
    /**
     * Shared scratch layout. Each setText replaces the previous measurement, so drawRecentRow
     * reads each width before measuring the next string.
     */
    private val glyphLayout = GlyphLayout()

    private fun whitePixel(): Texture = WhitePixel.get()

    /**
     * Reported to the gesture host as the current pan offset of the single scroll surface.
     */
    override fun scrollOffset(): Float? = body.scrollY

    override fun scrollCoasting(): Boolean = body.isCoasting

    /** Advance the body's scroll coasting. */
    fun advance(deltaSec: Float): Float = body.advance(deltaSec)

    /**
     * Forward a pointer-down to the server-settings slider when it lands on
     * the slider region. Returns the slider's value, or `null` otherwise.
     */
    fun onSliderPointerDown(worldX: Float, worldY: Float): Int? =
        // Only forward when the press landed over the slider — otherwise
        // we'd "start a drag" for every click anywhere in the panel.
        if (regions.hitAt(worldX, worldY) is HubVerdict.SetMinOtherHumans) {
            slider.onPointerDown(worldX, worldY)
        } else {
            null
        }

    /** Forward a pointer-drag. See [onSliderPointerDown]. */
    fun onSliderPointerDrag(worldX: Float): Int? = slider.onPointerDrag(worldX)

    /** Forward a pointer-up; returns the committed value if a drag was in flight. */
    fun onSliderPointerUp(): Int? {
        // The dragging flag is read before slider.onPointerUp, so a value is returned only when
        // the press was actually dragging.
        val committed = if (slider.isDragging()) slider.value else null
        slider.onPointerUp()
        return committed
    }

    /** Clear slider-drag state without emitting a commit. */
    fun onSliderCancelDrag() {
        slider.clearDrag()
    }

    /** Begin a body content-drag when the body overflows. */
    fun beginBodyScroll(worldX: Float, worldY: Float): Boolean =
        body.overflowing && body.beginPointer(worldX, worldY)

    /**
     * The wheel is always consumed, whatever the pointer position; x and y are not used.
     */
    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        body.wheel(amountY)
        return true
    }

    /** Drag the body (content under the pointer follows it) to `worldY` and return the new offset. */
    fun dragBodyScroll(worldY: Float): Float = body.dragTo(worldY)

    /** End a body content-drag; true only if the pan actually scrolled. */
    fun endBodyScroll(): Boolean = body.endPointer()
    fun cancelBodyScroll() = body.cancel()

    // ── Gesture surface: the raw primitives above (slider, body scroll,
    //    wheel) are the bodies of press/drag/release. ──

    /** Set while the body press began on the server-settings slider; also marks the
     *  slider press live for [onPointerDrag]/[onPointerUp]. */
    private var pressSliderValue: Int? = null
    /**
     * Verdict under the press point. It is emitted on release only if the pointer stayed within
     * tap slop.
     */
    private var pressTarget: HubVerdict? = null
    /**
     * True when the press started a body content-drag, which happens only on presses that hit no
     * region.
     */
    private var pressBody = false
    /**
     * Y of the press, used for the tap-slop test. It is NaN while idle, so any comparison against
     * it is false.
     */
    private var pressY = Float.NaN
    /**
     * Once set, it stays set until clearPress, so moving back near the start point does not turn a
     * drag back into a tap.
     */
    private var dragged = false

    /**
     * Presses outside the body return false so other surfaces can take them. Inside, the slider is
     * tried first, then the registered regions, and a body scroll starts only when neither hit.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        if (!body.contains(x, y)) return false
        val sliderVal = onSliderPointerDown(x, y)
        pressSliderValue = sliderVal
        // A slider hit is reported with the slider's own current value rather than the value
        // stored in the registered region.
        val hit = sliderVal?.let { HubVerdict.SetMinOtherHumans(it) } ?: regions.hitAt(x, y)
        pressTarget = hit
        // beginBodyScroll also requires the body to overflow, so on short content a press on empty
        // space sets neither pressTarget nor pressBody.
        pressBody = hit == null && beginBodyScroll(x, y)
        pressY = y
        dragged = false
        return true
    }

    /**
     * Non-null only for a slider press, and carries the value read at press time.
     */
    override fun pressVerdict(): HubVerdict? = pressSliderValue?.let { HubVerdict.SetMinOtherHumans(it) }

    override fun onPointerDrag(x: Float, y: Float): HubVerdict? {
        // Only vertical distance counts, so a horizontal slider drag never marks the press as
        // dragged. For example, with a slop of 8, moving 10 px up sets the flag.
        if (abs(y - pressY) > tapSlopPx()) dragged = true
        return when {
            // A body pan wins over the slider; each move reports the new offset returned by
            // body.dragTo.
            pressBody -> HubVerdict.BodyScroll(dragBodyScroll(y))
            // If the slider reports no change for this move, null is returned and no verdict is
            // emitted.
            pressSliderValue != null -> onSliderPointerDrag(x)?.let { HubVerdict.SetMinOtherHumans(it) }
            else -> null
        }
    }

    /**
     * The three cases are exclusive and checked in order: slider press, body pan, then a plain
     * tap.
     */
    override fun onPointerUp(x: Float, y: Float): HubVerdict = when {
        pressSliderValue != null -> {
            // The committed value from onSliderPointerUp is discarded; a slider release yields
            // None. Values reach the caller through pressVerdict and onPointerDrag.
            onSliderPointerUp()
            clearPress()
            HubVerdict.None
        }
        pressBody -> {
            val wasDrag = endBodyScroll()
            // A body press that never scrolled yields None instead of a repeated offset.
            val off = if (wasDrag) body.scrollY else null
            clearPress()
            off?.let { HubVerdict.BodyScroll(it) } ?: HubVerdict.None
        }
        else -> {
            // A tap fires only for a real target and only when movement stayed within slop. For
            // example, a press on Primary that moved 3 px with a slop of 8 returns Primary.
            val hit = pressTarget?.takeIf { it != HubVerdict.None && !dragged }
            clearPress()
            hit ?: HubVerdict.None
        }
    }

    /**
     * Resets the slider drag, the body pan and the press fields without emitting any verdict.
     */
    override fun cancelGesture() {
        onSliderCancelDrag()
        cancelBodyScroll()
        clearPress()
    }

    /**
     * Restores the idle state that onPointerDown expects, including a NaN pressY.
     */
    private fun clearPress() {
        pressTarget = null
        pressSliderValue = null
        pressBody = false
        pressY = Float.NaN
        dragged = false
    }

    /**
     * Render the lobby into [bodyRect] (world space). [scrollY] pans the body;
     * the hub chrome is drawn by the hub, not here.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        bodyRect: Rect,
        scrollY: Float,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        view: OnlineHubView = OnlineHubView(),
    ) {
        // Fonts must exist before any Fonts.* metric below is read.
        Fonts.ensureCreated()
        // The pointer defaults to NaN when the caller passes none. The values the body returns
        // feed every hover check and drawBody.
        val hoverX = body.hoverX(pointerWorldX)
        val hoverY = body.hoverY(pointerWorldY)
        // Cleared before this pass registers new rectangles, so rectangles from a previous scroll
        // position or layout cannot answer hits.
        regions.clear()

        val px = whitePixel()
        val statusLabel = Fonts.label
        val sectionHeaderFont = Fonts.labelActive
        val primaryButtonFont = Fonts.button
        val sectionHeader = L10n.get("history.recent")
        val viewAll = L10n.get("history.view_all")
        val historyEmpty = L10n.get("history.empty")

        val signedIn = view.signedInLabel != null
        // A non-null shutdown notice marks the server as draining. It disables Find game and
        // selects the shutdown status text and the alert tint.
        val serverShutdown = view.snapshot?.serverShutdown
        // Primary slot: Find game / Cancel search / disabled while seated or draining.
        val primaryAction = resolvePrimaryAction(
            searching = view.searching,
            seated = view.seatedAt != null,
            reserved = view.reserved,
            draining = serverShutdown != null,
            storedTableId = view.storedTableId,
        )
        // Disabled still shows the Find game label. Its row is drawn disabled and registers no
        // region.
        val primaryLabel = when (primaryAction) {
            PrimaryAction.FindGame, PrimaryAction.Disabled ->
                L10n.get("online.live.find_game")
            PrimaryAction.CancelSearch -> L10n.get("online.live.cancel_search")
        }
        // Status line.
        val noticeLine = view.notice?.trim().orEmpty()
        // Priority runs from top to bottom: signed out, seated and reserved, seated, interrupted,
        // searching, shutdown, then the notice or the stale warning. A notice is therefore shown
        // only when signed out or in the final case.
        val statusText = when {
            !signedIn -> noticeLine.ifEmpty { L10n.get("online.live.sign_in_to_play") }
            view.seatedAt != null && view.reserved -> L10n.get("online.live.status_joining")
            view.seatedAt != null -> L10n.get("online.live.status_in_progress")
            view.searchInterrupted -> L10n.get("online.live.status_interrupted")
            view.searching -> {
                val elapsed = view.searchElapsedSec?.let {
                    // Minutes and seconds are split from whole seconds; for example, 125 becomes
                    // "02:05".
                    L10n.format("online.live.elapsed", "%02d:%02d".format(it / 60, it % 60))
                }.orEmpty()
                "${L10n.get("online.live.status_searching")} $elapsed".trim()
            }
            serverShutdown != null -> {
                val reason = serverShutdown.message
                if (reason.isNullOrBlank()) L10n.get("online.live.status_shutdown")
                else L10n.format("online.live.status_shutdown_reason", reason)
            }
            else -> noticeLine.ifEmpty {
                // This can stay empty, and an empty status text omits the Status row entirely.
                if (view.stale) L10n.get("presence.error_stale") else ""
            }
        }

        // Population readout: signed-in, fresh board, off-table only.
        val populationFresh = view.signedInLabel != null &&
            !view.stale &&
            view.seatedAt == null &&
            !view.searchInterrupted
        // An empty text here omits the Population row.
        val populationText = view.snapshot?.takeIf { populationFresh }?.let { PopulationLabel.text(it) }.orEmpty()

        // The View all hit area is the link width plus 16 scaled px of padding. It is used as the
        // width of the right-anchored region.
        val viewAllTargetW = Hyperlink.width(viewAll) + Fonts.px(16f)

        val prefsFrozen = view.prefsFrozen
        // The slider is frozen while seated, or while prefs are frozen outside a search.
        val minOtherFrozen = view.seatedAt != null || (prefsFrozen && !view.searching)

        // The count excludes the local player when they are searching or waiting.
        val otherWaiting = otherWaitingCount(view.searching, view.snapshot)
        // The banner and the promo line share this one flag, so they always appear or disappear
        // together.
        val hourlyConventionShown = isHourlyConventionBannerVisible(view.nowMs, otherWaiting)
        val hourlyConventionText = if (hourlyConventionShown) L10n.get("online.live.hourly_convention") else ""
        val promoMarkup = if (hourlyConventionShown) L10n.get("online.live.shadow_ranked_promo") else ""
        // Markup is re-parsed only when the string changes. While the banner is hidden the markup
        // is "", and it is set only once per change.
        if (promoMarkup != lastPromoMarkup) {
            lastPromoMarkup = promoMarkup
            promoBlock.setInlinesMarkup(promoMarkup, RichAlign.Left)
        }

        // Each height is the larger of a fixed floor and a font-derived size. For example, a
        // button line height of 30 gives itemH = max(48, 30 + 22) = 52 when px returns its
        // argument unchanged.
        val metrics = LobbyMetrics(
            tightGap = Fonts.px(3f),
            lineGap = Fonts.px(6f),
            sectionGap = Fonts.px(14f),
            blockGap = Fonts.px(20f),
            itemH = max(Fonts.px(48f), primaryButtonFont.lineHeight + Fonts.px(22f)),
            cycleH = max(Fonts.px(38f), statusLabel.lineHeight + Fonts.px(16f)),
            sliderH = max(Fonts.px(58f), statusLabel.lineHeight + Fonts.px(38f)),
            recentRowH = max(Fonts.px(46f), statusLabel.lineHeight + Fonts.small.lineHeight + Fonts.px(10f)),
            recentEmptyH = max(Fonts.px(32f), statusLabel.lineHeight + Fonts.px(12f)),
            cycleGap = Fonts.px(6f),
            labelLineH = statusLabel.lineHeight,
            headerLineH = Fonts.labelActive.lineHeight,
            smallLineH = Fonts.small.lineHeight,
        )
        // Wrap width of the single column.
        val wrapW = body.measureWidth(bodyRect.width, 0f)
        // Text is measured before layout because row heights depend on the wrapped line counts.
        val content = renderContent(
            statusLine = statusText,
            statusFont = statusLabel,
            populationText = populationText,
            hourlyConventionShown = hourlyConventionShown,
            hourlyConventionText = hourlyConventionText,
            view = view,
            minOtherFrozen = minOtherFrozen,
            viewAllW = viewAllTargetW,
            primaryAction = primaryAction,
            wrapW = wrapW,
        )
        // Single scroll surface: every row scrolls with the content.
        val rows = buildRows(metrics, content)
        // The stack's total height tells body.layout how far the content can scroll.
        val contentH = rows.height

        // The body is laid out before rows are placed, because place reads body.contentTop, which
        // depends on this layout and scrollY.
        body.layout(bodyRect.left, bodyRect.bottom, bodyRect.width, bodyRect.height, contentH, scrollY)
        val g = lobbyGeometry(bodyRect)
        val placed = rows.place(body.contentTop)

        // Regions are registered for every placed row, including rows scrolled out of view, before
        // anything is drawn.
        for ((row, topY) in placed) registerRegions(row, topY, g)

        // Counts RecentRow rows in draw order, so the nth RecentRow shows recentGames[n].
        var recentIdx = 0
        body.drawBody(batch, camera, px, hoverX, hoverY) {
        for ((row, topY) in placed) when (row.kind) {
            LobbyRowKind.Status -> {
                HubDraw.drawWrapped(
                    batch,
                    statusLabel,
                    statusText,
                    g.left,
                    topY,
                    wrapW,
                    statusColor(
                        searching = view.searching,
                        stale = view.stale,
                        interrupted = view.searchInterrupted,
                        joining = view.seatedAt != null,
                        notice = noticeLine.isNotEmpty(),
                        draining = serverShutdown != null,
                    ),
                )
            }
            LobbyRowKind.SettingsSlider -> {
                // The row band is cycleGap of spacing and then the slider. y is the slider's
                // bottom edge, which matches the region's topOffset and height.
                layOutSlider(
                    x = g.left,
                    y = topY - metrics.cycleGap - metrics.sliderH,
                    w = g.width,
                    h = metrics.sliderH,
                    minOtherHumans = view.minOtherHumans,
                )
                // The frozen flag passed here matches the slider region being omitted in
                // buildRows.
                slider.render(
                    batch,
                    px,
                    statusLabel,
                    Fonts.small,
                    hoverX,
                    hoverY,
                    minOtherFrozen,
                )
            }
            LobbyRowKind.Population -> {
                HubDraw.drawWrapped(
                    batch,
                    statusLabel,
                    populationText,
                    g.left,
                    topY,
                    wrapW,
                    PopulationLabel.defaultColor,
                )
            }
            LobbyRowKind.HourlyConvention -> {
                HubDraw.drawWrapped(
                    batch,
                    Fonts.small,
                    hourlyConventionText,
                    g.left,
                    topY,
                    wrapW,
                    promoColor,
                )
            }
            LobbyRowKind.ShadowRankedPromo -> {
                promoBlock.draw(batch, g.left, topY, wrapW)
            }
            LobbyRowKind.Rounds -> {
                // The exhaustive when over QueueRounds needs no else branch, so adding a rounds
                // value fails to compile until a label key is added here.
                val labelKey = when (view.rounds) {
                    QueueRounds.One -> "presence.rounds_one"
                    QueueRounds.Two -> "presence.rounds_two"
                    QueueRounds.Either -> "presence.rounds_either"
                }
                // The bottom edge mirrors the region's resolve (topOffset cycleGap, height
                // cycleH), so the drawn box and the hover rectangle coincide.
                HubDraw.drawCycleRow(
                    batch,
                    px,
                    statusLabel,
                    g.left,
                    topY - metrics.cycleGap - metrics.cycleH,
                    g.width,
                    metrics.cycleH,
                    HubDraw.borderPx(),
                    L10n.get("presence.rounds"),
                    L10n.get(labelKey),
                    isHovered(hoverX, hoverY, rowRegion(g, row, topY)),
                    view.prefsFrozen,
                )
            }
            LobbyRowKind.Chicken -> {
                // A frozen row has no regions, so rowRegion returns null and the row never shows
                // as hovered.
                HubDraw.drawCycleRow(
                    batch,
                    px,
                    statusLabel,
                    g.left,
                    topY - metrics.cycleGap - metrics.cycleH,
                    g.width,
                    metrics.cycleH,
                    HubDraw.borderPx(),
                    PatternlessRule.caption(),
                    PatternlessRule.settingValue(view.chicken),
                    isHovered(hoverX, hoverY, rowRegion(g, row, topY)),
                    view.prefsFrozen,
                )
            }
            LobbyRowKind.Primary -> {
                // Unlike the cycle rows, drawButtonRow receives the raw hover point, while enabled
                // controls its disabled look.
                HubDraw.drawButtonRow(
                    batch,
                    px,
                    primaryButtonFont,
                    primaryLabel,
                    g.left,
                    topY - metrics.itemH,
                    g.width,
                    metrics.itemH,
                    HubDraw.borderPx(),
                    hoverX,
                    hoverY,
                    enabled = primaryAction != PrimaryAction.Disabled,
                )
            }
            LobbyRowKind.RecentHeader -> {
                // Hover follows the right-anchored View all region, not the whole header band.
                HubDraw.drawSectionHeader(
                    batch,
                    px,
                    sectionHeaderFont,
                    sectionHeader,
                    viewAll,
                    g.left,
                    g.width,
                    topY,
                    isHovered(hoverX, hoverY, rowRegion(g, row, topY)),
                )
            }
            LobbyRowKind.RecentEmpty -> {
                HubDraw.drawWrapped(
                    batch,
                    statusLabel,
                    historyEmpty,
                    g.left,
                    topY,
                    wrapW,
                    Color(0.7f, 0.68f, 0.58f, 1f),
                )
            }
            LobbyRowKind.RecentRow -> {
                // buildRows adds one RecentRow per game from the same view, so indices line up.
                // getOrNull leaves a row blank if they ever do not.
                val match = view.recentGames.getOrNull(recentIdx)
                recentIdx++
                if (match != null) {
                    drawRecentRow(batch, statusLabel, match, g.left, topY, wrapW, view.nowMs)
                }
            }
        }
        }
    }

    /**
     * Heights are measured only for rows that will show. Rows without an entry fall back to a
     * single line height in wrappedHeight.
     */
    private fun renderContent(
        statusLine: String,
        statusFont: BitmapFont,
        populationText: String,
        hourlyConventionShown: Boolean,
        hourlyConventionText: String,
        view: OnlineHubView,
        minOtherFrozen: Boolean,
        viewAllW: Float,
        primaryAction: PrimaryAction,
        wrapW: Float,
    ): LobbyContent {
        val wrapped = HashMap<LobbyRowKind, Float>()
        if (statusLine.isNotEmpty()) wrapped[LobbyRowKind.Status] = HubDraw.measureWrapped(statusFont, statusLine, wrapW)
        if (populationText.isNotEmpty()) wrapped[LobbyRowKind.Population] = HubDraw.measureWrapped(statusFont, populationText, wrapW)
        if (hourlyConventionShown) {
            wrapped[LobbyRowKind.HourlyConvention] = HubDraw.measureWrapped(Fonts.small, hourlyConventionText, wrapW)
            // The promo block measures its own rich-text height at the same wrap width it is later
            // drawn with.
            wrapped[LobbyRowKind.ShadowRankedPromo] = promoBlock.measure(wrapW)
        }
        return LobbyContent(
            signedIn = view.signedInLabel != null,
            statusShown = statusLine.isNotEmpty(),
            searching = view.searching,
            seated = view.seatedAt != null,
            populationShown = populationText.isNotEmpty(),
            hourlyConventionShown = hourlyConventionShown,
            wrappedHeights = wrapped,
            prefsFrozen = view.prefsFrozen,
            minOtherFrozen = minOtherFrozen,
            recentShown = view.recentGames.isNotEmpty(),
            recentCount = view.recentGames.size,
            viewAllW = viewAllW,
            primaryDisabled = primaryAction == PrimaryAction.Disabled,
        )
    }

    /**
     * A null rectangle means the row has no region this pass, so it counts as not hovered.
     */
    private fun isHovered(mouseX: Float, mouseY: Float, rect: Rect?): Boolean =
        rect != null && rect.contains(mouseX, mouseY)

    /**
     * Only the first region is consulted; every row built here carries at most one.
     */
    private fun rowRegion(geo: LobbyGeo, row: LobbyRow, rowTop: Float): Rect? =
        row.regions.firstOrNull()?.resolve(rowTop, geo)

    /** Lays out the slider every render and syncs its value from
     *  [minOtherHumans] unless a drag is in flight. */
    private fun layOutSlider(x: Float, y: Float, w: Float, h: Float, minOtherHumans: Int) {
        // Syncing mid-drag would overwrite the dragged value with the view's value, which has not
        // caught up yet.
        if (!slider.isDragging()) {
            slider.setValue(minOtherHumans)
        }
        slider.label = L10n.get("presence.preset")
        // The value text stays empty because the step captions already show the numbers.
        slider.valueText = ""
        // Static step captions under 0..3.
        slider.stepLabels = listOf("0", "1", "2", "3")
        // Layout runs after the value is set, so it sees the current value.
        slider.layout(x, y, w, h)
    }

    private fun drawRecentRow(
        batch: SpriteBatch,
        font: BitmapFont,
        match: MatchSummary,
        x: Float,
        y: Float,
        w: Float,
        nowMs: Long,
    ) {
        // The date, placement and colours are laid out as follows: the date at the left, the
        // placement 16 scaled px after it, the rating flush right, and the delta to the rating's
        // left with a 12 px gap.
        val date = MatchHistoryFormat.dayLabel(match.endedAt, nowMs)
        val placement = MatchHistoryFormat.placeLabel(match.placement)
        val delta = MatchHistoryFormat.deltaLabel(match.delta)
        // A null rating label becomes "", so the rating is skipped and the delta sits flush right.
        val rating = MatchHistoryFormat.ratingLabel(match.newRating) ?: ""

        font.color = Color(0.85f, 0.82f, 0.72f, 1f)
        font.draw(batch, date, x, y)
        glyphLayout.setText(font, date)
        val placementX = x + glyphLayout.width + Fonts.px(16f)
        font.draw(batch, placement, placementX, y)

        // Tracks the right edge still free, moving left as right-aligned pieces are drawn.
        var nextRight = x + w
        if (rating.isNotEmpty()) {
            glyphLayout.setText(font, rating)
            font.color = Color(1f, 0.92f, 0.45f, 1f)
            font.draw(batch, rating, nextRight - glyphLayout.width, y)
            nextRight -= (glyphLayout.width + Fonts.px(12f))
        }
        glyphLayout.setText(font, delta)
        val deltaWidth = glyphLayout.width
        // The tint follows the rating change: green for a rise, red for a fall, and neutral when
        // equal or when either rating is missing. For example, 1500 to 1512 gives diff 12 and
        // green.
        val deltaColor = if (match.oldRating != null && match.newRating != null) {
            val diff = match.newRating - match.oldRating
            when {
                diff > 0 -> Color(0.7f, 0.92f, 0.72f, 1f)
                diff < 0 -> Color(0.95f, 0.55f, 0.45f, 1f)
                else -> Color(0.85f, 0.82f, 0.72f, 1f)
            }
        } else {
            Color(0.85f, 0.82f, 0.72f, 1f)
        }
        font.color = deltaColor
        font.draw(batch, delta, nextRight - deltaWidth, y)

        // Small second line: patternless agreement caption.
        Fonts.small.color = Color(0.75f, 0.78f, 0.7f, 1f)
        Fonts.small.draw(
            batch,
            PatternlessRule.standalone(match.allowChicken),
            x,
            y - font.lineHeight,
        )

        // The shared fonts are reset to white so later draws in this pass are not tinted.
        font.color = Color.WHITE
        Fonts.small.color = Color.WHITE
    }

    /** Tint the status line by state so the player can scan a stale/error
     *  tone at a glance. */
    private fun statusColor(
        searching: Boolean,
        stale: Boolean,
        interrupted: Boolean,
        joining: Boolean,
        notice: Boolean,
        draining: Boolean = false,
    ): Color = when {
        // The server-shutdown line shares the alert tint with errors.
        draining || stale || interrupted || notice ->
            Color(0.95f, 0.55f, 0.45f, 1f)
        // The alert tint is checked first, so a search with a stale board still shows red. Any
        // seated state counts as joining and gets yellow.
        searching || joining -> Color(1f, 0.92f, 0.45f, 1f)
        else -> Color(0.85f, 0.82f, 0.72f, 1f)
    }

    /**
     * The column's left edge and width, shared by every region resolved in a pass.
     */
    class LobbyGeo(val left: Float, val width: Float)

    /** Where a resolved region hangs off the row's band top. */
    enum class LobbyAnchor { Full, Right }

    /** A tappable part of one row, bound to its action and tie-break rank. */
    class LobbyRegion(
        val action: HubVerdict,
        val rank: RegionRank,
        val anchor: LobbyAnchor,
        val height: Float,
        val topOffset: Float = 0f,
        val width: Float = 0f,
        val leftInset: Float = 0f,
    ) {
        /**
         * For example, bandTop 500, topOffset 6 and height 38 give t = 494 and b = 456. A Right
         * region of width 80 in a column at 10 with width 300 starts at x = 10 + 300 - 0 - 80 =
         * 230.
         */
        fun resolve(bandTop: Float, geo: LobbyGeo): Rect {
            val t = bandTop - topOffset
            val b = t - height
            val w = if (anchor == LobbyAnchor.Right) width else geo.width
            val x = if (anchor == LobbyAnchor.Right) {
                geo.left + geo.width - leftInset - w
            } else {
                geo.left
            }
            return Rect(x, b, w, height)
        }
    }

    /** One row of the lobby: its geometry + the tappables it carries. Pure data. */
    class LobbyRow(
        val kind: LobbyRowKind,
        val height: Float,
        val regions: List<LobbyRegion> = emptyList(),
    )

    /** The kinds of row the vertical lobby can carry. */
    enum class LobbyRowKind {
        /**
         * Declaration order does not decide stacking order; buildRows does.
         */
        Primary,
        Status,
        Population,
        HourlyConvention,
        SettingsSlider,
        Rounds,
        Chicken,
        ShadowRankedPromo,
        RecentHeader,
        RecentEmpty,
        RecentRow,
    }

    /**
     * The three states of the primary button slot; only Disabled suppresses its region.
     */
    enum class PrimaryAction { FindGame, CancelSearch, Disabled }

    /**
     * Each entry's ordinal is passed to regions as the tie-break rank, so reordering entries
     * changes which overlapping region wins.
     */
    enum class RegionRank { Primary, ViewAll, Slider, Rounds, Chicken }

    /**
     * Stateless helpers that render calls with values taken from the view.
     */
    companion object {
        /**
         * Pure mapping from live-hub state to the primary slot.
         * [storedTableId] does not affect the result.
         */
        fun resolvePrimaryAction(
            searching: Boolean = false,
            seated: Boolean = false,
            reserved: Boolean = false,
            draining: Boolean = false,
            storedTableId: String? = null,
        ): PrimaryAction = when {
            // Searching or reserved wins over everything, so a player who is seated and reserved
            // still sees Cancel search.
            searching || reserved -> PrimaryAction.CancelSearch
            // Draining disables the button only when no search or reservation is active.
            draining || seated -> PrimaryAction.Disabled
            else -> PrimaryAction.FindGame
        }

        /** Delegates to [OnlineHubOverlay.ratingLine]. */
        fun ratingLine(eloRating: Double?): String? =
            OnlineHubOverlay.ratingLine(eloRating)

        /**
         * For example, waiting 3 while searching gives 2. Waiting 0 while searching gives -1,
         * which is clamped to 0.
         */
        fun otherWaitingCount(searching: Boolean, snapshot: PresenceSnapshot?): Int {
            val waiting = snapshot?.waiting ?: 0
            val includeSelf = searching || snapshot?.self?.activity == PresenceActivity.Waiting
            return if (includeSelf) (waiting - 1).coerceAtLeast(0) else waiting
        }

        /**
         * The banner shows while nobody else is waiting, except during the
         * first two minutes of each hour (epoch time). Minute-of-hour uses a
         * floor-mod so negative epoch times still land in 0..59.
         */
        fun isHourlyConventionBannerVisible(nowMs: Long, otherWaiting: Int): Boolean {
            // Any other waiting player hides the banner, whatever the time.
            if (otherWaiting > 0) return false
            // For negative times, subtracting 59,999 turns truncation into floor division. For
            // example, -1 ms gives (-60,000) / 60,000 = -1 minute.
            val totalMinutes = if (nowMs >= 0) {
                nowMs / 60_000L
            } else {
                (nowMs - 59_999L) / 60_000L
            }
            // The double modulo keeps the result in 0..59; for example, -1 % 60 is -1, which
            // becomes 59.
            val minute = ((totalMinutes % 60L) + 60L) % 60L
            // Minutes 0 and 1 of the hour hide the banner; minutes 2 through 59 show it.
            return !(minute >= 0 && minute < 2)
        }
    }

    /**
     * Promo line under the hourly-convention banner. Its markup is only
     * re-set when it changes ([lastPromoMarkup]).
     */
    private val promoColor = Color(0.92f, 0.88f, 0.65f, 1f)
    /**
     * Owns resources that dispose releases. The banner and the promo share promoColor as their
     * default tint.
     */
    private val promoBlock = RichTextBlock(
        palette = RichColorPalette(
            named = emptyMap(),
            default = promoColor,
        ),
        bodyRole = TextRole.Small,
    )
    /**
     * Starts as null, so the first render always sets the markup, even when it is "".
     */
    private var lastPromoMarkup: String? = null

    /**
     * Releases the rich-text block and forgets the cached markup.
     */
    override fun dispose() {
        promoBlock.dispose()
        lastPromoMarkup = null
    }

    /**
     * Signed out shows only the status and banner rows. Signed in stacks the banner, the slider,
     * rounds, patternless, population, the primary button, the status, the recent header, and then
     * the recent rows or an empty placeholder. Frozen rows keep their height but get no regions.
     */
    private fun buildRows(m: LobbyMetrics, c: LobbyContent): HubStack<LobbyRow> {
        val stack = HubStack<LobbyRow>(m.tightGap, m.lineGap, m.sectionGap, m.blockGap)
        if (!c.signedIn) {
            statusRow(c, m, stack, HubGap.Line)
            hourlyConventionRows(c, stack, m)
            return stack
        }
        hourlyConventionRows(c, stack, m)
        // The row height includes cycleGap above the slider, and the region is offset by cycleGap
        // so the gap itself is not tappable.
        stack.add(
            LobbyRow(
                LobbyRowKind.SettingsSlider, m.cycleGap + m.sliderH,
                if (c.minOtherFrozen) emptyList() else listOf(
                    LobbyRegion(
                        sliderRegionAction, RegionRank.Slider, LobbyAnchor.Full,
                        height = m.sliderH, topOffset = m.cycleGap,
                    ),
                ),
            ),
            m.cycleGap + m.sliderH,
        )
        // Rounds and Chicken share one shape; only their verdict, rank and trailing gap differ.
        for (kind in arrayOf(LobbyRowKind.Rounds, LobbyRowKind.Chicken)) {
            val action = when (kind) {
                LobbyRowKind.Rounds -> HubVerdict.CycleRounds
                else -> HubVerdict.CycleChicken
            }
            val rank = if (kind == LobbyRowKind.Rounds) RegionRank.Rounds else RegionRank.Chicken
            stack.add(
                LobbyRow(
                    kind, m.cycleGap + m.cycleH,
                    if (c.prefsFrozen) emptyList() else listOf(
                        LobbyRegion(
                            action, rank, LobbyAnchor.Full,
                            height = m.cycleH, topOffset = m.cycleGap,
                        ),
                    ),
                ),
                m.cycleGap + m.cycleH,
                trail = if (kind == LobbyRowKind.Chicken) HubGap.Block else HubGap.Line,
            )
        }
        if (c.populationShown) {
            stack.add(
                LobbyRow(LobbyRowKind.Population, wrappedHeight(c, LobbyRowKind.Population, m.labelLineH)),
                wrappedHeight(c, LobbyRowKind.Population, m.labelLineH),
                trail = HubGap.Block,
            )
        }
        // A Tight trailing gap applies when the status line follows directly under the button;
        // otherwise a Section gap separates it from the recent header.
        stack.add(
            LobbyRow(
                LobbyRowKind.Primary, m.itemH,
                if (c.primaryDisabled) emptyList() else listOf(
                    LobbyRegion(HubVerdict.Primary, RegionRank.Primary, LobbyAnchor.Full, height = m.itemH),
                ),
            ),
            m.itemH,
            trail = if (c.statusShown) HubGap.Tight else HubGap.Section,
        )
        statusRow(c, m, stack, HubGap.Section)
        // The header row is at least 24 scaled px tall. Its region may be taller than the row so
        // that it covers the link's full extent.
        val viewAllRowH = max(m.headerLineH, Fonts.px(24f))
        val viewAllRegionH = max(viewAllRowH, HubDraw.sectionLinkExtent(Fonts.labelActive))
        stack.add(
            LobbyRow(
                LobbyRowKind.RecentHeader, viewAllRowH,
                listOf(
                    LobbyRegion(
                        HubVerdict.ViewAll, RegionRank.ViewAll, LobbyAnchor.Right,
                        height = viewAllRegionH, width = c.viewAllW,
                    ),
                ),
            ),
            viewAllRowH,
            lead = HubGap.Section, trail = HubGap.Block,
        )
        // One row per recent game, or a single placeholder when there are none.
        if (c.recentShown) {
            repeat(c.recentCount) {
                stack.add(LobbyRow(LobbyRowKind.RecentRow, m.recentRowH), m.recentRowH, lead = HubGap.Tight)
            }
        } else {
            stack.add(LobbyRow(LobbyRowKind.RecentEmpty, m.recentEmptyH), m.recentEmptyH, lead = HubGap.Tight)
        }
        return stack
    }

    /**
     * Falls back to one line when no wrapped height was measured for that kind.
     */
    private fun wrappedHeight(c: LobbyContent, kind: LobbyRowKind, fallback: Float): Float =
        c.wrappedHeights[kind] ?: fallback

    /**
     * Adds the banner and then the promo, with a Block gap after the pair; nothing is added when
     * the banner is hidden.
     */
    private fun hourlyConventionRows(c: LobbyContent, stack: HubStack<LobbyRow>, m: LobbyMetrics) {
        if (!c.hourlyConventionShown) return
        stack.add(
            LobbyRow(
                LobbyRowKind.HourlyConvention,
                wrappedHeight(c, LobbyRowKind.HourlyConvention, m.smallLineH),
            ),
            wrappedHeight(c, LobbyRowKind.HourlyConvention, m.smallLineH),
        )
        stack.add(
            LobbyRow(
                LobbyRowKind.ShadowRankedPromo,
                wrappedHeight(c, LobbyRowKind.ShadowRankedPromo, m.smallLineH),
            ),
            wrappedHeight(c, LobbyRowKind.ShadowRankedPromo, m.smallLineH),
            trail = HubGap.Block,
        )
    }

    /**
     * The gap after the status differs: Line when signed out, Section when signed in.
     */
    private fun statusRow(c: LobbyContent, m: LobbyMetrics, stack: HubStack<LobbyRow>, afterGap: HubGap) {
        if (!c.statusShown) return
        val h = wrappedHeight(c, LobbyRowKind.Status, m.labelLineH)
        stack.add(LobbyRow(LobbyRowKind.Status, h), h, trail = afterGap)
    }

    // Registers each row's tappable regions, with the region rank as tie-break.
    private fun registerRegions(row: LobbyRow, topY: Float, geo: LobbyGeo) {
        // Uses the same resolve as rowRegion, so hit rectangles and hover rectangles match.
        for (r in row.regions) regions.add(r.resolve(topY, geo), r.action, r.rank.ordinal)
    }

    /**
     * The full body width with no inset; every Full region spans it.
     */
    private fun lobbyGeometry(bodyRect: Rect): LobbyGeo =
        LobbyGeo(left = bodyRect.left, width = bodyRect.width)

    /**
     * The value carried here is only used by onSliderPointerDown's type check. The value sent out
     * comes from the slider itself.
     */
    private val sliderRegionAction: HubVerdict.SetMinOtherHumans
        get() = HubVerdict.SetMinOtherHumans(slider.min)

    /** Pre-scaled metrics for one render pass. */
    class LobbyMetrics(
        val tightGap: Float,
        val lineGap: Float,
        val sectionGap: Float,
        val blockGap: Float,
        val itemH: Float,
        val cycleH: Float,
        val sliderH: Float,
        val recentRowH: Float,
        val recentEmptyH: Float,
        val cycleGap: Float,
        val labelLineH: Float,
        val headerLineH: Float,
        val smallLineH: Float,
    )

    /**
     * Per-pass decisions handed from renderContent to buildRows, so row building never reads the
     * view directly.
     */
    class LobbyContent(
        val signedIn: Boolean,
        val statusShown: Boolean,
        val searching: Boolean,
        val seated: Boolean,
        val populationShown: Boolean,
        val hourlyConventionShown: Boolean = false,
        val wrappedHeights: Map<LobbyRowKind, Float> = emptyMap(),
        val prefsFrozen: Boolean,
        val minOtherFrozen: Boolean,
        val recentShown: Boolean,
        val recentCount: Int,
        val viewAllW: Float,
        val primaryDisabled: Boolean = false,
    )
}
