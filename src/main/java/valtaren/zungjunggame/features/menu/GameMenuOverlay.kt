package valtaren.zungjunggame.features.menu

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.render.assets.WhitePixel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.ui.OverlayBodyScroll
import valtaren.zungjunggame.render.ui.OverlayChrome
import valtaren.zungjunggame.render.ui.OverlayViewport
import valtaren.zungjunggame.render.ui.tapSlopPx
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.Rect
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The menu card of the root screen and of a running game: a title, the signed-in identity row
 * (which opens a one-item account dropdown), and a scrolling list of [Action] rows chosen by the
 * [MenuContext] and the render flags. A chosen row reports its [Action] name as the verdict's
 * selected id. Layout state from the last render drives hit tests, so input before the first
 * render hits nothing.
 */
class GameMenuOverlay : Disposable, GestureSurface<GameMenuVerdict> {

    /** One menu row; [labelKey] is its L10n key. */
    enum class Action(val labelKey: String) {
        /**
         * Each enum name is the verdict's selected id, so renaming a constant changes what the
         * route receives.
         */
        NewGame("menu.new_game"),
        Continue("menu.continue"),
        PlayAgainstBots("menu.play_against_bots"),
        Tutorial("menu.tutorial"),
        LogIn("menu.log_in"),
        LogOut("menu.log_out"),
        ChangeName("menu.change_name"),
        Players("menu.players"),
        Reference("menu.reference"),
        Forfeit("menu.forfeit"),
        ExitToMainMenu("menu.exit_to_main_menu"),
        Exit("menu.exit"),
        About("menu.about"),
        Settings("menu.settings"),
        ScoreTable("menu.score_table"),
        OpenLanguage("menu.language"),
        Notices("menu.notices"),
    }

    private val glyphs = GlyphLayout()
    private val body = OverlayBodyScroll()

    private var panel: Rect? = null
    private var identity: Rect? = null
    private var dropdown: Rect? = null
    private var dropdownOpen = false
    private var actions: List<Action> = emptyList()
    private var rowH = 0f
    private var rowGap = 0f

    private enum class PressTarget { None, Chrome, Identity, Dropdown, Body }
    private var pressTarget = PressTarget.None
    private var pressY = Float.NaN
    private var dragged = false

    private fun whitePixel(): Texture = WhitePixel.get()

    override fun scrollOffset(): Float = body.scrollY
    override fun scrollCoasting(): Boolean = body.isCoasting
    fun advance(deltaSec: Float): Float = body.advance(deltaSec)

    /** The card and the open dropdown's item of the last render; null before it. */
    fun measureGeometry(): GameMenuGeometry = GameMenuGeometry(panel, dropdown)

    /** The row under a point of the body, or null off the rows. */
    private fun actionAt(x: Float, y: Float): Action? {
        // rowH is 0 until the first render or seed, so rows are not hit before then.
        if (x.isNaN() || y.isNaN() || rowH <= 0f || !body.hitsContent(x, y)) return null
        // Rows repeat every rowH + rowGap. For example, rowH 48 and rowGap 8 put a row top every
        // 56.
        val index = body.rowIndexAt(y, 0f, rowH, rowH + rowGap, actions.size) ?: return null
        return actions[index]
    }

    /**
     * The open dropdown takes a press first, since it floats over the rows; a press outside the
     * card and the dropdown is declined, so the route's outside handling takes it.
     */
    override fun onPointerDown(x: Float, y: Float): Boolean {
        body.cancel()
        clearGesture()
        // pressY is set before the card test. A declined press keeps target None, so its release
        // reports nothing.
        pressY = y
        pressTarget = when {
            dropdown?.contains(x, y) == true -> PressTarget.Dropdown
            // The dropdown is tested before the panel, so a press on it is taken even where the
            // panel would not claim it.
            panel?.contains(x, y) != true -> return false
            identity?.contains(x, y) == true -> PressTarget.Identity
            body.contains(x, y) && body.beginPointer(x, y) -> PressTarget.Body
            else -> PressTarget.Chrome
        }
        return true
    }

    override fun onPointerDrag(x: Float, y: Float): GameMenuVerdict? {
        if (pressTarget == PressTarget.Body) return GameMenuVerdict(dragScrollOffset = body.dragTo(y))
        if (!pressY.isNaN() && abs(y - pressY) > tapSlopPx()) dragged = true
        return null
    }

    /**
     * A row tap selects its action, the identity row toggles the dropdown and its item selects
     * [Action.ChangeName]; any tap that is not on the identity row closes an open dropdown. A body
     * drag reports where the list settled.
     */
    override fun onPointerUp(x: Float, y: Float): GameMenuVerdict {
        val target = pressTarget
        val tap = !dragged
        clearGesture()
        // false closes an open dropdown. When it is already closed, null leaves the field unset.
        val close = if (dropdownOpen) false else null
        return when (target) {
            PressTarget.Dropdown ->
                if (tap) GameMenuVerdict(selectedId = Action.ChangeName.name, accountDropdownOpen = false)
                else GameMenuVerdict()
            PressTarget.Identity ->
                if (tap) GameMenuVerdict(accountDropdownOpen = !dropdownOpen) else GameMenuVerdict()
            PressTarget.Body ->
                if (body.endPointer()) GameMenuVerdict(settledScrollOffset = body.scrollY)
                else GameMenuVerdict(selectedId = actionAt(x, y)?.name, accountDropdownOpen = close)
            PressTarget.Chrome -> GameMenuVerdict(accountDropdownOpen = close)
            PressTarget.None -> GameMenuVerdict()
        }
    }

    override fun onScroll(amountY: Float, x: Float, y: Float): Boolean {
        body.wheel(amountY)
        return true
    }

    override fun cancelGesture() {
        body.cancel()
        clearGesture()
    }

    private fun clearGesture() {
        pressTarget = PressTarget.None
        pressY = Float.NaN
        dragged = false
    }

    fun render(
        batch: SpriteBatch,
        camera: Camera,
        worldW: Float,
        worldH: Float,
        scrollOffset: Float,
        accountDropdownOpen: Boolean,
        pointerX: Float,
        pointerY: Float,
        context: MenuContext,
        showScoreTable: Boolean,
        showForfeit: Boolean,
        showContinue: Boolean,
        showIdentity: Boolean,
        signedInLabel: String?,
        eloRating: Double?,
        showExit: Boolean,
        showNotices: Boolean,
        hasUnseenNotices: Boolean,
    ) {
        Fonts.ensureCreated()
        val px = whitePixel()
        val titleFont = Fonts.labelActive
        val font = Fonts.button
        // Rows are rebuilt every render. Signed-in status is taken from signedInLabel being
        // non-null.
        actions = actionsFor(context, showScoreTable, showForfeit, showContinue, showIdentity, signedInLabel != null, showExit, showNotices)
        // The identity row shows only for a signed-in player; a signed-out one gets the LogIn row.
        val identityText = if (showIdentity && signedInLabel != null) {
            // With a label and a rating of 1512.6, the row reads "label  1513" (two spaces
            // between).
            eloRating?.let { "$signedInLabel  ${it.roundToInt()}" } ?: signedInLabel
        } else {
            null
        }
        // An open request is ignored when no identity row is shown.
        dropdownOpen = accountDropdownOpen && identityText != null

        val title = L10n.get("menu.title")
        val padX = Fonts.px(24f)
        val padY = Fonts.px(20f)
        // rowH and rowGap are kept for hit tests between renders.
        rowH = maxOf(Fonts.px(48f), font.lineHeight + Fonts.px(22f))
        rowGap = Fonts.px(8f)
        val gap = Fonts.px(14f)

        var contentW = Fonts.textWidth(titleFont, title)
        for (a in actions) contentW = maxOf(contentW, Fonts.textWidth(font, L10n.get(a.labelKey)) + Fonts.px(40f))
        identityText?.let { contentW = maxOf(contentW, Fonts.textWidth(font, it) + Fonts.px(60f)) }
        val avail = OverlayViewport.available(worldW, worldH)
        // Portrait allows 88% of the world width; landscape allows 50%.
        val maxW = OverlayViewport.maxPanelWidth((if (worldH > worldW) 0.88f else 0.5f) * worldW, avail, worldW, Fonts.px(24f))
        val panelW = maxOf(Fonts.px(300f), contentW + padX * 2f).coerceAtMost(maxW)
        val identityH = if (identityText != null) rowH + gap else 0f
        val chromeH = padY * 2f + titleFont.lineHeight + gap + identityH
        // n rows with n - 1 gaps. For example, 3 rows of 48 with gaps of 8 give 160. An empty list
        // gives 0 rather than a negative gap.
        val contentH = actions.size * rowH + (actions.size - 1).coerceAtLeast(0) * rowGap
        // This card has no footer, so the body's bottom inset is padY alone.
        val fit = body.fitAndPlace(avail, panelW, chromeH, contentH, padY, scrollY = scrollOffset)
        val left = fit.left
        val bottom = fit.bottom
        val panelH = fit.cardH
        panel = Rect(left, bottom, panelW, panelH)
        val rowLeft = left + padX
        val rowW = body.contentWidth(panelW, padX * 2f, Fonts.px(24f))
        val titleTop = bottom + panelH - padY
        // The identity row sits under the title and spans the full inner width rather than rowW.
        identity = identityText?.let { Rect(rowLeft, titleTop - titleFont.lineHeight - gap - rowH, panelW - padX * 2f, rowH) }
        // The dropdown hangs directly below the identity row, at the same width and one row tall.
        dropdown = if (dropdownOpen) identity?.let { Rect(it.left, it.bottom - rowH, it.width, rowH) } else null

        batch.setColor(0f, 0f, 0f, 0.45f)
        batch.draw(px, 0f, 0f, worldW, worldH)
        OverlayChrome.drawPanel(batch, px, left, bottom, panelW, panelH, Color(0.06f, 0.10f, 0.09f, 0.97f))
        val titleW = Fonts.textWidth(titleFont, title)
        Fonts.drawText(batch, titleFont, title, left + (panelW - titleW) * 0.5f, titleTop, Color.WHITE)
        // identity is non-null only when identityText is, so the !! holds.
        identity?.let { drawRow(batch, px, it, identityText!!, dropdownOpen, it.contains(pointerX, pointerY), dot = false) }

        // While the dropdown is open the rows under it show no hover.
        val overDropdown = dropdown?.contains(pointerX, pointerY) == true
        val hover = if (overDropdown) null else actionAt(body.hoverX(pointerX), body.hoverY(pointerY))
        body.drawBody(batch, camera, px, pointerX, pointerY) {
            var rowTop = body.contentTop
            for (a in actions) {
                val rowBottom = rowTop - rowH
                // Rows wholly outside the body viewport are skipped, but rowTop still advances
                // past them.
                if (rowBottom < body.bottom + body.height && rowTop > body.bottom) {
                    drawRow(
                        batch, px, Rect(rowLeft, rowBottom, rowW, rowH), L10n.get(a.labelKey),
                        selected = false, hovered = a == hover,
                        dot = a == Action.Notices && hasUnseenNotices,
                    )
                }
                rowTop = rowBottom - rowGap
            }
        }
        // Drawn after the body so it covers the rows beneath it.
        dropdown?.let { drawRow(batch, px, it, L10n.get(Action.ChangeName.labelKey), false, overDropdown, dot = false) }
        batch.setColor(Color.WHITE)
    }

    private fun drawRow(
        batch: SpriteBatch,
        px: Texture,
        r: Rect,
        label: String,
        selected: Boolean,
        hovered: Boolean,
        dot: Boolean,
    ) {
        val bg = when {
            hovered -> Color(0.22f, 0.38f, 0.28f, 0.96f)
            selected -> Color(0.18f, 0.32f, 0.24f, 0.96f)
            else -> Color(0.10f, 0.16f, 0.13f, 0.96f)
        }
        val rim = if (hovered || selected) Color(1f, 0.92f, 0.45f, 0.9f) else Color(0.75f, 0.85f, 0.70f, 0.40f)
        OverlayChrome.drawButton(
            batch, px, Fonts.button, glyphs, label, r.left, r.bottom, r.width, r.height, bg, rim,
            if (hovered) Color(1f, 0.96f, 0.82f, 1f) else Color(0.96f, 0.94f, 0.88f, 1f),
        )
        // The unseen-notices mark: a small gold square at the row's right end.
        if (dot) {
            val side = Fonts.px(10f)
            batch.setColor(1f, 0.82f, 0.3f, 1f)
            batch.draw(px, r.right - Fonts.px(16f) - side, r.bottom + (r.height - side) * 0.5f, side, side)
            batch.setColor(Color.WHITE)
        }
    }

    /**
     * Test seam: seed the hit-testable geometry a render produces, without GL. The rows of
     * [actions] stack from the top of [bodyRect] at [rowH] plus [rowGap].
     */
    internal fun seedLayoutForTest(
        panel: Rect,
        bodyRect: Rect,
        actions: List<Action>,
        rowH: Float,
        rowGap: Float,
        identity: Rect? = null,
        dropdown: Rect? = null,
    ) {
        this.panel = panel
        this.identity = identity
        this.dropdown = dropdown
        // The seeded dropdown decides whether the dropdown counts as open, as render does.
        dropdownOpen = dropdown != null
        this.actions = actions
        this.rowH = rowH
        this.rowGap = rowGap
        // This uses the same content height formula as render, so the seeded scroll range matches.
        val contentH = actions.size * rowH + (actions.size - 1).coerceAtLeast(0) * rowGap
        body.layout(bodyRect.left, bodyRect.bottom, bodyRect.width, bodyRect.height, contentH, 0f)
        cancelGesture()
    }

    override fun dispose() = Unit

    companion object {
        /** Whether the platform lets the app close itself (not on iOS or the web). */
        fun canExit(): Boolean = when (Gdx.app?.type) {
            Application.ApplicationType.iOS, Application.ApplicationType.WebGL -> false
            else -> true
        }

        /** The rows for [context] and the flags, top to bottom. */
        internal fun actionsFor(
            context: MenuContext,
            showScoreTable: Boolean,
            showForfeit: Boolean,
            showContinue: Boolean,
            showIdentity: Boolean,
            signedIn: Boolean,
            showExit: Boolean,
            showNotices: Boolean,
        ): List<Action> = buildList {
            // Continue is always first when shown.
            if (showContinue) add(Action.Continue)
            when (context) {
                MenuContext.Root -> {
                    add(Action.PlayAgainstBots)
                    add(Action.Players)
                    add(Action.Tutorial)
                }
                MenuContext.LocalGame -> add(Action.NewGame)
                // Tutorial and OnlinePlay add no context rows.
                MenuContext.Tutorial, MenuContext.OnlinePlay -> Unit
            }
            if (showScoreTable) add(Action.ScoreTable)
            if (showForfeit) add(Action.Forfeit)
            if (showNotices) add(Action.Notices)
            add(Action.Reference)
            add(Action.Settings)
            add(Action.OpenLanguage)
            // LogIn or LogOut appears only when the identity is shown.
            if (showIdentity) add(if (signedIn) Action.LogOut else Action.LogIn)
            // About on the root menu, otherwise ExitToMainMenu. Exit, when shown, is always last.
            add(if (context == MenuContext.Root) Action.About else Action.ExitToMainMenu)
            if (showExit) add(Action.Exit)
        }
    }
}
