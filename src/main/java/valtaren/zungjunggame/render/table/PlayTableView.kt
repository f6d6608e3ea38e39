/*
 * Builds and draws the play table from a TableViewState and per-frame TableRenderInputs, and
 * answers hit tests and anchor queries against that layout. Each frame advance moves the
 * animations, motion may reconcile the TileBoard toward slot targets, and render draws tiles, wall
 * marker, arcs, labels, claim panel, hints and banners, reconciling itself when motion did not
 * run. computeTableLayout turns screen size into tile and inset metrics; collectSeatSlots turns
 * each seat's placements into DesiredSlot targets with glows. TableApply requests, deduplicated by
 * id, clear the board for a new, restored or wall-built hand.
 */
package valtaren.zungjunggame.render.table

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Disposable
import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.engine.ChoiceKind
import valtaren.zungjunggame.hints.McHintArmSnapshot
import valtaren.zungjunggame.i18n.L10n
import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.assets.TileAssets
import valtaren.zungjunggame.render.claim.ClaimActionPanel
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.hint.HintButtonOverlay
import valtaren.zungjunggame.render.hint.HintUi
import valtaren.zungjunggame.render.hint.McHintLabels
import valtaren.zungjunggame.render.seats.PlayerAreaLayout
import valtaren.zungjunggame.render.seats.SeatLabelDrawer
import valtaren.zungjunggame.render.seats.SeatSide
import valtaren.zungjunggame.render.tiles.DesiredSlot
import valtaren.zungjunggame.render.tiles.SlotKey
import valtaren.zungjunggame.render.tiles.SlotKind
import valtaren.zungjunggame.render.tiles.TileBoard
import valtaren.zungjunggame.render.tiles.TileDrawer
import valtaren.zungjunggame.render.tiles.TileFocusGlow
import valtaren.zungjunggame.render.tiles.TilePose
import valtaren.zungjunggame.render.tiles.VisualTile
import valtaren.zungjunggame.render.ui.ParkChromeGroup
import valtaren.zungjunggame.render.ui.ParkRelease
import valtaren.zungjunggame.render.ui.ParkableChrome
import valtaren.zungjunggame.render.ui.UiChip
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffFx
import valtaren.zungjunggame.render.wallbuild.WallBuildHandoffSnapshot
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.table.DiscardOrigin
import valtaren.zungjunggame.session.table.TableViewState
import valtaren.zungjunggame.ui.GestureSurface
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Full table scene: player areas, wall marker, rivers, claim panel and hint chrome.
 */
class PlayTableView(
    private val assets: TileAssets = TileAssets(),
    private val drawer: TileDrawer = TileDrawer(assets),
) : ParkableChrome, GestureSurface<ParkRelease>, Disposable
{
    // --- Layout constants ---
    var tileAspect: Float = 0.75f
    // Hand tile height is the screen's short side times this: 1080 px gives 91.8 px, and with a
    // 0.75 aspect the width is 68.85 px.
    var handTileHeightFraction: Float = 0.085f
    // River tile height relative to the hand tile, so 91.8 px becomes about 71.6 px.
    var discardScale: Float = 0.78f
    // Tile and meld gaps scale with the hand tile width; the row gap scales with the hand tile
    // height.
    var tileGapFraction: Float = 0.08f
    var meldGapFraction: Float = 0.35f
    var rowGapFraction: Float = 0.14f
    // Starting river row length; computeTableLayout lowers it one tile at a time, down to 3, while
    // a row is wider than 72% of the screen.
    var preferredDiscardsPerRow: Int = 6
    // Lift and scale of the hovered hand tile when drawn; highlightedHandAnchor and the magnifier
    // tip use the same factors so their positions match the drawn pose.
    var hoverLiftFraction: Float = 0.14f
    var hoverScale: Float = 1.08f

    /** Per-frame table state, copied from [TableRenderInputs] in [applyFrom]. */
    var highlightLiveWall: Boolean = false
    var boardHighlight: BoardHighlight = BoardHighlight.none
    var interact: TableInteract = TableInteract.Play
    // While true, the prompt pulse stays at zero, Prompt and Secondary tutorial outlines are
    // dropped, and render asks the board to prefer the highlighted hand tile when matching.
    var overlayLeaderActive: Boolean = false
    var revealedSeats: Set<Int> = emptySet()

    /** Hands for the human seat (screen space), rebuilt each layout. */
    private val humanHandHits = ArrayList<HandHit>(16)
    // Index into humanHandHits of the hovered selectable tile, or -1; reset at the start of
    // refreshHits and render.
    var hoveredHandIndex: Int = -1
        private set
    var hoveredVisualId: Int = -1
        private set

    // Tile type under the pointer, selectable or not; the board highlights its copies.
    private var hoveredMatchType: Int = -1

    // --- Screen / orientation ---
    private var lastLayoutW = -1f
    // Last laid-out screen size; -1 until the first snap check, so that first call is not counted
    // as a resize.
    private var lastLayoutH = -1f

    /** True after [reconcileInternal] in [motion]; [render] skips a duplicate reconcile. */
    private var motionReconciled = false

    // --- Hint panel ---
    var hintUi: HintUi = HintUi.Off
        private set
    // Hint arm labels; refreshRecommendation drops any arm whose choice is no longer legal.
    private var mcHintArms: List<McHintArmSnapshot> = emptyList()

    fun getMcHintArms(): List<McHintArmSnapshot> = mcHintArms

    private val font: BitmapFont get() = Fonts.body
    private val glyphLayout = GlyphLayout()
    private val claimPanel = ClaimActionPanel(drawer)
    private val winCurveDrawer = ConnectorCurveDrawer()
    private val liveWallMarker = LiveWallMarker(drawer)
    private val activeSeatSweep = ActiveSeatSweep()
    private val activeSeatTriangle = ActiveSeatTriangle()

    // --- Bottom chrome ---
    var bottomReservePx: Float = 0f

    /** Overrides [SafeArea.current] when set. */
    var safeInsets: SafeArea.Insets? = null

    // An explicit override wins; otherwise the platform's current safe area is read on every call.
    private fun safeInsetSnapshot(): SafeArea.Insets = safeInsets ?: SafeArea.current()

    // --- Shared table-on-floor helpers ---
    private val board = TileBoard()
    private val uiChip = UiChip()
    private val hintButton = HintButtonOverlay(uiChip)
    private val seatLabels = SeatLabelDrawer()
    private val handoffFx = WallBuildHandoffFx()
    // All park gesture calls for the hint button and claim panel are forwarded to this group.
    private val parkChrome = ParkChromeGroup(listOf(hintButton, claimPanel))

    // Ready discard types from the discard waits, passed to every board draw.
    private var readyDiscardTypes: Set<Int> = emptySet()

    init {
        Fonts.ensureCreated()
    }

    // --- Busy + hover ---

    /** True while board tiles are still moving. */
    fun isAnimating(): Boolean = board.isBusy()

    /** True when a frame must be rendered (animation, wall shift, handoff, turn sweep or prompt pulse). */
    fun needsFrames(): Boolean =
        isAnimating() || liveWallMarker.isShifting() || handoffFx.isRunning || activeSeatSweep.isTurning ||
            boardHighlight.hasPrompt() && !overlayLeaderActive

    /** World-space hit test for human hands (click / key). Respects [interact]. */
    fun hitAt(worldX: Float, worldY: Float): HandHit? {
        // Boxes are searched from the last added backward, so where boxes overlap the later one
        // wins; outside Play mode nothing is hit.
        if (!interact.allowsHits) return null
        for (i in humanHandHits.indices.reversed()) {
            if (humanHandHits[i].contains(worldX, worldY)) return humanHandHits[i]
        }
        return null
    }

    /** Rebuild draw-independent hit data + claim chips (press handlers before [render]). */
    fun refreshHits(
        view: TableViewState?,
        screenW: Float,
        screenH: Float,
        pointerX: Float,
        pointerY: Float,
        inputs: TableRenderInputs,
    ): BoardHitBoxes {
        // Inputs are applied first so interact and highlights are current before hover and hit
        // data are rebuilt.
        applyFrom(inputs)
        humanHandHits.clear()
        hoveredHandIndex = -1
        hoveredVisualId = -1
        val live = interact == TableInteract.Play
        // A NaN pointer outside Play mode means no hover and no match highlight.
        updateHandHitsAndHover(if (live) pointerX else Float.NaN, if (live) pointerY else Float.NaN)
        // Hand boxes were already rebuilt from the board, so they are returned even without a view
        // or a screen size.
        if (view == null || screenW <= 0f || screenH <= 0f) return BoardHitBoxes(humanHandHits.toList(), emptyList(), null)
        // The claim panel needs the latch set in reconcile; the act-on-hand panel does not.
        val showClaimPanel = view.isHumanClaimTurn && claimPanelLatched
        val panelChoices = if (showClaimPanel || view.isHumanActOnHandPanel) view.myChoices else null
        val layout = computeTableLayout(screenW, screenH)
        val panelTileH = layout.handH * 0.72f
        val panelGap = layout.rowGap
        // Panel row position: with edgeInsetBottom 200, handH 90 and rowGap 12.6, tiles are 64.8
        // tall and panelY is 200 + 45 + 12.6 + 74.52 = 332.12; render and claimRowLayout use the
        // same formula, so all three must change together.
        val panelY = layout.edgeInsetBottom + layout.handH * 0.5f + panelGap + panelTileH * 1.15f
        // -1 is passed when no discard is pending.
        val discardType = if (view.isPendingDiscard) view.lastDiscarded else -1
        val claimButtons = if (live && panelChoices != null) {
            claimPanel.buttons(discardType, panelChoices, screenW, screenH, panelY, panelTileH, tileAspect)
        } else {
            emptyList()
        }
        // Slots are collected here only for the human row anchors of the hint button; the board is
        // not reconciled.
        val seats = collectSeatSlots(view, layout, screenW, screenH, humanDiscarding = view.isHumanDiscardTurn && live, winnerSeat = view.winnerSeat)
        var hint: HintButtonOverlay.Hit? = null
        // The hint button only has a hit box on a live interactive turn with hints on.
        if (inputs.hintsEnabled && live && view.isHumanInteractiveTurn) {
            hint = hintButton.hitBox(
                seats.humanRowRightX, seats.humanRowCenterY, layout.handH,
                screenW, screenH, layout.edgeInsetBottom,
            )
        }
        return BoardHitBoxes(humanHandHits.toList(), claimButtons, hint)
    }

    // --- Driver queries ---
    fun isHumanDiscardTurn(view: TableViewState): Boolean = view.isHumanDiscardTurn
    fun isHumanClaimTurn(view: TableViewState): Boolean = view.isHumanClaimTurn
    fun isHumanActOnHandPanel(view: TableViewState): Boolean = view.isHumanActOnHandPanel
    fun isHumanInteractiveTurn(view: TableViewState): Boolean = view.isHumanInteractiveTurn

    // Returns the first human hand box whose type is among the board highlight's hand anchor
    // types, or null.
    fun highlightedHandAnchor(): HandHit? {
        val types = boardHighlight.handAnchorTypes()
        if (types.isEmpty()) return null
        val hit = humanHandHits.firstOrNull { it.tileType in types } ?: return null
        if (hit.visualId == hoveredVisualId) {
            // A hovered tile is drawn lifted and scaled, so the anchor follows it: with h 90 the
            // center rises by 12.6 and the box grows by 1.08.
            return HandHit(
                hit.worldX,
                hit.worldY + hit.h * hoverLiftFraction,
                hit.w * hoverScale,
                hit.h * hoverScale,
                hit.tileType,
                hit.isDrawnSlot,
                hit.visualId,
                hit.slotIndex,
            )
        }
        return hit
    }

    fun pendingDiscardAnchor(): HandHit? = board.pendingDiscardHit()?.toHandHit()

    /** Live-wall marker bounds on screen, once it has been drawn. */
    fun liveWallAnchor(): HandHit? {
        // The wall bounds are recorded only by render, so this stays null until the marker has
        // been drawn once.
        if (lastLiveWallW <= 0f) return null
        return HandHit(lastLiveWallCx, lastLiveWallCy, lastLiveWallW, lastLiveWallH, -1, false)
    }

    private var lastLiveWallCx = 0f
    private var lastLiveWallCy = 0f
    private var lastLiveWallW = 0f
    private var lastLiveWallH = 0f

    /** Maps target ids ("river.last", "wall.live", "tile.N") to world-space anchors. */
    fun anchorForTarget(targetId: String, humanSeat: Int): HandHit? {
        when {
            targetId == "river.last" -> return pendingDiscardAnchor()
            targetId == "wall.live" -> return liveWallAnchor()
        }
        // For tile.N: the prompted hand tile if it has type N, then the human's own copy, then the
        // pending discard if it has type N; any other id, or an invalid N, falls back to the
        // prompted hand tile.
        val type = tileTypeFromTarget(targetId)
        if (type != null) {
            val prompted = highlightedHandAnchor()
            if (prompted?.tileType == type) return prompted
            val own = board.youCopyHit(humanSeat, type)
            if (own != null) return own.toHandHit()
            val pending = pendingDiscardAnchor()
            return pending?.takeIf { it.tileType == type }
        }
        return highlightedHandAnchor()
    }

    private fun TileBoard.HandHitInfo.toHandHit(): HandHit =
        HandHit(worldX, worldY, w, h, tileType, isDrawnSlot, visualId, slotIndex)

    private fun tileTypeFromTarget(targetId: String): Int? {
        if (!targetId.startsWith("tile.")) return null
        // Only 0..33 is accepted: tile.12 gives 12, while tile.34 and tile.x give null.
        return targetId.removePrefix("tile.").toIntOrNull()?.takeIf { it in 0 until 34 }
    }

    fun claimRowLayout(view: TableViewState, screenW: Float, screenH: Float): ClaimActionPanel.RowLayout? {
        if (screenW <= 0f || screenH <= 0f) return null
        val layout = computeTableLayout(screenW, screenH)
        val panelTileH = layout.handH * 0.72f
        // Same panel placement as refreshHits and render, so the returned row lines up with the
        // drawn panel.
        val panelY = layout.edgeInsetBottom + layout.handH * 0.5f + layout.rowGap + panelTileH * 1.15f
        val discardType = if (view.isPendingDiscard) view.lastDiscarded else -1
        return claimPanel.layoutRow(discardType, view.myChoices, screenW, screenH, panelY, panelTileH, tileAspect)
    }

    // --- Input: parkable chrome (hint, claim row) ---
    override val parkChromeLabel: String get() = parkChrome.parkChromeLabel

    // Park gesture calls pass straight through to parkChrome.
    override fun hitsParkChrome(worldX: Float, worldY: Float): Boolean =
        parkChrome.hitsParkChrome(worldX, worldY)

    override fun onParkPointerDown(worldX: Float, worldY: Float): Boolean =
        parkChrome.onParkPointerDown(worldX, worldY)

    override fun onParkPointerDrag(worldX: Float, worldY: Float) =
        parkChrome.onParkPointerDrag(worldX, worldY)

    override fun onParkPointerUp(worldX: Float, worldY: Float): ParkRelease =
        parkChrome.onParkPointerUp(worldX, worldY)

    override fun cancelPark() = parkChrome.cancelPark()

    // GestureSurface entry points map onto the park handlers; a drag never yields a release, only
    // pointer up does.
    @Suppress("unused")
    override fun onPointerDown(x: Float, y: Float): Boolean = onParkPointerDown(x, y)

    @Suppress("unused")
    override fun onPointerDrag(x: Float, y: Float): ParkRelease? {
        onParkPointerDrag(x, y)
        return null
    }

    override fun onPointerUp(x: Float, y: Float): ParkRelease = onParkPointerUp(x, y)

    @Suppress("unused")
    override fun cancelGesture() = cancelPark()

    fun restoreParkedChrome(hintX: Float, hintY: Float, claimX: Float, claimY: Float) {
        // A saved position is not applied while a park drag is in progress.
        if (parkChrome.parking) return
        hintButton.setPark(hintX, hintY)
        claimPanel.setPark(claimX, claimY)
    }

    /** Clears hover state, any parked-chrome drag, and claim panel / hint button state. */
    fun clearHover() {
        hoveredHandIndex = -1
        hoveredVisualId = -1
        hoveredMatchType = -1
        parkChrome.cancelPark()
        claimPanel.clear()
        hintButton.clear()
    }

    /** Drops stale recommendation state between seats / turns. */
    fun clearRecommendation() {
        hintUi = HintUi.Off
        mcHintArms = emptyList()
    }

    fun activateHint(choices: List<Choice>) {
        // One choice gives Active, two or more give Exhausted, and none turns the hint off.
        hintUi = when {
            choices.isEmpty() -> HintUi.Off
            choices.size == 1 -> HintUi.Active(choices)
            else -> HintUi.Exhausted(choices)
        }
    }

    /** Replaces the hint arm labels; [emptyList] clears them. */
    @Suppress("unused")
    fun setMcHintArms(arms: List<McHintArmSnapshot>) {
        mcHintArms = arms
    }

    // --- Layout records ---
    private data class TableLayout(
        val handW: Float,
        val handH: Float,
        val tileGap: Float,
        val rowGap: Float,
        val edgeInsetLeft: Float,
        val edgeInsetRight: Float,
        val edgeInsetOpposite: Float,
        val edgeInsetBottom: Float,
        val metrics: PlayerAreaLayout.Metrics,
        val alongEdgePad: Float,
        val rulesTextH: Float,
        val rulesPadX: Float,
        val rulesPadY: Float,
        val seatLabelGap: Float,
    ) {
        /**
         * Maps each seat side to its inset from the matching screen edge.
         */
        fun edgeInsetFor(side: SeatSide): Float = when (side) {
            SeatSide.Bottom -> edgeInsetBottom
            SeatSide.Left -> edgeInsetLeft
            SeatSide.Right -> edgeInsetRight
            SeatSide.Opposite -> edgeInsetOpposite
        }
    }

    private data class SeatMeta(
        val seat: Int,
        val side: SeatSide,
    )

    // seatBounds holds minX, minY, maxX, maxY per seat over non-river tiles; the discard, human
    // row and winner anchors stay NaN when no matching tile was placed.
    private data class SeatSlots(
        val metas: List<SeatMeta>,
        val desired: ArrayList<DesiredSlot>,
        val seatBounds: Map<Int, FloatArray> = emptyMap(),
        val pendingDiscardX: Float,
        val pendingDiscardY: Float,
        val humanRowRightX: Float,
        val humanRowCenterY: Float,
        /** Winner's hand cluster anchor for win-on-discard curve (worldX, worldY). */
        val winnerHandAnchorX: Float = Float.NaN,
        val winnerHandAnchorY: Float = Float.NaN,
    )

    // Id of the last apply request handled; the same request may arrive on many frames but runs
    // once.
    private var lastApplyId = ""

    // --- Session glue ---
    fun applyFrom(inputs: TableRenderInputs) {
        // The apply runs before the highlight is copied, so a reset's clearTileHighlight does not
        // wipe a highlight arriving with the same inputs.
        consumeApply(inputs.apply)
        interact = inputs.interact
        highlightLiveWall = inputs.highlightLiveWall
        overlayLeaderActive = inputs.overlayLeaderActive
        revealedSeats = inputs.revealedSeats
        boardHighlight = inputs.boardHighlight
        readyDiscardTypes = inputs.discardWaits.readyTypes
        // An empty highlight also zeroes the pulse, so the next prompt starts its cycle from the
        // beginning.
        if (boardHighlight.isEmpty) {
            highlightPulseSec = 0f
            board.promptPulse = 0f
        }
    }

    private fun consumeApply(apply: TableApply) {
        // An empty id, kind None, or an id already handled does nothing.
        if (apply.id.isEmpty() || apply.kind == TableApplyKind.None || apply.id == lastApplyId) return
        lastApplyId = apply.id
        when (apply.kind) {
            TableApplyKind.Reset -> resetForNewHand()
            TableApplyKind.Restored -> prepareRestoredHand()
            TableApplyKind.WallHandoff -> prepareWallBuildHandoff(
                apply.wallHandoff ?: WallBuildHandoffSnapshot.EMPTY,
                apply.humanSeat,
            )
            TableApplyKind.None -> { }
        }
    }

    /** Clears the board highlight and its prompt pulse. */
    fun clearTileHighlight() {
        boardHighlight = BoardHighlight.none
        highlightPulseSec = 0f
        board.promptPulse = 0f
    }

    // --- Lifecycle ---
    /** Empty table before a snapshot arrives (clears remains / pending visuals from the prior hand). */
    fun resetForNewHand() {
        // Each fresh start clears board, wall stack, handoff effect, latches and hover; a new hand
        // is then dealt in with a stagger on the next reconcile.
        board.clear()
        liveWallMarker.reset()
        handoffFx.clear()
        pendingDealStagger = true
        pendingSnapLayout = false
        claimPanelLatched = false
        motionReconciled = false
        activeSeatSweep.snap()
        clearHover()
        clearRecommendation()
        clearTileHighlight()
    }

    /** Rejoin: reconcile into target slots without deal-stagger. */
    fun prepareRestoredHand() {
        board.clear()
        liveWallMarker.reset()
        // Restores the normal move speed, which a wall handoff may have left at 0.55 s.
        board.moveDurationSec = 0.30f
        handoffFx.clear()
        pendingDealStagger = false
        // Tiles jump straight to their slots on the next reconcile instead of flying.
        pendingSnapLayout = true
        claimPanelLatched = false
        motionReconciled = false
        activeSeatSweep.snap()
        clearHover()
        clearRecommendation()
    }

    /**
     * Wall-build handoff: place pre-deal hand tiles at wall poses, then fly to hands.
     * With no hand tiles, the next reconcile snaps straight to the layout.
     */
    fun prepareWallBuildHandoff(
        snapshot: WallBuildHandoffSnapshot,
        humanSeat: Int,
        wallCx: Float = Float.NaN,
        wallCy: Float = Float.NaN,
    ) {
        board.clear()
        liveWallMarker.reset()
        handoffFx.clear()
        pendingDealStagger = false
        pendingSnapLayout = false
        claimPanelLatched = false
        motionReconciled = false
        activeSeatSweep.snap()
        clearHover()
        clearRecommendation()
        if (snapshot.hands.isEmpty()) {
            pendingSnapLayout = true
            return
        }
        // Seeds are keyed by seat and hand index with a Hand slot key, and only the human seat's
        // seeds are open.
        val seeds = snapshot.hands.map { t ->
            val open = t.seat == humanSeat
            TileBoard.SeededTile(
                pose = TilePose(t.cx, t.cy, t.rot, t.w, t.h, open),
                tileType = t.tileType,
                seatIndex = t.seat,
                slotKey = SlotKey(SlotKind.Hand, t.seat, t.handIndex),
            )
        }
        board.seedAtPoses(seeds)
        // Slower moves while tiles fly from the wall; reset once the handoff finishes (see [advance]).
        board.moveDurationSec = 0.55f
        // The wall center defaults to NaN; each reconcile retargets the effect to the screen
        // center.
        handoffFx.start(snapshot, wallCx, wallCy)
    }

    // --- Frame tick ---

    /** Prompt pulse clock; one cycle every 1.15 s. */
    private var highlightPulseSec = 0f

    /** Next reconcile deals tiles in with a stagger. */
    private var pendingDealStagger = false

    /** Snap all visuals to their targets on the next reconcile (restore, empty handoff). */
    private var pendingSnapLayout = false

    /** Latch for claim panel: show only after the board settles (see [reconcileInternal]). */
    private var claimPanelLatched = false

    fun advance(deltaSec: Float) {
        // A new frame starts unreconciled, so render reconciles on its own unless motion runs
        // after this.
        motionReconciled = false
        board.advance(deltaSec)
        activeSeatSweep.advance(deltaSec)
        // The wall shift uses the board's move duration, so it keeps pace with tile flights at
        // 0.30 s or 0.55 s.
        liveWallMarker.advance(deltaSec, board.moveDurationSec)

        // The pulse runs only while a prompt shows, no overlay leads and time has passed;
        // otherwise it resets to 0.
        if (boardHighlight.hasPrompt() && !overlayLeaderActive && deltaSec > 0f) {
            highlightPulseSec += deltaSec
            // Period 1.15 s: at 0 s the pulse is 0.5, at 0.2875 s the sine peaks and it is 1, and
            // at 0.8625 s it is 0.
            val wave = sin(highlightPulseSec * PI.toFloat() * 2f / 1.15f)
            board.promptPulse = (wave * 0.5f + 0.5f).coerceIn(0f, 1f)
        } else {
            highlightPulseSec = 0f
            board.promptPulse = 0f
        }
        // When handoffFx.advance returns true, moves drop back to the normal 0.30 s.
        if (handoffFx.advance(deltaSec)) {
            board.moveDurationSec = 0.30f
        }
    }

    // --- Draw ---
    fun preferVisualForNextMatch(visualId: Int) {
        board.preferredVisualId = visualId
    }

    fun preferDiscardOrigin(origin: DiscardOrigin) {
        board.preferredDiscardOrigin = origin.toSlotKey()
    }

    // Order matters: poses are set first, then the board is reconciled, and only then are the wall
    // synced, any snap applied and the claim latch updated.
    private fun reconcileInternal(
        view: TableViewState,
        layout: TableLayout,
        screenW: Float,
        screenH: Float,
        live: Boolean,
    ): SeatSlots {
        val cx = screenW * 0.5f
        val cy = screenH * 0.5f
        // New tiles from the wall spawn closed at the screen center at hand tile size.
        board.wallSpawnPose = TilePose(cx, cy, 0f, layout.handW, layout.handH, false)
        // Asked before sync below, since sync overwrites the previous wall size this compares
        // with; a departing card is posed at the marker's 1.5 times size.
        board.wallDeparturePose = if (liveWallMarker.willDepartOne(view.liveWallSize)) {
            TilePose(cx, cy, 0f, layout.handW * 1.5f, layout.handH * 1.5f, false)
        } else {
            null
        }
        handoffFx.retargetToCenter(cx, cy)
        val slots = collectSeatSlots(view, layout, screenW, screenH, view.isHumanDiscardTurn && live, view.winnerSeat)
        // The deal stagger is consumed by one reconcile only.
        val stagger = pendingDealStagger
        pendingDealStagger = false
        board.reconcile(slots.desired, stagger)
        // Uses the spawn count of the reconcile just done, so the stack animates a single
        // departure only when exactly one tile left the wall.
        liveWallMarker.sync(view.liveWallSize, board.wallSpawnCount)
        // Snapping after reconcile moves visuals onto the new targets rather than the old ones.
        applySnapIfNeeded(screenW, screenH)
        // The latch drops off claim turns and sets once the board is idle; while tiles still move
        // on a claim turn it keeps its previous value.
        when {
            !view.isHumanClaimTurn -> claimPanelLatched = false
            !board.isBusy() -> claimPanelLatched = true
        }
        return slots
    }

    /** Pass 1 of the split loop: update animation targets and advance motion. */
    fun motion(view: TableViewState?, screenW: Float, screenH: Float, inputs: TableRenderInputs) {
        // Inputs and the preferred discard origin are set before reconciling so reconcile sees
        // them.
        applyFrom(inputs)
        inputs.discardOrigin?.let { preferDiscardOrigin(it) }
        if (view == null || screenW <= 0f || screenH <= 0f) {
            // Without a view or a size only the panel latch and the reconcile flag are cleared.
            claimPanelLatched = false
            motionReconciled = false
            return
        }
        val layout = computeTableLayout(screenW, screenH)
        val live = interact == TableInteract.Play
        reconcileInternal(view, layout, screenW, screenH, live)
        motionReconciled = true
    }

    fun render(
        batch: SpriteBatch,
        view: TableViewState,
        screenW: Float,
        screenH: Float,
        inputs: TableRenderInputs,
        pointerWorldX: Float = Float.NaN,
        pointerWorldY: Float = Float.NaN,
        showTurnStatus: Boolean = true,
        decisionTimeLeftMs: Long? = null,
        decisionSlackMs: Long? = null,
        decisionBaseMs: Long? = null,
        connectionStatus: ConnectionStatus = ConnectionStatus.Local,
        statusFeedback: String? = null,
        shutdownPhase: String? = null,
        shutdownRemainingMs: Long? = null,
        shutdownMessage: String? = null,
    ) {
        if (screenW <= 0f || screenH <= 0f) return
        applyFrom(inputs)
        inputs.discardOrigin?.let { preferDiscardOrigin(it) }

        // Hover and per-frame chrome are rebuilt from scratch in this call.
        humanHandHits.clear()
        hoveredHandIndex = -1
        hoveredVisualId = -1
        claimPanel.clear()
        hintButton.clear()

        // Prune the hint against the current legal-choice set.
        refreshRecommendation(view.myChoices.asList(), view.isHumanInteractiveTurn, inputs.hintsEnabled)

        val layout = computeTableLayout(screenW, screenH)
        val live = interact == TableInteract.Play
        // The pointer is ignored outside Play mode, which turns off hover, magnifier and button
        // hover.
        val px = if (live) pointerWorldX else Float.NaN
        val py = if (live) pointerWorldY else Float.NaN

        val humanDiscarding = view.isHumanDiscardTurn
        val humanClaiming = view.isHumanClaimTurn
        val humanActPanel = view.isHumanActOnHandPanel

        val winnerSeatRender = view.winnerSeat
        val wallCx = screenW * 0.5f
        val wallCy = screenH * 0.5f
        // The flag is consumed so a later render without motion reconciles again.
        val alreadyReconciled = motionReconciled
        motionReconciled = false

        // If motion already reconciled this frame, slots are only recomputed for anchors, without
        // consuming the stagger or snap flags a second time.
        val slots = if (!alreadyReconciled) {
            reconcileInternal(view, layout, screenW, screenH, live)
        } else {
            collectSeatSlots(view, layout, screenW, screenH, humanDiscarding && live, winnerSeatRender)
        }

        // --- Active-seat highlight: triangle sweep toward the on-turn seat ---
        val triSide = SeatSide.forRelativeSeat(view.activeSeat - view.mySeat)
        // No triangle when the active seat has no non-river tiles or no band can be built for it.
        slots.seatBounds[view.activeSeat]?.let { box ->
            val rect = ActiveSeatFelt.band(triSide, screenW, screenH, box, safeInsetSnapshot())
            if (rect != null) {
                val sample = activeSeatSweep.sample(triSide, rect, wallCx, wallCy, board.moveDurationSec)
                activeSeatTriangle.draw(batch, sample, wallCx, wallCy)
            }
        }

        // Claim panel shows only once the claim latch is set.
        val showClaimPanel = humanClaiming && claimPanelLatched
        // The act-on-hand panel bypasses the claim latch.
        val panelChoices = if (showClaimPanel || humanActPanel) view.myChoices else null

        // Hand hits and hover are rebuilt after this frame's reconcile has run.
        updateHandHitsAndHover(px, py)

        // While an overlay leads, matching prefers the highlighted hand tile.
        if (overlayLeaderActive) {
            highlightedHandAnchor()?.let { hit ->
                if (hit.visualId >= 0) preferVisualForNextMatch(hit.visualId)
            }
        }

        // Tile types of recommended discards get the recommendation tint.
        val recChoices = if (inputs.hintsEnabled) hintUi.highlightedChoices() else emptyList()
        // Only recommended discards tint tiles; tile() gives their types.
        val recDiscardTypes: Set<Int> = recChoices
            .filter { it.kind == ChoiceKind.Discard }
            .mapTo(HashSet()) { it.tile() }

        // Win on another seat's discard: a curve links the river tile to the winner's hand.
        val isWinOnDiscard = view.winnerSeat in 0..3 && view.winSource in 0..3 &&
            view.winnerSeat != view.winSource && view.handScore > 0

        // The win curve waits until both ends are known and the board is idle, so it does not
        // chase moving tiles.
        val winCurveReady = isWinOnDiscard &&
            !slots.pendingDiscardX.isNaN() &&
            !slots.pendingDiscardY.isNaN() &&
            !slots.winnerHandAnchorX.isNaN() &&
            !slots.winnerHandAnchorY.isNaN() &&
            !board.isBusy()
        // Claim panel: curve connects the panel to the pending discard.
        val panelTileHForArc = layout.handH * 0.72f
        val panelGapForArc = layout.rowGap
        val panelYForArc = layout.edgeInsetBottom + layout.handH * 0.5f + panelGapForArc + panelTileHForArc * 1.15f
        // The claim curve needs the latched panel, a pending discard position, at least one choice
        // and an idle board.
        val claimCurveReady = showClaimPanel && !slots.pendingDiscardX.isNaN() &&
            !slots.pendingDiscardY.isNaN() &&
            !board.isBusy() && panelChoices != null && panelChoices.size > 0
        val drawConnectorArcs = winCurveReady || claimCurveReady

        // With an arc, discard-glow tiles (Soft / WinDiscard) are drawn after it so they sit
        // above the curve; every other tile is drawn before it.
        val isFrontGlow = { v: VisualTile ->
            v.focusGlow == TileFocusGlow.Soft || v.focusGlow == TileFocusGlow.WinDiscard
        }
        val isBackTile = { v: VisualTile -> !isFrontGlow(v) }

        // Layer order is settled tiles, handoff effect, wall marker, flying tiles, then outlines;
        // with an arc, discard-glow tiles are kept out of these and drawn only in the final front
        // layer.
        if (drawConnectorArcs) {
            // Back: settled tiles, wall, flying tiles, outlines — all without discard glow.
            drawBoardLayers(
                batch, recDiscardTypes,
                drawSettled = true,
                drawFlying = false,
                drawTiles = true,
                drawOutlines = false,
                filter = isBackTile,
            )
            handoffFx.draw(batch, drawer)
            // The wall anchor is recorded at 1.5 times the hand tile size, matching
            // LiveWallMarker.TILE_SCALE.
            lastLiveWallCx = wallCx; lastLiveWallCy = wallCy
            lastLiveWallW = layout.handW * 1.5f; lastLiveWallH = layout.handH * 1.5f
            // The wall glow waits until the handoff marker is more than 40% opaque.
            liveWallMarker.render(
                batch, view.liveWallSize, wallCx, wallCy,
                layout.handW, layout.handH, handoffFx.markerAlpha,
                highlight = highlightLiveWall && handoffFx.markerAlpha > 0.4f,
            )
            drawBoardLayers(
                batch, recDiscardTypes,
                drawSettled = false, drawFlying = true, drawTiles = true, drawOutlines = false,
                filter = isBackTile,
            )
            drawBoardLayers(
                batch, recDiscardTypes,
                drawSettled = true, drawFlying = true, drawTiles = false, drawOutlines = true,
                filter = isBackTile,
            )

            // Arcs between Back and Front layers.
            if (winCurveReady) {
                val tileH = layout.handH * 0.72f
                // Arc thickness is 8% of the panel tile height with a 2.5 px floor: handH 90 gives
                // 64.8 and about 5.2.
                val px1 = tileH * 0.08f
                val style = ConnectorCurveDrawer.CurveStyle.forWinOnDiscard(
                    view.winnerSeat, view.winSource, view.mySeat,
                )
                winCurveDrawer.drawArc(
                    batch,
                    slots.pendingDiscardX, slots.pendingDiscardY,
                    slots.winnerHandAnchorX, slots.winnerHandAnchorY,
                    screenW * 0.5f, screenH * 0.5f,
                    style, overrideThickness = max(2.5f, px1),
                )
            } else if (claimCurveReady) {
                val tileH = layout.handH * 0.72f
                // 7% of the panel tile height, at least 2 px.
                val curvePx = tileH * 0.07f
                // Start at the claim button: (screenW/2 + parkX, panelY + parkY).
                val endX = screenW * 0.5f + claimPanel.parkX
                val endY = panelYForArc + claimPanel.parkY
                val arcLen = hypot((slots.pendingDiscardX - endX).toDouble(), (slots.pendingDiscardY - endY).toDouble()).toFloat()
                val tableCx = screenW * 0.5f
                // The third point passed to drawArc is the horizontal screen center at panelY plus
                // half the straight distance: a 300 px span puts it at panelY + 150.
                val tableCy = panelYForArc + arcLen * 0.5f
                // The claim arc runs from the claim button to the pending discard.
                winCurveDrawer.drawArc(
                    batch,
                    endX, endY,
                    slots.pendingDiscardX, slots.pendingDiscardY,
                    tableCx, tableCy,
                    ConnectorCurveDrawer.CurveStyle.CLAIM_DISCARD,
                    overrideThickness = max(2f, curvePx),
                )
            }

            // Front: discard-glow tiles above the arc.
            drawBoardLayers(
                batch, recDiscardTypes,
                drawSettled = true, drawFlying = true, drawTiles = true, drawOutlines = true,
                filter = isFrontGlow,
            )
        } else {
            // Same layer order as above, with no filter and no arc.
            drawBoardLayers(
                batch, recDiscardTypes,
                drawSettled = true,
                drawFlying = false,
                drawTiles = true,
                drawOutlines = false,
            )
            handoffFx.draw(batch, drawer)
            lastLiveWallCx = wallCx; lastLiveWallCy = wallCy
            lastLiveWallW = layout.handW * 1.5f; lastLiveWallH = layout.handH * 1.5f
            liveWallMarker.render(
                batch, view.liveWallSize, wallCx, wallCy,
                layout.handW, layout.handH, handoffFx.markerAlpha,
                highlight = highlightLiveWall && handoffFx.markerAlpha > 0.4f,
            )
            drawBoardLayers(
                batch, recDiscardTypes,
                drawSettled = false,
                drawFlying = true,
                drawTiles = true,
                drawOutlines = false,
            )
            drawBoardLayers(
                batch, recDiscardTypes,
                drawSettled = true,
                drawFlying = true,
                drawTiles = false,
                drawOutlines = true,
            )
        }

        val safe = safeInsetSnapshot()
        slots.metas.forEach { meta ->
            val seat = meta.seat
            val side = meta.side
            val sv = view.seats[seat]
            // Each label gets the safe inset of its own edge; the opposite seat uses the top
            // inset.
            val safeInset = when (side) {
                SeatSide.Left -> safe.left
                SeatSide.Right -> safe.right
                SeatSide.Opposite -> safe.top
                SeatSide.Bottom -> safe.bottom
            }
            seatLabels.draw(
                batch, sv.seatWindTile, seat == view.activeSeat, seat, side, screenW, screenH,
                layout.edgeInsetFor(side), layout.handH, layout.tileGap,
                inputs.seatScores, inputs.humanSeat, safeInset, layout.seatLabelGap,
            )
        }

        // Drawn whenever choices exist: on a latched claim turn or with the act-on-hand panel; the
        // decision timer values pass through unchanged.
        panelChoices?.let { choices ->
            claimPanel.render(
                batch, view, choices,
                screenW, screenH, panelYForArc, panelTileHForArc, tileAspect,
                pointerWorldX = px, pointerWorldY = py,
                recommendedChoices = if (inputs.hintsEnabled) recChoices else emptyList(),
                mcHintArms = if (inputs.hintsEnabled && live) mcHintArms else emptyList(),
                parkWorldX = Float.NaN,
                parkWorldY = Float.NaN,
                idle = live,
                decisionTimeLeftMs = decisionTimeLeftMs,
                decisionSlackMs = decisionSlackMs,
                decisionBaseMs = decisionBaseMs,
            )
        }

        // Hint arm labels above the human hand (live only).
        if (inputs.hintsEnabled && live) {
            McHintLabels.drawAboveHands(batch, mcHintArms, humanHandHits, glyphLayout)
        }

        // Patternless-hand notice above the human hand, centered on the hand row.
        // Sits higher when hint arm labels are showing.
        if (PatternlessNotice.isApplicable(view, inputs.allowChickenHands) && live) {
            val xs = humanHandHits
            // Centers on the span of the human hand boxes, or on the screen when there are none.
            val handCx = if (xs.isNotEmpty()) {
                val minX = xs.minOf { it.worldX - it.w * 0.5f }
                val maxX = xs.maxOf { it.worldX + it.w * 0.5f }
                (minX + maxX) * 0.5f
            } else screenW * 0.5f
            // humanRowCenterY is NaN when no human non-river tile was placed, so the row center
            // falls back to the bottom inset.
            val rowY = if (slots.humanRowCenterY.isNaN()) {
                layout.edgeInsetBottom + layout.handH * 0.5f
            } else slots.humanRowCenterY
            // 26 scaled px when arm labels show, 10 otherwise.
            val labelGap = if (inputs.hintsEnabled && mcHintArms.isNotEmpty()) 26f else 10f
            val noticePy = rowY + layout.handH * 0.5f + Fonts.px(labelGap)
            PatternlessNotice.draw(batch, font, handCx, noticePy, screenW)
        }

        // Hint button on live human-interactive turns.
        if (inputs.hintsEnabled && live && view.isHumanInteractiveTurn) {
            val mode = when (hintUi) {
                HintUi.Off -> HintButtonOverlay.Mode.Idle
                is HintUi.Active -> HintButtonOverlay.Mode.Active
                is HintUi.Exhausted -> HintButtonOverlay.Mode.Exhausted
            }
            hintButton.render(
                batch, slots.humanRowRightX, slots.humanRowCenterY, layout.handH,
                screenW, screenH, layout.edgeInsetBottom, px, py, mode,
            )
        }

        // Turn status banner, when the host asks for it via [showTurnStatus].
        if (showTurnStatus) {
            // showClaimPanel is the latched value, so the banner agrees with what is drawn.
            TurnStatusBanner.draw(
                batch, font, view, screenW, screenH,
                inputs.humanSeat,
                humanDiscarding,
                showClaimPanel,
                decisionTimeLeftMs,
                decisionSlackMs,
                decisionBaseMs,
                connectionStatus = connectionStatus,
                feedback = statusFeedback,
                shutdownPhase = shutdownPhase,
                shutdownRemainingMs = shutdownRemainingMs,
                shutdownMessage = shutdownMessage,
            )
        }

        // Bottom credit banner: single-line scaled font, right-aligned.
        // Sits above [bottomReservePx] and the safe-bottom inset.
        drawRulesCredit(batch, screenW, layout.rulesTextH, layout.rulesPadX, layout.rulesPadY, bottomReservePx)

        // Hovered hand tile: magnifier with the waits it would leave.
        val hovered = humanHandHits.getOrNull(hoveredHandIndex)
        // No magnifier without a live pointer, since px and py are NaN outside Play mode.
        if (hovered != null && !px.isNaN() && !py.isNaN()) {
            val waits = inputs.discardWaits.waitsFor(hovered.tileType)
            // On touch the magnifier always follows the finger, even with no waits; otherwise it
            // appears only when the tile has waits.
            if (InputProfile.detect() == InputProfile.Touch) {
                // Touch: magnifier follows the finger.
                TouchTileMagnifier.draw(
                    batch,
                    drawer,
                    hovered.tileType,
                    pointerWorldX,
                    pointerWorldY,
                    screenW,
                    screenH,
                    layout.handW,
                    layout.handH,
                    layout.tileGap,
                    waits,
                    true,
                )
            } else if (waits.isNotEmpty()) {
                // The tip sits at the top of the lifted, scaled tile: h 90 gives 90 × (0.14 +
                // 0.54) = 61.2 above its center.
                val tipY = hovered.worldY + hovered.h * (hoverLiftFraction + hoverScale * 0.5f)
                TouchTileMagnifier.draw(
                    batch,
                    drawer,
                    hovered.tileType,
                    hovered.worldX,
                    tipY,
                    screenW,
                    screenH,
                    layout.handW,
                    layout.handH,
                    layout.tileGap,
                    waits,
                    false,
                )
            }
        }
    }

    // --- Layout math ---
    private fun computeTableLayout(screenW: Float, screenH: Float): TableLayout {
        // From a 1920 by 1080 screen: handH 91.8, handW 68.85, river tile 71.6 by 53.7, tile gap
        // 5.5, meld gap 24.1, row gap 12.85, drawn gap 37.9.
        val shortSide = min(screenW, screenH)
        val handH = shortSide * handTileHeightFraction
        val handW = handH * tileAspect
        val disH = handH * discardScale
        val disW = disH * tileAspect
        val tileGap = handW * tileGapFraction
        val meldGap = handW * meldGapFraction
        val rowGap = handH * rowGapFraction
        val drawnGap = handW * 0.55f

        // The rules credit is drawn smaller, with tighter padding, on Android.
        val isAndroid = Gdx.app?.type == Application.ApplicationType.Android
        // Must match the scale drawRulesCredit uses, or the reserved bottom space and the drawn
        // credit disagree.
        val rulesScale = if (isAndroid) 0.65f else 1f
        val rulesPadX = Fonts.px(if (isAndroid) 12f else 24f)
        val rulesPadY = Fonts.px(10f)
        val rulesGap = Fonts.px(if (isAndroid) 2f else 6f)
        val rulesCreditText = L10n.get(KEY_RULES_CREDIT)
        // Height is measured at the scaled face so the bottom reserve fits the smaller Android
        // text.
        val rulesTextH = Fonts.withFaceScale(Fonts.small, rulesScale) {
            Fonts.textHeight(Fonts.small, rulesCreditText)
        }

        val seatLabelH = seatLabels.measureActiveLabelHeight(handH)
        // The label gap is the tile gap but never under 8 scaled px.
        val seatLabelGap = maxOf(tileGap, Fonts.px(8f))
        // Vertical room taken under the human hand by the credit line and the active seat label.
        val bottomChrome = rulesTextH + rulesPadY + rulesGap + seatLabelH + seatLabelGap

        val safe = safeInsetSnapshot()
        // Minimum inset for every edge; short side 1080 and handH 91.8 give 50.5 + 48.6 = 99.1.
        val base = handH * 0.55f + shortSide * 0.045f
        // Gutter between the safe edge and the hands: wider on Android.
        val edgePad = if (isAndroid) {
            maxOf(handH * 1.05f, shortSide * 0.09f)
        } else {
            handH * 0.05f + shortSide * 0.045f
        }
        // Side and top insets keep half a tile plus the gutter clear of the safe area, but never
        // fall below base.
        val edgeInsetLeft = maxOf(base, safe.left + handH * 0.5f + edgePad)
        val edgeInsetRight = maxOf(base, safe.right + handH * 0.5f + edgePad)
        val edgeInsetOpposite = maxOf(base, safe.top + handH * 0.5f + edgePad)
        val bottomReserve = bottomReservePx.coerceAtLeast(0f)
        // The bottom adds the host's reserve and the credit and label chrome instead of the
        // gutter.
        val edgeInsetBottom =
            maxOf(base, safe.bottom + bottomReserve + handH * 0.5f + bottomChrome)

        /**
         * River rows reach toward the center by at most 28% of the short side; rows are
         * counted from the first row's center, and there is always at least one row.
         */
        val reserveRadius = shortSide * 0.28f
        val firstRowCenterDist = 0.5f * handH + rowGap + 0.5f * disH
        // Short side 1080: radius 302.4, first row center at 45.9 + 12.85 + 35.8 = 94.55, pitch
        // 84.45, so floor(2.46) + 1 = 3 rows.
        val maxRows = if (firstRowCenterDist > reserveRadius) {
            1
        } else {
            val rowPitch = disH + rowGap
            ((((reserveRadius - firstRowCenterDist) / rowPitch).toInt().coerceAtLeast(0) + 1).coerceAtLeast(1))
        }

        var rowCap = preferredDiscardsPerRow
        val maxRowWidth = screenW * 0.72f
        // On 1920 px the default 6 tiles need 6 × 53.7 + 5 × 5.5 = 349.7 px against a 1382.4 px
        // limit, so no tile is removed.
        while (rowCap > 3) {
            val w = rowCap * disW + (rowCap - 1) * tileGap
            if (w <= maxRowWidth) break
            rowCap--
        }

        val alongEdgePad = shortSide * 0.02f
        val metrics = PlayerAreaLayout.Metrics(
            handTileW = handW,
            handTileH = handH,
            discardTileW = disW,
            discardTileH = disH,
            tileGap = tileGap,
            meldGap = meldGap,
            rowGap = rowGap,
            discardsPerRow = rowCap,
            maxDiscardRows = maxRows,
            drawnGap = drawnGap,
        )
        return TableLayout(
            handW, handH, tileGap, rowGap,
            edgeInsetLeft, edgeInsetRight, edgeInsetOpposite, edgeInsetBottom,
            metrics, alongEdgePad,
            rulesTextH, rulesPadX, rulesPadY, seatLabelGap,
        )
    }

    // Builds one DesiredSlot per placed tile for all four seats, with world pose, slot key, focus
    // glow and tutorial outline, while collecting seat bounds and the anchors used by curves, the
    // hint button and the notice.
    private fun collectSeatSlots(
        view: TableViewState,
        layout: TableLayout,
        screenW: Float,
        screenH: Float,
        humanDiscarding: Boolean,
        winnerSeat: Int,
    ): SeatSlots {
        val metas = ArrayList<SeatMeta>(4)
        // Initial capacity only; the list grows as needed.
        val out = ArrayList<DesiredSlot>(80)
        val seatBounds = mutableMapOf<Int, FloatArray>()
        // NaN means not found; the winner's hand bounds start at infinities so the first tile sets
        // them.
        var sx = Float.NaN
        var sy = Float.NaN
        var humanRightX = Float.NaN
        var humanRowCY = Float.NaN
        var winAnchorX = Float.NaN
        var winAnchorY = Float.NaN
        var winHandMinX = Float.POSITIVE_INFINITY
        var winHandMaxX = Float.NEGATIVE_INFINITY
        var winHandMinY = Float.POSITIVE_INFINITY
        var winHandMaxY = Float.NEGATIVE_INFINITY
        var winHandCount = 0

        // rel 0 is the human seat; seat ids wrap, so mySeat 2 with rel 3 gives seat 1.
        for (rel in 0..3) {
            val seatId = (view.mySeat + rel) % 4
            val side = SeatSide.forRelativeSeat(rel)
            metas.add(SeatMeta(seatId, side))

            val ownHidden = rel != 0
            // Faces show for the human seat, the winner and any revealed seat.
            val showfaces = seatId == winnerSeat ||
                !ownHidden ||
                revealedSeats.contains(seatId)
            val s = view.seats[seatId]

            val alongEdgeSize: Float
            val splitDir: Float
            // Left and right seats lay out along the screen height, the others along the width;
            // the larger inset of the two crossing edges limits the span.
            when (side) {
                SeatSide.Left, SeatSide.Right -> { alongEdgeSize = screenH; splitDir = screenW }
                else -> { alongEdgeSize = screenW; splitDir = screenH }
            }
            val orthoEdgeInset = when (side) {
                SeatSide.Left, SeatSide.Right -> maxOf(layout.edgeInsetBottom, layout.edgeInsetOpposite)
                else -> maxOf(layout.edgeInsetLeft, layout.edgeInsetRight)
            }
            val halfSpan = PlayerAreaLayout.availableAlongEdgeHalfSpan(
                alongEdgeSize, splitDir, orthoEdgeInset, layout.handH, layout.alongEdgePad,
            )

            val insetPerp = layout.edgeInsetFor(side)

            // The discarding flag reaches the human seat only.
            val placements = PlayerAreaLayout.layoutFittingAlongEdge(
                s, showfaces, layout.metrics, halfSpan, seatId, rel == 0 && humanDiscarding,
            )

            // True only for the seat whose discard won another seat's scored hand.
            val isWinOnDiscard = view.handScore > 0 &&
                view.winSource in 0..3 &&
                view.winnerSeat in 0..3 &&
                view.winSource != view.winnerSeat &&
                seatId == view.winSource

            // Pending discard, or the winning discard on a scored hand: glow the last
            // river tile of the discarded type (else the last river tile).
            val isWinningDiscardSeat = (view.isPendingDiscard || isWinOnDiscard) && (
                seatId == view.lastDiscarder || isWinOnDiscard
            )
            // Prefers the last river tile of the discarded type: river 3, 7, 3, 12 with
            // lastDiscarded 3 gives index 2; with no match, the last tile.
            val riverWinDiscardIdx = if (isWinningDiscardSeat && s.river.isNotEmpty()) {
                s.river.indexOfLast { it == view.lastDiscarded }.takeIf { it >= 0 } ?: s.river.lastIndex
            } else {
                -1
            }
            // WinDiscard glow only on a scored hand with a valid discarded tile type.
            val riverWinTypedAtResolution = riverWinDiscardIdx >= 0 &&
                view.handScore > 0 &&
                view.lastDiscarded in 0 until 34

            placements.forEach { ps ->
                val (sxr, syr) = side.localToWorld(ps.lx, ps.ly, screenW, screenH, insetPerp)
                // World rotation is the side's base rotation plus the placement's own offset.
                val outRot = side.rotationDeg + ps.rotationOffsetDeg

                // Only this seat's chosen river index counts as the winning river tile.
                val isWinningRiver = riverWinDiscardIdx >= 0 &&
                    ps.region == PlayerAreaLayout.Region.River &&
                    ps.regionIndex == riverWinDiscardIdx

                // Seat bounds (non-river tiles, rotated extents) for the active-seat band.
                if (ps.region != PlayerAreaLayout.Region.River) {
                    val halfRad = Math.toRadians((outRot % 360f).toDouble())
                    val ch = abs(cos(halfRad)).toFloat()
                    val sh = abs(sin(halfRad)).toFloat()
                    // Half-extents of the rotated tile: 60 by 80 at 90 degrees gives hx 40 and hy
                    // 30.
                    val hx = ps.w * 0.5f * ch + ps.h * 0.5f * sh
                    val hy = ps.w * 0.5f * sh + ps.h * 0.5f * ch
                    val box = seatBounds[seatId]
                    // The first tile creates the box; later tiles widen it.
                    if (box == null) {
                        seatBounds[seatId] = floatArrayOf(sxr - hx, syr - hy, sxr + hx, syr + hy)
                    } else {
                        box[0] = min(box[0], sxr - hx)
                        box[1] = min(box[1], syr - hy)
                        box[2] = max(box[2], sxr + hx)
                        box[3] = max(box[3], syr + hy)
                    }
                }

                // Empty drawn reservations still widen the seat bounds above but produce no slot
                // and no anchor.
                if (!ps.emptyDrawReservation) {
                    if (isWinningRiver) {
                        sx = sxr
                        sy = syr
                    }
                    // humanRightX keeps the rightmost edge; humanRowCY takes the y of the last
                    // human non-river tile placed.
                    if (rel == 0 && ps.region != PlayerAreaLayout.Region.River) {
                        val rightEdge = sxr + ps.w * 0.5f
                        humanRightX = if (humanRightX.isNaN()) rightEdge else maxOf(humanRightX, rightEdge)
                        humanRowCY = syr
                    }
                    // Winner's hand bounds feed [winnerHandAnchorX/Y] for the win-on-discard curve.
                    if (seatId == winnerSeat && ps.region != PlayerAreaLayout.Region.River) {
                        winHandMinX = min(winHandMinX, sxr - ps.w * 0.5f)
                        winHandMaxX = max(winHandMaxX, sxr + ps.w * 0.5f)
                        winHandMinY = min(winHandMinY, syr - ps.h * 0.5f)
                        winHandMaxY = max(winHandMaxY, syr + ps.h * 0.5f)
                        winHandCount++
                    }
                    // Precedence: typed winning discard, then the winner's hand, then an untyped
                    // winning or pending river tile, then the drawn slot.
                    val focusGlow = when {
                        isWinningRiver && riverWinTypedAtResolution -> TileFocusGlow.WinDiscard
                        seatId == winnerSeat && ps.region != PlayerAreaLayout.Region.River ->
                            TileFocusGlow.WinHand
                        isWinningRiver -> TileFocusGlow.Soft
                        ps.isDrawnSlot -> TileFocusGlow.Soft
                        else -> TileFocusGlow.None
                    }
                    // The winning or pending river tile is what the tutorial treats as the pending
                    // discard.
                    val tutorialHit = boardHighlight.match(
                        human = rel == 0,
                        region = ps.region,
                        tileType = ps.tileType,
                        pendingDiscard = isWinningRiver,
                        open = ps.open,
                    )
                    // Prompt and Secondary outlines are dropped while an overlay leads; other
                    // tutorial glows remain.
                    var tutorialGlow = tutorialHit?.glow ?: TileFocusGlow.None
                    if ((tutorialGlow == TileFocusGlow.Prompt || tutorialGlow == TileFocusGlow.Secondary) &&
                        overlayLeaderActive) {
                        tutorialGlow = TileFocusGlow.None
                    }

                    out.add(
                        DesiredSlot(
                            pose = TilePose(sxr, syr, outRot, ps.w, ps.h, ps.open),
                            tileType = ps.tileType,
                            seatIndex = seatId,
                            slotKey = slotKeyFor(seatId, ps),
                            selectableHand = ps.selectableHand,
                            isDrawnSlot = ps.isDrawnSlot,
                            focusGlow = focusGlow,
                            tutorialOutline = tutorialGlow,
                            tutorialGroupKey = when {
                                // Group 0 marks no outline, and is also used when the hit has no
                                // group index.
                                tutorialGlow == TileFocusGlow.None -> 0
                                else -> tutorialHit?.groupIndex ?: 0
                            },
                        )
                    )
                }
            }
        }

        // Winner's hand cluster anchor for win-on-discard curve.
        if (winHandCount > 0 && winnerSeat in 0..3) {
            // +4 keeps the modulo non-negative: winner 0 with mySeat 3 gives (−3 + 4) % 4 = 1.
            val wSide = SeatSide.forRelativeSeat(((winnerSeat - view.mySeat) + 4) % 4)
            val cx = (winHandMinX + winHandMaxX) * 0.5f
            val cy = (winHandMinY + winHandMaxY) * 0.5f
            // Hand edge facing the table center.
            winAnchorX = when (wSide) {
                SeatSide.Left -> winHandMaxX
                SeatSide.Right -> winHandMinX
                SeatSide.Opposite -> cx
                SeatSide.Bottom -> cx
            }
            winAnchorY = when (wSide) {
                SeatSide.Left, SeatSide.Right -> cy
                SeatSide.Opposite -> winHandMinY
                SeatSide.Bottom -> winHandMaxY
            }
        }

        return SeatSlots(metas, out, seatBounds, sx, sy, humanRightX, humanRowCY, winAnchorX, winAnchorY)
    }

    private fun refreshRecommendation(legalChoices: List<Choice>, isHumanInteractive: Boolean, hintsEnabled: Boolean) {
        // No hint while watching, with hints disabled, or off the human's interactive turn.
        if (!hintsEnabled || interact != TableInteract.Play || !isHumanInteractive) {
            hintUi = HintUi.Off
            mcHintArms = emptyList()
            return
        }
        // Keep arm labels only for choices still legal.
        if (mcHintArms.isNotEmpty()) {
            // An arm survives only if some legal choice has the same kind and payload.
            mcHintArms = mcHintArms.filter { arm ->
                legalChoices.any { it.kind == arm.choice.kind && it.payload == arm.choice.payload }
            }
            // Once every arm is gone the hint turns off outright, without checking the held
            // choices.
            if (mcHintArms.isEmpty()) {
                hintUi = HintUi.Off
                return
            }
        }
        val cur = hintUi
        if (cur == HintUi.Off) return
        // Drop any held picks that are no longer legal.
        val kept = cur.highlightedChoices().filter { r ->
            legalChoices.any { it.kind == r.kind && it.payload == r.payload }
        }
        // Exhausted stays Exhausted with the surviving picks; Active stays Active.
        hintUi = when {
            kept.isEmpty() -> HintUi.Off
            cur is HintUi.Exhausted -> HintUi.Exhausted(kept)
            else -> HintUi.Active(kept)
        }
    }

    // Snaps all visuals and the seat sweep when a snap was requested or the size changed since the
    // last call; the request flag is consumed either way.
    private fun applySnapIfNeeded(screenW: Float, screenH: Float) {
        // A size change forces a snap, so a resize does not animate tiles across the screen.
        val sizeChanged = lastLayoutW >= 0f &&
            (screenW != lastLayoutW || screenH != lastLayoutH)
        lastLayoutW = screenW
        lastLayoutH = screenH
        val force = pendingSnapLayout || sizeChanged
        pendingSnapLayout = false
        if (force) {
            board.snapAllToTargets()
            activeSeatSweep.snap()
        }
    }

    private fun updateHandHitsAndHover(pointerWorldX: Float, pointerWorldY: Float) {
        // Appends to humanHandHits; both callers clear the list first.
        board.buildHandHits().forEach { h ->
            humanHandHits.add(
                HandHit(h.worldX, h.worldY, h.w, h.h, h.tileType, h.isDrawnSlot, h.visualId, h.slotIndex),
            )
        }
        val hover = if (!pointerWorldX.isNaN() && !pointerWorldY.isNaN()) {
            board.hitAt(pointerWorldX, pointerWorldY)
        } else {
            null
        }
        // Only selectable hand tiles become hovered, but any tile under the pointer sets the match
        // type.
        if (hover != null && hover.selectableHand) {
            hoveredVisualId = hover.visualId
            hoveredHandIndex = humanHandHits.indexOfFirst { it.visualId == hover.visualId }
        }
        hoveredMatchType = hover?.tileType ?: -1
        if (hoveredMatchType >= 0) {
            board.highlightMatches(hoveredMatchType)
        }
    }

    // Passes view-wide hover and tint state into board.draw; the flags choose settled or flying
    // tiles and faces or outlines, and filter narrows which visuals are drawn.
    private fun drawBoardLayers(
        batch: SpriteBatch,
        recommendedTileTypes: Set<Int>,
        drawSettled: Boolean = true,
        drawFlying: Boolean = false,
        drawTiles: Boolean = true,
        drawOutlines: Boolean = true,
        filter: ((VisualTile) -> Boolean)? = null,
    ) {
        board.draw(
            batch, drawer, hoveredVisualId, recommendedTileTypes, readyDiscardTypes,
            hoverLiftFraction, hoverScale,
            drawSettled, drawFlying,
            drawTiles, drawOutlines,
            filter,
        )
    }

    /**
     * Pin the credit banner above the bottom reserve and the safe-bottom zone.
     */
    private fun drawRulesCredit(
        batch: SpriteBatch,
        screenW: Float,
        rulesTextH: Float,
        rulesPadX: Float,
        rulesPadY: Float,
        bottomReserve: Float = bottomReservePx,
    ) {
        // Uses the same Android scale as computeTableLayout, which reserved rulesTextH for this
        // line.
        val isAndroid = Gdx.app?.type == Application.ApplicationType.Android
        val rulesScale = if (isAndroid) 0.65f else 1f
        val text = L10n.get(KEY_RULES_CREDIT)
        Fonts.withFaceScale(Fonts.small, rulesScale) {
            val textW = Fonts.textWidth(Fonts.small, text)
            val safe = safeInsetSnapshot()
            // Right-aligned: the text ends rulesPadX inside the right safe inset.
            val bx = screenW - safe.right - textW - rulesPadX
            // Raised by the safe bottom, the host reserve, the text height and the padding.
            val by = safe.bottom + bottomReserve.coerceAtLeast(0f) + rulesTextH + rulesPadY
            Fonts.drawText(batch, Fonts.small, text, bx, by, Fonts.small.color)
        }
    }

    override fun dispose() {
        activeSeatTriangle.dispose()
        winCurveDrawer.dispose()
        claimPanel.dispose()
        uiChip.dispose()
        assets.dispose()
    }

    companion object {
        private const val KEY_RULES_CREDIT = "table.rules_credit"
    }
}

/** Resolve engine discard origin to a [SlotKey]. */
fun DiscardOrigin.toSlotKey(): SlotKey =
    if (slot < 0) SlotKey(SlotKind.Drawn, seat, 0)
    else SlotKey(SlotKind.Hand, seat, slot)
