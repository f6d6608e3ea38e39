/*
 * Adapts an in-process hand and board controller to the shared host interface. The table view and
 * the current decision are rebuilt on every read from the hand's current state, and choices and
 * discards go straight to the board controller against that same state. Match facts (hand number,
 * hand limit, chicken-hands flag) come first from the optional providers, then from the hand when
 * it is a GameSession, then from fixed defaults. Next-hand and leave requests only invoke the
 * optional callbacks, and do nothing when those are absent.
 */
package valtaren.zungjunggame.session.hosts

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.session.GameSession
import valtaren.zungjunggame.session.LiveHand
import valtaren.zungjunggame.session.board.BoardController
import valtaren.zungjunggame.session.table.TableViewState

/** Игра на этом устройстве: обёртка над [LiveHand] и [BoardController]. */
class LocalPlayHost(
    private val liveHand: LiveHand,
    private val board: BoardController,
    private val onNextHand: (() -> Unit)? = null,
    private val onLeave: (() -> Unit)? = null,
    /** Необязательный источник текущего номера руки. Если не задан —
     *  номер берётся из [GameSession], если [liveHand] им является,
     *  иначе `1`. */
    private val currentHandNumberProvider: (() -> Int)? = null,
    /** Необязательный источник лимита матча. Если не задан — берётся
     *  `GameConfig.maxHands` из [GameSession]; `null`, если лимита нет. */
    private val maxHandsProvider: (() -> Int?)? = null,
    /** Необязательный источник флага `GameConfig.allowChickenHands`. Если
     *  не задан — берётся из [GameSession], иначе `false`. */
    private val allowChickenHandsProvider: (() -> Boolean)? = null,
) : PlayHost {

    /**
     * Always Local; there is no socket here, so this status never changes.
     */
    override val connectionStatus: ConnectionStatus
        get() = ConnectionStatus.Local

    override val humanSeat: Int
        get() = liveHand.humanSeat

    /** См. KDoc [currentHandNumberProvider]. */
    override val currentHandNumber: Int
        get() = currentHandNumberProvider?.invoke()
            ?: (liveHand as? GameSession)?.currentHandNumber()
            ?: 1

    /**
     * Unlike the other match facts, a supplied provider wins even when it returns null, so it can
     * declare an unlimited match; the session's config is read only when no provider was given.
     */
    override val maxHands: Int?
        get() = if (maxHandsProvider != null) {
            maxHandsProvider.invoke()
        } else {
            (liveHand as? GameSession)?.gameConfig?.maxHands
        }

    override val allowChickenHands: Boolean
        get() = allowChickenHandsProvider?.invoke()
            ?: (liveHand as? GameSession)?.gameConfig?.allowChickenHands
            ?: false

    /**
     * Only Live or Finished here; a hand that is not a GameSession always reports Live.
     */
    override val matchPhase: MatchPhase
        get() = if ((liveHand as? GameSession)?.isGameComplete == true) {
            MatchPhase.Finished
        } else {
            MatchPhase.Live
        }

    override val tableView: TableViewState?
        get() {
            val s = liveHand.state ?: return null
            return TableViewState.fromGameState(s, humanSeat)
        }

    override val myDecision: ActionableDecision?
        get() {
            // A decision exists only while the human may act. Its id joins current player,
            // decision type and live wall size, so player 2 deciding with 40 wall tiles left gives
            // "2_<type>_40", and the id changes whenever any of the three changes.
            val s = liveHand.state ?: return null
            val v = tableView ?: return null
            val isTurn = v.isHumanInteractiveTurn || v.isHumanActOnHandPanel
            if (!isTurn) return null
            val pos = s.currentPlayer
            val type = s.decisionType
            val live = s.liveWallSize
            return ActionableDecision(
                decisionId = "${pos}_${type}_${live}",
                isDiscard = v.isHumanDiscardTurn,
                isClaim = v.isHumanClaimTurn,
                isActOnHandPanel = v.isHumanActOnHandPanel,
                choices = v.myChoices,
            )
        }

    /** Локальная игра не ограничивает время на решение. */
    override val decisionTimeLeftMs: Long?
        get() = null

    /**
     * Both submit paths read the state at call time and return false when no hand is in progress;
     * otherwise the result is whatever the board controller reports.
     */
    override fun submitChoice(choice: Choice): Boolean {
        val s = liveHand.state ?: return false
        return board.tryApply(s, choice)
    }

    override fun submitDiscard(tileType: Int, slotIndex: Int?, isDrawn: Boolean): Boolean {
        val s = liveHand.state ?: return false
        return board.tryApplyDiscard(s, tileType)
    }

    override fun requestNextHand() {
        onNextHand?.invoke()
    }

    override fun leave() {
        onLeave?.invoke()
    }
}
