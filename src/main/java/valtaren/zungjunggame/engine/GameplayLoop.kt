package valtaren.zungjunggame.engine

import valtaren.zungjunggame.engines.EngineDecision
import valtaren.zungjunggame.engines.PlayingEngine
import kotlin.random.Random

/**
 * Generic single-hand game loop. Plays a hand to terminal state using the
 * given engines and returns final per-seat score deltas.
 */
object GameplayLoop {

    /**
     * Play one hand from a fresh initial state. The 4 seats are assigned to
     * engines via [seatToEngine] (Int[] of length 4, indices into [engines]).
     *
     * Returns [GameResult] with score deltas, raw hand score, winner seat,
     * and the count of decisions during play.
     */
    fun playGame(
        engines: List<PlayingEngine>,
        seatToEngine: IntArray = IntArray(4) { it % engines.size },
        initialRng: Random = Random(System.nanoTime()),
        choiceRng: Random = Random(System.nanoTime())
    ): GameResult {
        require(engines.isNotEmpty()) { "at least one engine required" }
        require(seatToEngine.size == 4) { "seatToEngine must have 4 entries" }

        // A fresh random hand each call; passing seeded Random instances for both generators makes
        // a game reproducible.
        val state = GameState.generateRandom(initialRng)
        var decisionCount = 0

        while (!state.isTerminal) {
            val choices = state.enumerateChoices()
            // An empty choice list ends play even if the state is not terminal, so the result
            // reflects whatever was reached.
            if (choices.isEmpty()) break

            // The engine consulted is the one for the seat that must decide now, which during
            // reaction phases need not be the seat whose turn it is.
            val seat = state.currentPlayer
            val engineIdx = seatToEngine[seat]
            // Checked per decision rather than up front, so a bad mapping only fails when that
            // seat first has to act.
            require(engineIdx in engines.indices) { "seatToEngine[$seat] = $engineIdx out of range" }
            val engine = engines[engineIdx]

            val decision: EngineDecision = engine.select(state, choices, choiceRng)
            require(decision.choiceIndex in 0 until choices.size) {
                "${engine.name()} returned out-of-range choice index ${decision.choiceIndex}"
            }

            state.applyChoice(choices[decision.choiceIndex])
            decisionCount++
        }

        // A positive hand score means somebody won. If winnerSeat was never set, the player to
        // move at the end is taken as the winner; otherwise -1 marks a drawn hand.
        val winner = if (state.handScore > 0) {
            if (state.winnerSeat >= 0) state.winnerSeat else state.currentPlayer
        } else -1

        return GameResult(
            scoreDeltas = state.computeScoreDeltas(),
            handScore = state.handScore,
            winnerSeat = winner,
            decisions = decisionCount
        )
    }

    /** Convenience: play a single game with the same engine in all 4 seats. */
    fun playSoloEngineGame(
        engine: PlayingEngine,
        initialRng: Random = Random(System.nanoTime()),
        choiceRng: Random = Random(System.nanoTime())
    ): GameResult = playGame(
        engines = listOf(engine),
        seatToEngine = IntArray(4) { 0 },
        initialRng = initialRng,
        choiceRng = choiceRng
    )
}
