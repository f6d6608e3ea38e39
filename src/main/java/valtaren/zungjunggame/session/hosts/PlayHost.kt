package valtaren.zungjunggame.session.hosts

import valtaren.zungjunggame.engine.Choice
import valtaren.zungjunggame.session.snapshots.TableSnapshot
import valtaren.zungjunggame.session.table.TableViewState

/**
 * Общий вид стола для локальной и онлайн-игры: состояние стола и приём
 * действий игрока. Локальный вариант ([LocalPlayHost]) заворачивает
 * [LiveHand] + [BoardController].
 */
interface PlayHost {
    /** Снимок текущего состояния хоста, собранный из его свойств. */
    val snapshot: TableSnapshot
        get() = TableSnapshot.from(this)
    /**
     * Null when the host has no table state to show, as in LocalPlayHost before a hand exists.
     */
    val tableView: TableViewState?
    /** Состояние соединения. */
    val connectionStatus: ConnectionStatus

    // ---- моё окно решения ----
    val myDecision: ActionableDecision?
    /** Оставшееся время на текущее решение в мс, или `null`, если хост
     *  таймаутов не использует. */
    val decisionTimeLeftMs: Long?
    val decisionSlackMs: Long?
        get() = null
    /**
     * The timing hints default to null for hosts without decision timeouts.
     */
    val decisionBaseMs: Long?
        get() = null

    /** Сведения о завершении работы стола; по умолчанию отсутствуют. */
    val shutdownPhase: String?
        get() = null
    /**
     * The shutdown fields default to null, so hosts that never shut down a table need not override
     * them.
     */
    val shutdownRemainingMs: Long?
        get() = null
    val shutdownMessage: String?
        get() = null

    // ---- матч ----
    /** Номер текущей руки; по умолчанию `1`. */
    val currentHandNumber: Int
        get() = 1

    /** Лимит матча по числу рук, или `null`, если лимита нет. */
    val maxHands: Int?
        get() = null

    /** Флаг `GameConfig.allowChickenHands`; по умолчанию `false`. */
    val allowChickenHands: Boolean
        get() = false

    /** Фаза матча; по умолчанию [MatchPhase.Live]. */
    val matchPhase: MatchPhase
        get() = MatchPhase.Live

    /** Продвигает время хоста на [deltaSec] секунд; по умолчанию ничего не делает. */
    fun advance(deltaSec: Float) {}

    // ---- действие человека и переходы ----
    fun submitChoice(choice: Choice): Boolean
    /**
     * Callers may pass only tileType. The slot defaults to null and isDrawn to false.
     */
    fun submitDiscard(tileType: Int, slotIndex: Int? = null, isDrawn: Boolean = false): Boolean
    fun requestNextHand()
    fun leave()

    /**
     * The seat index is used to build the table view from the human's perspective.
     */
    val humanSeat: Int
}
