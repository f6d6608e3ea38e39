package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.input.InputProfile
import valtaren.zungjunggame.platform.SafeArea
import valtaren.zungjunggame.render.fonts.Fonts
import valtaren.zungjunggame.render.table.HandHit
import valtaren.zungjunggame.runtime.appModel
import valtaren.zungjunggame.session.snapshots.SessionSnapshot
import valtaren.zungjunggame.session.table.TableViewState
import valtaren.zungjunggame.tutorial.slide.layout.SlideChromeLayout
import valtaren.zungjunggame.tutorial.slide.layout.SlideViewport
import valtaren.zungjunggame.ui.Frame
import valtaren.zungjunggame.ui.Rect
import valtaren.zungjunggame.ui.stack.SessionKind

/**
 * The y where the tutorial coach's button band begins. Returns 0 (no reserve) unless the coach is visible
 * with a board overlay and the world is larger than 1×1.
 */
fun tutorialBottomReserve(frame: Frame): Float {
    val tut = frame.appModel().tutorial.coach
    val c = frame.constraints
    // A world of 1×1 or smaller counts as not yet measured, so no reserve is taken.
    if (!tut.visible || !tut.boardOverlay || c.worldWidth <= 1f || c.worldHeight <= 1f) return 0f
    // Fonts must exist before uiScale and the button line height are read.
    Fonts.ensureCreated()
    return SlideChromeLayout.buttonBandTop(
        SlideViewport(
            width = c.worldWidth,
            height = c.worldHeight,
            touch = InputProfile.detect() == InputProfile.Touch,
            uiScale = Fonts.uiScale,
        ),
        buttonLineHeight = Fonts.button.lineHeight,
    )
}

// The safe-area insets the board reads for its layout and parked-chrome placement.
internal fun boardSafeInsets(frame: Frame): SafeArea.Insets =
    // Spaces own their viewport and ignore the device safe area.
    if (frame.space != null) SafeArea.Insets() else SafeArea.current()

/** The table view a board host renders: the table snapshot's view on an online session; elsewhere that view,
 *  falling back to one built from the hand's game state. */
fun boardTableView(
    snapshot: SessionSnapshot,
    revealedSeats: Set<Int>,
): TableViewState? =
    if (snapshot.kind == SessionKind.Online) {
        // Online sessions never build a view from the local hand; they show only the table
        // snapshot's view.
        snapshot.table?.tableView
    } else {
        snapshot.table?.tableView
            ?: snapshot.hand?.state?.let { TableViewState.fromGameState(it, snapshot.hand.humanSeat, revealedSeats) }
    }

// A rect of the hit's size centred on its world position.
internal fun toAnchorRect(hit: HandHit): Rect = with(hit) { Rect(worldX - w * 0.5f, worldY - h * 0.5f, w, h) }
