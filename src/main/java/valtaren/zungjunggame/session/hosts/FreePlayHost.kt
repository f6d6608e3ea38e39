/*
 * Coordinates a solo game around a GameSession: it turns each DealResult into UI work, such as
 * hiding the breakdown and score views, opening new-game setup, publishing a table apply signal
 * and queuing a shuffle sound, and it drives non-human turns through the stepper. The caller reads
 * tableHandApply, its id and the sound cue queue each frame. A game starts through startFromSetup
 * or tryRestore, and later hands come through requestNextHand or onConfirmNextHand, which all end
 * in applyDealResult. Tutorial sessions cannot advance hands or get AI assist, and their AI steps
 * also need allowTutorialAiStep.
 */
package valtaren.zungjunggame.session.hosts

import com.badlogic.gdx.utils.Disposable

import valtaren.zungjunggame.audio.SoundCue
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.engines.PlayingEngine
import valtaren.zungjunggame.persist.SessionSnapshot
import valtaren.zungjunggame.session.DealResult
import valtaren.zungjunggame.session.GameSession
import valtaren.zungjunggame.session.LiveHand
import valtaren.zungjunggame.session.allowsFreePlayPersist
import valtaren.zungjunggame.session.allowsScoreTable
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.board.EngineNonHumanPicker
import valtaren.zungjunggame.session.board.NonHumanTurnStepper
import valtaren.zungjunggame.session.table.TableViewState
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.stack.SessionKind

import kotlin.random.Random

/**
 * 혼자 풀기 호스트. 딜·복원·AI 진행을 조율한다.
 */
class FreePlayHost(
    sessionSlot: StateSlot<SessionSnapshot>,
    gameConfigSlot: StateSlot<GameConfig>,
    initialSetupDraft: GameConfig,
    private val board: BoardController,
    private val engine: PlayingEngine,
    private val nonHumanStepper: NonHumanTurnStepper,
    private val scoreOverlay: FreePlayScoreTablePort,
    private val breakdown: FreePlayBreakdownPort,
    private val newGameSetup: FreePlaySetupPort,
    private val liveChoiceRng: () -> Random,
    private val sessionKind: () -> SessionKind,
    private val requestConfirmNextHand: () -> Unit,
    private val requestConfirmNewGame: () -> Unit,
    private val clearTutorialForFreePlayStart: () -> Unit,
    private val leaveOnlineForFreePlayStart: () -> Unit,
    private val allowTutorialAiStep: () -> Boolean,
    private val stopHint: () -> Unit,
    humanSeat: Int = 0,
    persistAllowed: () -> Boolean = { true },
) : Disposable {

    // The session persists only if persistAllowed allows it; the seat defaults to 0.
    val session = GameSession(sessionSlot, gameConfigSlot, humanSeat, persistAllowed)

    // Holds the last config, replaced by a consumed setup draft, a restored snapshot's config or
    // the config a game starts with.
    var setupDraft: GameConfig = initialSetupDraft
        private set

    var tableHandApply: TableHandApply = TableHandApply.None
        private set

    // Grows on every publish, so an observer can tell two Reset applies in a row apart by
    // comparing ids.
    var tableHandApplyId: Long = 0L
        private set

    // Filled only by fresh deals; consumePendingSoundCues drains it.
    private val pendingSoundCues = ArrayDeque<SoundCue>()

    // Bumps the id before setting the value, so each new apply comes with a new id.
    private fun publishTableApply(apply: TableHandApply) {
        tableHandApplyId++
        tableHandApply = apply
    }

    // Returns the board's cues first, then the deal cues. Clearing the queue means each cue is
    // returned only once, and an empty queue skips the copy.
    fun consumePendingSoundCues(): List<SoundCue> {
        val deal = if (pendingSoundCues.isEmpty()) {
            emptyList()
        } else {
            pendingSoundCues.toList().also { pendingSoundCues.clear() }
        }
        return board.consumePendingSoundCues() + deal
    }

    fun tryPresent(boardIdle: Boolean): Boolean = board.tryPresent(boardIdle)

    fun needsPresentFrame(): Boolean = board.needsPresentFrame()

    fun engineNonHumanPicker(): EngineNonHumanPicker =
        EngineNonHumanPicker(board, engine, liveChoiceRng)

    fun persist() {
        if (!sessionKind().allowsFreePlayPersist()) return
        session.persist()
    }

    // Records the finished hand only in FreePlay, then shows the table.
    fun openScoreTable(liveHand: LiveHand) {
        if (!sessionKind().allowsScoreTable(liveHand.active)) return
        if (sessionKind() == SessionKind.FreePlay) {
            session.maybeRecordFinishedHand()
        }
        scoreOverlay.show()
    }

    // Hides both result overlays first, so that only the setup view is left open.
    fun showNewGameSetup() {
        breakdown.hide()
        scoreOverlay.hide()
        newGameSetup.show()
    }

    fun dismissNewGameSetup() {
        // Keeps edits even when setup is dismissed; a null draft leaves setupDraft as it was.
        newGameSetup.consumeDraft()?.let { setupDraft = it }
    }

    fun applyDealResult(result: DealResult) {
        when (result) {
            DealResult.Inactive -> {}
            DealResult.NeedsNewGameSetup -> showNewGameSetup()
            DealResult.GameCapReached -> breakdown.hide()
            is DealResult.Dealt -> {
                breakdown.hide()
                stopHint()
                // A restored hand publishes Restored and gets no shuffle sound; a fresh deal
                // publishes Reset and queues QuickShuffle.
                publishTableApply(if (result.restored) TableHandApply.Restored else TableHandApply.Reset)
                if (!result.restored) {
                    pendingSoundCues.add(SoundCue.QuickShuffle)
                }
                // Pauses the AI stepper until the board is next idle.
                nonHumanStepper.pauseUntilNextIdle = true
            }
        }
    }

    fun tryRestore(snapshot: SessionSnapshot?): Boolean {
        // A null snapshot changes nothing and returns false.
        if (snapshot == null) return false
        session.applySnapshot(snapshot)
        // Syncs the draft to the restored config, so the next setup starts from it.
        setupDraft = session.gameConfig
        applyDealResult(DealResult.Dealt(true))
        return true
    }

    fun startFromSetup() {
        // A fresh draft from the setup view wins; otherwise the stored draft is reused.
        val config = newGameSetup.consumeDraft() ?: setupDraft
        setupDraft = config
        clearTutorialForFreePlayStart()
        leaveOnlineForFreePlayStart()
        applyDealResult(session.startGame(config))
    }

    fun tryStepAi(liveHand: LiveHand): Boolean {
        // Tutorial steps run only when allowTutorialAiStep allows them, and stopHint runs only
        // after a step really happened.
        if (sessionKind() == SessionKind.Tutorial && !allowTutorialAiStep()) return false
        if (!nonHumanStepper.tryStep(liveHand.state, liveHand.active)) return false
        stopHint()
        return true
    }

    // Uses the same tutorial gate as tryStepAi, so a frame is asked for only when a step could
    // run.
    fun needsAiFrame(liveHand: LiveHand): Boolean =
        (sessionKind() != SessionKind.Tutorial || allowTutorialAiStep()) &&
            nonHumanStepper.needsFrame(liveHand.state, liveHand.active)

    // Does nothing in a tutorial, with no state, off the human's turn, or when the board applied
    // nothing; a success is handled like a human move.
    fun aiAssistHuman(liveHand: LiveHand) {
        if (sessionKind() == SessionKind.Tutorial) return
        val s = liveHand.state ?: return
        if (!TableViewState.fromGameState(s, liveHand.humanSeat).isHumanInteractiveTurn) return
        if (!board.tryApplyEngineOrTrivialPass(s, engine, liveHand.choiceRng)) return
        onHumanBoardApplied()
    }

    fun onHumanBoardApplied() {
        stopHint()
        nonHumanStepper.pauseUntilNextIdle = true
    }

    fun requestNextHand(liveHand: LiveHand) {
        if (sessionKind() == SessionKind.Tutorial) return
        val s = liveHand.state
        if (liveHand.active && s != null) {
            session.maybeRecordFinishedHand()
            // Example: a terminal hand that is not the last one deals at once, a terminal last
            // hand falls to setup, a hand still in play asks for confirmation, and a complete game
            // always goes to setup.
            if (!session.isGameComplete && (!s.isTerminal || !session.isLastHandOfGame)) {
                if (s.isTerminal) {
                    applyDealResult(session.dealHand())
                } else {
                    requestConfirmNextHand()
                }
            } else {
                showNewGameSetup()
            }
        } else {
            showNewGameSetup()
        }
    }

    fun requestNewGame(liveHand: LiveHand) {
        // Only FreePlay can do this; a complete game skips the confirmation and goes straight to
        // setup.
        if (sessionKind() != SessionKind.FreePlay) return
        if (liveHand.active && liveHand.state != null) {
            session.maybeRecordFinishedHand()
            if (session.isGameComplete) {
                showNewGameSetup()
            } else {
                requestConfirmNewGame()
            }
        } else {
            showNewGameSetup()
        }
    }

    fun parkToMenu() {
        if (sessionKind() != SessionKind.FreePlay) return
        persist()
    }

    fun enterLocalContext() {
        // Restores from the menu only while no session is active; with no saved snapshot, nothing
        // happens.
        if (sessionKind() != SessionKind.Menu) return
        if (!session.active) {
            tryRestore(session.persistedSnapshot())
        }
    }

    // Runs after the confirmation asked for by requestNextHand, and deals even if the hand is not
    // terminal.
    fun onConfirmNextHand() {
        applyDealResult(session.dealHand())
    }

    fun onConfirmNewGame() {
        showNewGameSetup()
    }

    override fun dispose() {
        stopHint()
    }
}
