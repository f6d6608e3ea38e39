package valtaren.zungjunggame.engines

import valtaren.zungjunggame.engine.ChoiceList
import valtaren.zungjunggame.engine.GameState
import kotlin.random.Random

/**
 * Interface for a Zungjung AI engine.
 *
 * Engines are turn-decision logic: they receive every input as an argument.
 * Any randomness must come from the supplied `rng`.
 */
interface PlayingEngine {

    /** Short human-readable name. */
    fun name(): String

    /**
     * @param state caller-owned [GameState].
     * @param choices current action candidates.
     * @param rng caller-supplied source of randomness for tie-breaks.
     */
    fun select(state: GameState, choices: ChoiceList, rng: Random): EngineDecision =
        EngineDecision(selectIndex(state, choices, rng))

    /**
     * Return the indices into [choices] of the best-scoring candidates;
     * ties among them are broken by [selectIndex].
     */
    fun rank(state: GameState, choices: ChoiceList): IntArray

    /**
     * Pick one of the indices returned by [rank], breaking ties via the
     * supplied [rng]. Throws [IllegalStateException] if [rank] returns an
     * empty array.
     */
    fun selectIndex(state: GameState, choices: ChoiceList, rng: Random): Int {
        // Tie-breaking depends only on the supplied rng, so a seeded rng repeats the same picks.
        val best = rank(state, choices)
        // An empty rank result fails here instead of throwing from nextInt(0).
        check(best.isNotEmpty()) { "${name()} rank() returned empty for non-empty choices" }
        // A single best index skips the rng, so no random draw is consumed when there is no tie.
        return if (best.size == 1) best[0] else best[rng.nextInt(best.size)]
    }

    /**
     * Return a new instance carrying over engine-local configuration.
     */
    fun clone(): PlayingEngine
}
