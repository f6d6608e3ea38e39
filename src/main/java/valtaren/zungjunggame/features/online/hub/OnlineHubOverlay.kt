/*
 * Lays out and draws the online hub modal: a dimmed backdrop, a panel shell, a header, an optional
 * rejoin row, a two-tab strip with a close button, and the body of whichever tab is active. The
 * companion's measure turns screen size and a few flags into an OnlineHubGeometry of rectangles,
 * and render draws every element from that geometry. The overlay owns one LiveTabPanel and one
 * ShadowRankedTabPanel; each tab selects its panel for scrolling, gesture and drawing calls.
 * Scroll offsets and the active tab come in through OnlineHubState rather than being stored here.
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
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.online.LatencyLabel
import valtaren.zungjunggame.render.ui.CloseButton
import valtaren.zungjunggame.render.ui.Hyperlink
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.TextFit
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.OnlineTab

/**
 * Full-screen modal shell for the online mode hub: tab strip (Live / Shadow
 * ranked), shared header (identity line, latency blip, rating and leaderboard
 * links, or the sign-in control when signed out), and the per-tab panel body.
 *
 * Body rendering is delegated to [panelFor]'s [GestureSurface] — the overlay
 * holds both tab panels and [render] switches on [OnlineHubState.tab] to
 * render the active one.
 */
class OnlineHubOverlay(
    val livePanel: LiveTabPanel = LiveTabPanel(),
    val shadowPanel: ShadowRankedTabPanel = ShadowRankedTabPanel(),
) : Disposable {
    /**
     * Reused every frame: render positions it from the measured close rect before drawing it.
     */
    private val closeButton = CloseButton()
    /**
     * Scratch layout reused to measure the latency text, so no GlyphLayout is allocated per frame.
     */
    private val glyphLayout = GlyphLayout()

    /** White pixel texture used for every solid fill. */
    private fun whitePixel(): Texture = WhitePixel.get()

    /**
     * The exhaustive when maps each tab to the panel it owns, so the scroll and gesture helpers
     * below reach the matching panel.
     */
    fun panelFor(tab: OnlineTab): GestureSurface<HubVerdict> = when (tab) {
        OnlineTab.Live -> livePanel
        OnlineTab.ShadowRanked -> shadowPanel
    }

    /** The given tab panel's current scroll offset. */
    fun scrollOffset(tab: OnlineTab): Float? = panelFor(tab).scrollOffset()

    /** Whether [tab]'s panel is still coasting after a flick release. */
    fun scrollCoasting(tab: OnlineTab): Boolean = panelFor(tab).scrollCoasting()

    /** Drain [deltaSec] of [tab]'s panel's deferred scroll motion; returns the px scrolled. */
    fun advance(tab: OnlineTab, deltaSec: Float): Float = when (tab) {
        // Only the named tab's panel is advanced; the other panel's deferred motion stays pending
        // until it is advanced itself.
        OnlineTab.Live -> livePanel.advance(deltaSec)
        OnlineTab.ShadowRanked -> shadowPanel.advance(deltaSec)
    }

    /** Cancel any in-progress drag on [tab]'s panel. */
    fun cancelGesture(tab: OnlineTab) {
        panelFor(tab).cancelGesture()
    }

    /**
     * Draws back to front: backdrop, panel shell, header, rejoin row, tabs, search dot, close
     * button, then the active body. Pointer coordinates default to NaN for callers that have no
     * pointer to report.
     */
    fun render(
        batch: SpriteBatch,
        camera: Camera,
        screenW: Float,
        screenH: Float,
        state: OnlineHubState,
        view: OnlineHubView = OnlineHubView(),
        shadowView: ShadowRankedView = ShadowRankedView(),
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
    ) {
        Fonts.ensureCreated()
        // A missing signed-in label means signed out, and measure then places the account control
        // instead of a rating slot.
        val geo = measure(
            screenW,
            screenH,
            state,
            searching = view.searching,
            account = view.signedInLabel == null,
            rejoinAvailable = view.rejoinAvailable,
        )
        val px = whitePixel()

        // Dim the whole screen, then draw the panel shell on top.
        batch.setColor(0f, 0f, 0f, 0.55f)
        // A 55% black fill over the full screen sits under the panel and mutes whatever is behind
        // the modal.
        batch.draw(px, 0f, 0f, screenW, screenH)
        OverlayChrome.drawPanel(
            batch,
            px,
            geo.panel.left,
            geo.panel.bottom,
            geo.panel.width,
            geo.panel.height,
            Color(0.06f, 0.1f, 0.09f, 0.97f),
        )

        renderHeader(batch, px, geo.identityRow, geo.rankedRow, geo.close, geo.leaderboard, geo.rating, geo.accountControl, view, pointerWorldX, pointerWorldY)

        // Rejoin row above the tab strip.
        val rejoinRect = geo.rejoin
        // The row is drawn only when measure created it, which happens only when
        // view.rejoinAvailable is true.
        if (rejoinRect != null) {
            HubDraw.drawButtonRow(
                batch,
                px,
                Fonts.buttonBold,
                L10n.get("online.live.rejoin"),
                rejoinRect.left,
                rejoinRect.bottom,
                rejoinRect.width,
                rejoinRect.height,
                HubDraw.borderPx(),
                pointerWorldX,
                pointerWorldY,
                ink = HubDraw.goGreenInk,
            )
        }

        // Tab strip.
        val labelFont = Fonts.button
        // The tab matching state.tab is drawn as active; the hit areas use the same liveTab and
        // shadowTab rects.
        drawTab(batch, px, labelFont, geo.liveTab, "online.hub.tab.live", state.tab == OnlineTab.Live, pointerWorldX, pointerWorldY)
        drawTab(batch, px, labelFont, geo.shadowTab, "online.hub.tab.shadowRanked", state.tab == OnlineTab.ShadowRanked, pointerWorldX, pointerWorldY)
        // Searching indicator on the live tab.
        geo.liveSearchIndicator?.let { dot ->
            batch.setColor(1f, 0.92f, 0.45f, 0.95f)
            batch.draw(px, dot.left, dot.bottom, dot.width, dot.height)
            batch.setColor(Color.WHITE)
        }
        // Resets the tint so the close button and body do not inherit an earlier color.
        batch.setColor(Color.WHITE)
        // The close button is laid out again each frame, so it follows resizes without separate
        // state.
        closeButton.layoutAt(geo.close.left, geo.close.bottom, geo.close.width)
        closeButton.render(batch, px, pointerWorldX, pointerWorldY)

        // Tab body.
        when (state.tab) {
            // Only the active panel renders, using its own scroll offset from the state; the
            // shadow panel also receives state.draft.
            OnlineTab.Live -> livePanel.render(batch, camera, geo.body, state.liveScroll, pointerWorldX, pointerWorldY, view)
            OnlineTab.ShadowRanked -> shadowPanel.render(batch, camera, geo.body, state.shadowScroll, pointerWorldX, pointerWorldY, shadowView, state.draft)
        }
    }

    /**
     * The leaderboard link is drawn in both cases. When accountControl is non-null, the signed-out
     * branch draws the sign-in button and its status, then returns before any identity, rating or
     * latency drawing.
     */
    private fun renderHeader(
        batch: SpriteBatch,
        px: Texture,
        identityRow: Rect,
        rankedRow: Rect,
        close: Rect,
        leaderboard: Rect,
        rating: Rect?,
        accountControl: Rect?,
        view: OnlineHubView,
        pointerX: Float,
        pointerY: Float,
    ) {
        val captionFont = Fonts.label
        val blipFont = Fonts.small
        drawHeaderLink(batch, px, leaderboard, L10n.get("leaderboard.open"), pointerX, pointerY)

        // Signed out: the header shows the sign-in control and its status instead of the identity line.
        if (accountControl != null) {
            val signingIn = view.signingIn
            // While sign-in is in progress the same control becomes a cancel action.
            val key = if (signingIn) "online.live.cancel_sign_in" else "online.live.sign_in_to_play"
            val accountActionLabel = L10n.get(key)
            HubDraw.drawButtonRow(
                batch,
                px,
                Fonts.button,
                accountActionLabel,
                accountControl.left,
                accountControl.bottom,
                accountControl.width,
                accountControl.height,
                HubDraw.borderPx(),
                pointerX,
                pointerY,
            )
            val status = when {
                // A blank or whitespace-only progress status falls back to the localized default.
                // Outside sign-in, a null auth error becomes an empty string, and nothing is
                // drawn.
                signingIn -> view.signingInStatus?.trim()?.ifEmpty { null } ?: L10n.get("online.live.status_signing_in")
                else -> view.authError?.trim().orEmpty()
            }
            if (status.isNotEmpty()) {
                val statusColor =
                    if (signingIn) Color(1f, 0.92f, 0.45f, 1f) else Color(0.95f, 0.55f, 0.45f, 1f)
                // The status runs from 10 px right of the control to 10 px short of the close
                // button. It gets at least 1 px of width even when the two overlap.
                val statusX = accountControl.right + Fonts.px(10f)
                val statusMax = (close.left - Fonts.px(10f) - statusX).coerceAtLeast(1f)
                // Wrapped rather than truncated so the full status stays readable.
                val statusBaseline = identityRow.centerY + blipFont.capHeight * 0.5f
                HubDraw.drawWrapped(batch, blipFont, status, statusX, statusBaseline, statusMax, statusColor)
            }
            return
        }

        // The identity line is empty when there is no label, which skips its drawing below.
        val identity = view.signedInLabel?.let { L10n.format("online.live.signed_in_as", it) } ?: ""
        val ratingText = ratingLine(view.eloRating)
        val latency = view.latencyMs?.let { LatencyLabel.text(it) } ?: ""

        // The right edge shared by the identity budget and the latency blip, 10 px left of the
        // close button.
        val clusterRight = close.left - Fonts.px(10f)
        // Measure the latency blip so the identity's ellipsis budget stops short of it.
        val latencyWidth = if (latency.isEmpty()) 0f else {
            glyphLayout.setText(blipFont, latency)
            glyphLayout.width
        }

        // Identity line, ellipsized to the width left of the latency blip.
        if (identity.isNotEmpty()) {
            // For example, with identityRow.left 100, close.left 500, a latency width of 40 and
            // unit px scale: clusterRight 490, so maxW = 490 − 40 − 12 − 100 = 338.
            val maxW = (clusterRight - latencyWidth - Fonts.px(12f) - identityRow.left).coerceAtLeast(1f)
            val baselineY = identityRow.centerY + captionFont.capHeight * 0.5f
            captionFont.color = Color(0.85f, 0.82f, 0.72f, 1f)
            captionFont.draw(batch, TextFit.ellipsize(captionFont, identity, maxW), identityRow.left, baselineY)
            captionFont.color = Color.WHITE
        }

        // Both the text and the slot are needed; measure leaves the slot null when it places the
        // account control.
        if (ratingText.isNotEmpty() && rating != null) {
            drawRatingLink(batch, px, rating, ratingText, pointerX, pointerY)
        }

        // Latency blip, right-aligned against the close button.
        if (latency.isNotEmpty()) {
            val blipY = identityRow.centerY + blipFont.capHeight * 0.5f
            // Right-aligning against clusterRight uses the width already measured for the identity
            // budget.
            val blipX = clusterRight - latencyWidth
            blipFont.color = view.latencyMs?.let(LatencyLabel::color) ?: Color(0.7f, 0.68f, 0.58f, 1f)
            blipFont.draw(batch, latency, blipX, blipY)
            // Fonts are shared, so each color change is reset to white after drawing.
            blipFont.color = Color.WHITE
        }
    }

    /**
     * Tabs are ordinary button rows; active marks the selected one.
     */
    private fun drawTab(
        batch: SpriteBatch,
        px: Texture,
        font: BitmapFont,
        rect: Rect,
        labelKey: String,
        active: Boolean,
        pointerX: Float,
        pointerY: Float,
    ) {
        HubDraw.drawButtonRow(
            batch,
            px,
            font,
            L10n.get(labelKey),
            rect.left,
            rect.bottom,
            rect.width,
            rect.height,
            HubDraw.borderPx(),
            pointerX,
            pointerY,
            active = active,
        )
    }

    private fun drawHeaderLink(
        batch: SpriteBatch,
        px: Texture,
        rect: Rect,
        label: String,
        pointerX: Float,
        pointerY: Float,
    ) {
        // Leaderboard link, centered in its slot.
        Hyperlink.drawCentered(
            batch,
            px,
            label,
            rect,
            hovered(rect, pointerX, pointerY),
        )
    }

    /**
     * Renders the rating as a hyperlink at its natural left edge, scaled down to fit the rating
     * slot if needed.
     */
    private fun drawRatingLink(
        batch: SpriteBatch,
        px: Texture,
        rect: Rect,
        label: String,
        pointerX: Float,
        pointerY: Float,
    ) {
        val font = Fonts.button
        // The scale comes from Fonts.fitScale of the label's hyperlink width against the slot
        // width and applies inside this block.
        Fonts.withFaceScale(font, Fonts.fitScale(Hyperlink.width(label), rect.width)) {
            val baselineY = rect.centerY - font.capHeight * 0.5f
            Hyperlink.draw(batch, px, label, rect.left, baselineY, hovered(rect, pointerX, pointerY))
        }
    }

    /**
     * The hover test is a plain containment check against the element's own rect.
     */
    private fun hovered(
        rect: Rect,
        pointerX: Float,
        pointerY: Float,
    ): Boolean = rect.contains(pointerX, pointerY)

    /**
     * Releases both owned tab panels.
     */
    override fun dispose() {
        livePanel.dispose()
        shadowPanel.dispose()
    }

    companion object {
        /**
         * Returns an empty string when MatchHistoryFormat gives no label, for example with no
         * rating, which suppresses the rating link.
         */
        fun ratingLine(eloRating: Double?): String = MatchHistoryFormat.ratingLabel(eloRating).orEmpty()

        /**
         * A pure function of its arguments, laid out top-down from the panel top. It is public, so
         * input handling can rebuild the same rects that render draws.
         */
        fun measure(
            screenW: Float,
            screenH: Float,
            state: OnlineHubState,
            searching: Boolean = false,
            account: Boolean = false,
            rejoinAvailable: Boolean = false,
        ): OnlineHubGeometry {
            // Portrait gets near-edge-to-edge margins; landscape keeps a wider side inset.
            val portrait = screenH > screenW
            // For 1920×1080 landscape: marginX 192 and marginY 86.4. For 1080×1920 portrait:
            // marginX 43.2 and marginY 76.8.
            val marginX = if (portrait) screenW * 0.04f else screenW * 0.10f
            val marginY = if (portrait) screenH * 0.04f else screenH * 0.08f
            // Landscape width is clamped into 1..px(560), so a 1920-wide screen gets px(560)
            // rather than 1536; portrait 1080 gets 993.6.
            val panelW = if (portrait) {
                (screenW - marginX * 2f).coerceAtLeast(1f)
            } else {
                // Landscape panels are capped so they don't stretch across very wide screens.
                (screenW - marginX * 2f).coerceIn(1f, Fonts.px(560f))
            }
            val panel = Rect(
                left = (screenW - panelW) * 0.5f,
                bottom = marginY,
                width = panelW,
                height = (screenH - marginY * 2f).coerceAtLeast(1f),
            )

            val pad = Fonts.px(if (portrait) 16f else 22f)

            // Header: identity row on top, rating / leaderboard / account row below.
            val identityRowH = Fonts.px(18f)
            val actionH = Fonts.px(40f)
            val statusRowH = identityRowH + actionH
            val innerGap = Fonts.px(6f)
            // The header's top edge sits one pad below the panel top, and the header holds the
            // identity and action rows.
            val headerY = panel.top - pad - statusRowH
            val header = Rect(
                left = panel.left + pad,
                bottom = headerY,
                width = (panel.width - pad * 2f).coerceAtLeast(1f),
                height = statusRowH,
            )
            val closeSide = Fonts.px(36f)
            // The close button is square and vertically centered across the full two-row header
            // height.
            val close = Rect(
                left = header.right - closeSide,
                bottom = header.bottom + (header.height - closeSide) * 0.5f,
                width = closeSide,
                height = closeSide,
            )
            val identityRow = Rect(header.left, header.top - identityRowH, header.width, identityRowH)
            // The ranked row takes the header below the 18 px identity row, 40 px at unit scale.
            val rankedRow = Rect(header.left, header.bottom, header.width, (header.height - identityRowH).coerceAtLeast(1f))
            val actionGap = Fonts.px(12f)
            val ratingW = Fonts.px(52f)
            val linkW = Fonts.px(128f)
            val clusterRight = close.left - Fonts.px(10f)
            val linkRight = clusterRight
            // The link slot is 128 px wide ending at clusterRight. Its left edge never moves
            // inside the rating slot plus the gap, so on narrow headers it shrinks.
            val linkLeft = (linkRight - linkW).coerceAtLeast(header.left + ratingW + actionGap)
            val leaderboard = Rect(linkLeft, rankedRow.bottom, (linkRight - linkLeft).coerceAtLeast(1f), rankedRow.height)
            val rating = if (account) {
                null
            } else {
                Rect(rankedRow.left, rankedRow.bottom, ratingW, rankedRow.height)
            }
            val accountH = Fonts.px(30f)
            // Prefers 180 px and fits left of the leaderboard link. The upper bound is raised to
            // at least 80 px because coerceIn throws when max < min.
            val accountControlW = Fonts.px(180f).coerceIn(
                Fonts.px(80f),
                (leaderboard.left - actionGap - header.left).coerceAtLeast(Fonts.px(80f)),
            )
            val accountControl = if (account) {
                Rect(header.left, header.bottom + (header.height - accountH) * 0.5f, accountControlW, accountH)
            } else {
                null
            }

            val tabH = Fonts.px(46f)
            // Rejoin row sits between the header and the tabs.
            val rejoinH = Fonts.px(40f)
            val rejoin = if (rejoinAvailable) {
                Rect(
                    left = panel.left + pad,
                    bottom = header.bottom - innerGap - rejoinH,
                    width = (panel.width - pad * 2f).coerceAtLeast(1f),
                    height = rejoinH,
                )
            } else {
                null
            }
            // Tabs hang below the rejoin row when it exists, otherwise directly below the header,
            // with innerGap spacing either way.
            val tabsY = (rejoin?.bottom ?: header.bottom) - innerGap - tabH
            val tabStrip = Rect(
                left = panel.left + pad,
                bottom = tabsY,
                width = (panel.width - pad * 2f).coerceAtLeast(1f),
                height = tabH,
            )
            val tabGap = Fonts.px(8f)
            // Two equal tabs share the strip width minus one 8 px gap.
            val tabW = ((tabStrip.width - tabGap) / 2f).coerceAtLeast(1f)
            val liveTab = Rect(tabStrip.left, tabStrip.bottom, tabW, tabH)
            val shadowTab = Rect(liveTab.right + tabGap, tabStrip.bottom, tabW, tabH)
            // Searching indicator, inset from the live tab's top-right corner.
            val hubSearchDotSize = Fonts.px(10f)
            val hubSearchInset = Fonts.px(8f)
            // The dot's top-right corner sits 8 px inside the live tab's top-right corner.
            val liveSearchIndicator = if (searching) {
                Rect(
                    left = liveTab.right - hubSearchInset - hubSearchDotSize,
                    bottom = liveTab.top - hubSearchInset - hubSearchDotSize,
                    width = hubSearchDotSize,
                    height = hubSearchDotSize,
                )
            } else {
                null
            }

            // The body fills from one pad above the panel bottom to 16 px below the tab strip,
            // with at least 1 px of height.
            val bodyH = (tabStrip.bottom - Fonts.px(16f)) - (panel.bottom + pad)
            val body = Rect(
                left = panel.left + pad,
                bottom = panel.bottom + pad,
                width = (panel.width - 2f * pad).coerceAtLeast(1f),
                height = bodyH.coerceAtLeast(1f),
            )
            // The active tab is recorded with the rects so consumers of the geometry know which
            // body it describes.
            return OnlineHubGeometry(
                panel = panel,
                header = header,
                identityRow = identityRow,
                rankedRow = rankedRow,
                tabStrip = tabStrip,
                liveTab = liveTab,
                shadowTab = shadowTab,
                leaderboard = leaderboard,
                rating = rating,
                close = close,
                body = body,
                activeTab = state.tab,
                rejoin = rejoin,
                accountControl = accountControl,
                liveSearchIndicator = liveSearchIndicator,
            )
        }
    }
}
