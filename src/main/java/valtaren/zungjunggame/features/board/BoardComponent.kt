/*
 * Runs the board's per-frame cycle of motion, layout and draw, rebuilding the board view from the
 * app model on each call and keeping no per-frame board state of its own. Motion sizes the play
 * table with the tutorial reserve and safe insets, advances it, and asks for more frames while the
 * table needs them. Layout hands measuring to the injected BoardMeasure and turns its ranked
 * regions into hit and gesture regions. Draw restores parked chrome from preferences, renders the
 * table when a board is hosted, and then always runs the injected chrome.
 */
package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.render.ui.ParkRelease
import valtaren.zungjunggame.runtime.appModel
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.Canvas
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.ComponentId
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.GestureBridge
import valtaren.zungjunggame.ui.GestureSurface
import valtaren.zungjunggame.ui.HitRegions
import valtaren.zungjunggame.ui.Layout
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.Route

/**
 * The reusable board render+gesture unit. One class serves every board route ([BoardFeature.register]). It
 * never holds a live [PlayTableView]: the live instance is resolved through [table].
 */
class BoardComponent(
    route: Route,
    private val table: () -> PlayTableView,
    private val preferences: StateSlot<UiPreferences>,
    private val measure: BoardMeasure = DefaultBoardMeasure,
    private val chrome: BoardChrome = BoardChrome { _, _, _, _ -> },
    surface: () -> GestureSurface<ParkRelease> = { table() },
) : GestureBridge<ParkRelease>(
        surface = surface,
        actionFor = BoardActions::actionFor,
        consumeFor = ParkRelease::consumed,
    ),
    Component {
    // The id comes from the route key, so each registered route gets its own id even though they
    // all share this class.
    override val id = ComponentId(route.key)

    override fun motion(frame: Frame) {
        val c = frame.constraints
        val ui = frame.appModel()
        val view = boardView(ui)
        // The reserve and insets are recomputed and pushed before motion because coach visibility
        // and the frame's space can change between frames.
        table().bottomReservePx = tutorialBottomReserve(frame)
        table().safeInsets = boardSafeInsets(frame)
        // When the session hosts no board, the table is still advanced, with a null view.
        table().motion(
            view = if (view.session.boardHosted) boardTableView(view.session, view.inputs.revealedSeats) else null,
            screenW = c.worldWidth,
            screenH = c.worldHeight,
            inputs = view.inputs,
        )
        // This requests another frame only while the table reports it needs one.
        if (table().needsFrames()) frame.keepPainting()
    }

    override fun layout(frame: Frame): Layout {
        val c = frame.constraints
        val ui = frame.appModel()
        val view = boardView(ui)
        // The measure gets the table lambda rather than an instance, so it resolves the live table
        // itself.
        val measured = measure.measure(table, view, c, tutorialBottomReserve(frame), boardSafeInsets(frame))
        val regions = HitRegions<ComponentAction>()
        // Regions are added in ascending rank order, each with its rank; for example, a rank-0
        // region is added before a rank-1 region.
        for (r in measured.regions.sortedBy { it.rank }) regions.add(r.rect, r.action, r.rank)
        return Layout(
            hitRegions = regions,
            panel = Rect(0f, 0f, c.worldWidth, c.worldHeight),
            // Regions of rank 1 and 2 own special gestures.
            gestureRegions = measured.regions.filter { it.rank == 1 || it.rank == 2 }.map { it.rect },
            regions = measured.anchors,
        )
    }

    // Draws the play table when the session hosts a board, then the consumer-supplied chrome, which learns
    // through `boardDrawn` whether the table was drawn.
    override fun draw(frame: Frame, canvas: Canvas) {
        val c = frame.constraints
        val ui = frame.appModel()
        val view = boardView(ui)
        val session = view.session
        // This is false when the session hosts no board or when neither a table snapshot view nor
        // hand state is available; it is true only after render runs.
        val boardDrawn =
            session.boardHosted &&
                boardTableView(session, view.inputs.revealedSeats)?.let { tableState ->
                    val board = table()
                    board.bottomReservePx = tutorialBottomReserve(frame)
                    board.safeInsets = boardSafeInsets(frame)
                    val ris = view.renderInput
                    val prefs = preferences.requireValue()
                    // The parked hint and claim positions are read from the preferences and
                    // reapplied before every render.
                    board.restoreParkedChrome(prefs.hintParkX, prefs.hintParkY, prefs.claimParkX, prefs.claimParkY)
                    board.render(
                        canvas.batch,
                        view = tableState,
                        screenW = c.worldWidth,
                        screenH = c.worldHeight,
                        inputs = view.inputs,
                        pointerWorldX = c.pointerX,
                        pointerWorldY = c.pointerY,
                        showTurnStatus = ris.showTurnStatus,
                        decisionTimeLeftMs = session.table?.decisionTimeLeftMs,
                        decisionSlackMs = ris.decisionSlackMs,
                        decisionBaseMs = ris.decisionBaseMs,
                        connectionStatus = session.table?.connectionStatus ?: ConnectionStatus.Local,
                        statusFeedback = ris.statusFeedback,
                        shutdownPhase = session.table?.shutdownPhase,
                        shutdownRemainingMs = session.table?.shutdownRemainingMs,
                        shutdownMessage = session.table?.shutdownMessage,
                    )
                    true
                } ?: false
        // Chrome runs on every draw, including when no table was drawn.
        chrome.draw(canvas, c, session, boardDrawn)
    }
}
