/*
 * Carries out gameplay intents by forwarding them to the free-play host, the current play host
 * from SessionRegistry, the online coordinator, RouteController and ScreenTransitions. The current
 * hand and session kind are read again from the registry each time they are used. Discards and
 * turn choices go through commitDiscard and commitChoice, which check the table view before
 * submitting. Confirmation prompts are kept as a "confirm" modal route, and confirmYes reads back
 * which prompt was shown.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.features.board.FreePlayPresenter
import valtaren.zungjunggame.features.confirm.ConfirmPrompt
import valtaren.zungjunggame.online.OnlineCoordinator
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.runtime.RouteController
import valtaren.zungjunggame.session.LiveHand
import valtaren.zungjunggame.session.SessionRegistry
import valtaren.zungjunggame.session.hosts.FreePlayHost
import valtaren.zungjunggame.ui.stack.SessionKind

/** Host runtime for gameplay screen intents. */
internal class AppSessionEffects(
    private val table: PlayTableView,
    private val freePlayHost: FreePlayHost,
    private val freePlayPresenter: FreePlayPresenter,
    private val sessionRegistry: SessionRegistry,
    private val onlineCoordinator: OnlineCoordinator,
    private val routes: RouteController,
    private val transitions: ScreenTransitions,
    private val applyFinishedOnlineRating: () -> Unit,
    private val logout: () -> Unit,
    private val restartTutorialLesson: () -> Unit,
    private val openOnlineHub: () -> Unit,
) : SessionEffects {
    /** Exits the tutorial session; does nothing until replaced. */
    internal var exitTutorial: () -> Unit = {}
    /**
     * This is read again on every access, so it follows session swaps made by the registry.
     */
    private val hand: LiveHand get() = sessionRegistry.liveHand
    private val kind: SessionKind get() = sessionRegistry.kind

    override fun discard(tileType: Int, visualId: Int, isDrawn: Boolean) {
        commitDiscard(tileType, visualId, isDrawn)
    }

    override fun discardDrawnTile() {
        val play = sessionRegistry.playHost
        // There is nothing to discard before a table view exists.
        val view = play.tableView ?: return
        if (!view.canDiscardDrawnTile) return
        val mine = view.seats.getOrNull(view.mySeat) ?: return
        val drawn = mine.drawnTile
        // A negative drawn tile means no tile has been drawn, so there is nothing to discard.
        if (drawn < 0) return
        commitDiscard(drawn, visualId = -1, isDrawn = true)
    }

    override fun applyChoice(choice: Choice) {
        commitChoice(choice)
    }

    override fun hint() {
        freePlayPresenter.highlightEngineHint(hand)
    }

    override fun aiAssist() {
        freePlayHost.aiAssistHuman(hand)
    }

    override fun requestNextHand() {
        // An online next-hand request goes to the current play host; every other kind goes to the
        // free-play host.
        if (kind == SessionKind.Online) {
            sessionRegistry.playHost.requestNextHand()
        } else {
            freePlayHost.requestNextHand(hand)
        }
    }

    override fun requestNewGame() {
        freePlayHost.requestNewGame(hand)
    }

    override fun startFromSetup() {
        freePlayHost.startFromSetup()
        transitions.localBoard()
    }

    override fun cancelSetup() {
        freePlayHost.dismissNewGameSetup()
    }

    override fun enterSetup() {
        freePlayHost.showNewGameSetup()
    }

    override fun openScoreTable() {
        freePlayHost.openScoreTable(hand)
    }

    override fun dismissScoreTable() {
        routes.popModal("score_table")
    }

    override fun continueParked() {
        // It only returns to the board when a free-play hand is still active.
        if (kind != SessionKind.FreePlay || !hand.active) return
        transitions.localBoard()
    }

    override fun enterFromRoot() {
        // It only works from the main menu. The board is pushed on top of the local menu only if a
        // hand is already active.
        if (kind != SessionKind.Menu) return
        freePlayHost.enterLocalContext()
        transitions.localMenu()
        if (hand.active) transitions.localBoard()
    }

    override fun exitToMainMenu() {
        // Each session kind is parked or left in its own way before the stack returns to the root.
        when (kind) {
            SessionKind.FreePlay -> freePlayHost.parkToMenu()
            SessionKind.Tutorial -> exitTutorial()
            SessionKind.Online -> {
                applyFinishedOnlineRating()
                onlineCoordinator.parkOnlineTable()
            }
            SessionKind.Menu -> Unit
        }
        transitions.popToRoot()
    }

    override fun confirm(prompt: ConfirmPrompt) {
        routes.replaceMenuCardWith(prompt.route())
    }

    override fun confirmYes() {
        // The prompt is read before the modal is removed, because dismissConfirm deletes the route
        // it comes from.
        val prompt = confirmPrompt() ?: return
        dismissConfirm()
        when (prompt) {
            ConfirmPrompt.AbandonHand -> freePlayHost.onConfirmNextHand()
            ConfirmPrompt.NewGame -> freePlayHost.onConfirmNewGame()
            ConfirmPrompt.RestartLesson -> restartTutorialLesson()
            ConfirmPrompt.LogOut -> logout()
            // Forfeiting settles the rating, leaves the table and removes the game menu before the
            // online hub opens.
            ConfirmPrompt.Forfeit -> {
                applyFinishedOnlineRating()
                onlineCoordinator.leaveOnlineTable()
                removeGameMenu()
                openOnlineHub()
            }
        }
    }

    override fun confirmNo() {
        dismissConfirm()
    }

    internal fun dismissConfirm() {
        routes.removeModal("confirm")
    }

    /**
     * Returns null when no confirm modal is open or when the route does not map to a prompt.
     */
    private fun confirmPrompt(): ConfirmPrompt? =
        routes.modalEntry("confirm")?.route?.let(ConfirmPrompt::of)

    internal fun removeGameMenu() {
        routes.removeModal("game_menu")
    }

    internal fun pushGameMenu() {
        routes.showGameMenuCard(kind)
    }

    /**
     * Commit a discard to the play host. `true` only when accepted;
     * notifies the free-play host on success when not playing online.
     */
    fun commitDiscard(tileType: Int, visualId: Int = -1, isDrawn: Boolean = false): Boolean {
        val play = sessionRegistry.playHost
        val view = play.tableView ?: return false
        // It rejects the discard when it is not the human's discard turn or the tile type is
        // negative.
        if (!view.isHumanDiscardTurn) return false
        if (tileType < 0) return false
        val mine = view.seats[view.mySeat]
        // The tile must be in the concealed hand or be the drawn tile. For example, tile 5 held
        // only as the drawn tile passes when hasDrawnTile is true.
        val owns = mine.concealedTiles?.contains(tileType) == true ||
            (mine.hasDrawnTile && mine.drawnTile == tileType)
        if (!owns) return false
        // The visual preference is set before submitting, even if the submit is then rejected.
        if (visualId >= 0) table.preferVisualForNextMatch(visualId)
        if (!play.submitDiscard(tileType, slotIndex = null, isDrawn = isDrawn)) return false
        // The free-play host is notified only when there is no online host.
        if (onlineCoordinator.onlineHost == null) freePlayHost.onHumanBoardApplied()
        return true
    }

    /** Commit a turn-choice to the play host; `true` only when accepted. */
    fun commitChoice(choice: Choice): Boolean {
        val play = sessionRegistry.playHost
        val view = play.tableView ?: return false
        // Choices are accepted only during the human's interactive turn; on success, the free-play
        // host is notified under the same no-online-host rule as for discards.
        if (!view.isHumanInteractiveTurn) return false
        if (!play.submitChoice(choice)) return false
        if (onlineCoordinator.onlineHost == null) freePlayHost.onHumanBoardApplied()
        return true
    }
}
