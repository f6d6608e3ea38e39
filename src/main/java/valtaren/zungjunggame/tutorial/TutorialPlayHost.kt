/*
 * Exposes a locally running tutorial through the play-host interface. Every getter re-reads the
 * runner from runnerSource, so with no runner there is no table view and no decision, the seat
 * falls back to 0 and chicken hands are off. The table view is rebuilt from game state on each
 * access, and the decision is derived from that view. Submissions go straight to the injected
 * callbacks, and there is no timer or next-hand step.
 */
package valtaren.zungjunggame.tutorial

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.session.hosts.ActionableDecision
import valtaren.zungjunggame.session.hosts.ConnectionStatus
import valtaren.zungjunggame.session.hosts.PlayHost
import valtaren.zungjunggame.session.table.TableViewState

/**
 * 튜토리얼 **로컬** 재생 [PlayHost] — [TutorialRunner]를 UI에 노출한다.
 *
 * [TableViewState.fromGameState]로 새니타이즈 뷰를 만들고, 사람 인터랙션 턴이면
 * [ActionableDecision]을 엮어준다. 실제 제출은 [onChoice]·[onDiscard]로 위임만.
 */
class TutorialPlayHost(
    private val runnerSource: () -> TutorialRunner?,
    private val revealedSeats: () -> Set<Int>,
    private val onChoice: (Choice) -> Boolean,
    private val onDiscard: (Int) -> Boolean,
    private val onLeave: () -> Unit = {},
) : PlayHost {

    override val connectionStatus: ConnectionStatus
        get() = ConnectionStatus.Local

    fun isActive(): Boolean = runnerSource() != null

    override val humanSeat: Int get() = runnerSource()?.humanSeat ?: 0

    override val allowChickenHands: Boolean get() = runnerSource()?.state?.allowChickenHands ?: false

    override val tableView: TableViewState?
        get(){
            val r = runnerSource() ?: return null
            val st = r.state ?: return null
            return TableViewState.fromGameState(st, r.humanSeat, revealedSeats())
        }

    override val myDecision: ActionableDecision?
        get(){
            val t = tableView ?: return null
            val r = runnerSource() ?: return null
            val st = r.state ?: return null
            // A decision exists only while the human must act, either on an interactive turn or on
            // the hand panel.
            if (!t.isHumanInteractiveTurn && !t.isHumanActOnHandPanel) return null
            // Built from the current player, decision type and live wall size, so the id changes
            // whenever any of these three changes.
            val decisionId = "${st.currentPlayer}_${st.decisionType}_${st.liveWallSize}"
            return ActionableDecision(
                decisionId = decisionId,
                isDiscard = t.isHumanDiscardTurn,
                isClaim = t.isHumanClaimTurn,
                isActOnHandPanel = t.isHumanActOnHandPanel,
                choices = t.myChoices,
            )
        }

    override fun submitChoice(choice: Choice): Boolean = onChoice(choice)
    // Only the tile type is forwarded; slotIndex and isDrawn are ignored.
    override fun submitDiscard(tileType: Int, slotIndex: Int?, isDrawn: Boolean): Boolean = onDiscard(tileType)
    override val decisionTimeLeftMs: Long? get() = null
    override fun requestNextHand() {}

    override fun leave() { onLeave() }
}
