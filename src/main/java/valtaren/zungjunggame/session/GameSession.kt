/*
 * Tracks one game of several hands: the current GameState, the running score table, the rotating
 * east seat and the seeds for dealing and choices. startGame resets everything and deals the first
 * hand. Each later dealHand first scores the finished hand, then either stops at the hand cap or
 * deals again. Dealing and recording call persist(), which writes a snapshot to sessionSlot, and
 * applySnapshot rebuilds the same fields from a saved one.
 */
package valtaren.zungjunggame.session

import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.engine.GameState
import valtaren.zungjunggame.engine.SessionScoreTable
import valtaren.zungjunggame.persist.SessionSnapshot
import valtaren.zungjunggame.platform.newRandom
import valtaren.zungjunggame.state.StateSlot
import kotlin.random.Random

class GameSession(
    private val sessionSlot: StateSlot<SessionSnapshot>,
    private val gameConfigSlot: StateSlot<GameConfig>,
    override val humanSeat: Int = 0,
    private val persistAllowed: () -> Boolean = { true },
) : LiveHand {
    companion object {
        // Mixed into the deal seed so the choice stream differs from the deal stream.
        private const val CHOICE_RNG_MIX = -7046029254386353131L
    }

    override var state: GameState? = null
        private set
    // True once the current hand's result is in scores, or when no hand is pending. It stops a
    // terminal hand from being scored twice.
    var currentHandRecorded: Boolean = false
        private set

    var gameActive: Boolean = false
        private set

    override val active: Boolean get() = gameActive

    var nextEastSeat: Int = 0
        private set

    var gameConfig: GameConfig = GameConfig.DEFAULT
        private set

    val scores: SessionScoreTable = SessionScoreTable()

    var dealSeed: Long = System.nanoTime()
        private set
    override var choiceRng: Random = Random(System.nanoTime())
        private set

    val isGameComplete: Boolean
        get() {
            val cap = gameConfig.maxHands ?: return false
            return scores.handCount >= cap
        }

    val isLastHandOfGame: Boolean get() {
        val cap = gameConfig.maxHands ?: return false
        // An unrecorded hand counts as the next one. With maxHands 8, 7 recorded hands and an
        // unfinished hand, handNum is 8, so this returns true.
        val handNum = if (currentHandRecorded) scores.handCount else scores.handCount + 1
        return handNum >= cap
    }

    fun currentHandNumber(): Int =
        (if (currentHandRecorded) scores.handCount else scores.handCount + 1)
            .coerceAtLeast(1)

    fun startGame(config: GameConfig): DealResult {
        gameConfig = config
        gameConfigSlot.set(config)
        scores.clear()
        // Marked as recorded so that the dealHand call below does not score a leftover terminal
        // state from an earlier game.
        currentHandRecorded = true
        nextEastSeat = newRandom().nextInt(4)
        gameActive = true
        return dealHand()
    }

    fun dealHand(): DealResult {
        if (!gameActive) return DealResult.Inactive
        // A game already at the cap asks for setup, while a cap reached only by recording this
        // hand returns GameCapReached. Example: maxHands 4, 3 recorded and a terminal hand. 3 < 4,
        // recording makes it 4, so the result is GameCapReached, and the next call returns
        // NeedsNewGameSetup.
        if (isGameComplete) return DealResult.NeedsNewGameSetup
        maybeRecordFinishedHand()
        if (isGameComplete) {
            persist()
            return DealResult.GameCapReached
        }
        dealSeed = System.nanoTime()
        // Both generators come from dealSeed, so storing the seed is enough to recreate them.
        choiceRng = Random(dealSeed xor CHOICE_RNG_MIX)
        state = GameState.generateRandom(
            Random(dealSeed),
            eastSeat = nextEastSeat,
            allowChickenHands = gameConfig.allowChickenHands,
        )
        // Rotates the seat through 0, 1, 2, 3 and back to 0.
        nextEastSeat = (nextEastSeat + 1) % 4
        currentHandRecorded = false
        persist()
        return DealResult.Dealt(restored = false)
    }

    fun maybeRecordFinishedHand(): Boolean {
        if (!gameActive) return false
        val st = state ?: return false
        if (st.isTerminal && !currentHandRecorded) {
            scores.recordTerminal(st)
            currentHandRecorded = true
            persist()
            return true
        }
        return false
    }

    fun persistedSnapshot(): SessionSnapshot? = sessionSlot.get()

    fun applySnapshot(snapshot: SessionSnapshot) {
        scores.restore(snapshot.scoreRows)
        state = snapshot.game
        gameConfig = snapshot.gameConfig
        gameConfigSlot.set(gameConfig)
        gameActive = true
        // Maps any stored seat into 0..3, negatives included: -1 becomes 3.
        nextEastSeat = ((snapshot.nextEastSeat % 4) + 4) % 4
        currentHandRecorded = snapshot.currentHandRecorded
        dealSeed = snapshot.dealSeed
        // Rebuilt from the seed, so the choice stream starts again from its beginning.
        choiceRng = Random(dealSeed xor CHOICE_RNG_MIX)
    }

    fun captureSnapshot(): SessionSnapshot? {
        if (!gameActive) return null
        val st = state ?: return null
        // The arrays are copied with copyOf so that later score changes do not alter the snapshot.
        val rows = scores.rows().map { it.copy(deltas = it.deltas.copyOf(), runningTotals = it.runningTotals.copyOf()) }
        return SessionSnapshot(
            scoreRows = rows,
            game = st.copy(),
            nextEastSeat = nextEastSeat,
            currentHandRecorded = currentHandRecorded,
            dealSeed = dealSeed,
            rounds = gameConfig.rounds,
        )
    }

    fun persist() {
        // Nothing is written when persistence is disallowed or there is no active game with a
        // state.
        if (!persistAllowed()) return
        val snap = captureSnapshot() ?: return
        sessionSlot.set(snap)
    }

    fun clearGame() {
        gameActive = false
        state = null
        scores.clear()
        currentHandRecorded = true
        nextEastSeat = humanSeat
        sessionSlot.clear()
    }
}
