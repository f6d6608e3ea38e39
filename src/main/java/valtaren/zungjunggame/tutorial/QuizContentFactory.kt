package valtaren.zungjunggame.tutorial

import kotlin.random.Random

/**
 * Pluggable generator interface for quiz content.
 *
 * [generate] draws a fresh [QuizContent] for a **new** question (e.g. a fresh 13-tile
 * hand). [rematerialize] rebuilds an equivalent [QuizContent] from saved tile-type
 * identities for **replays**. The same factory makes both calls; the difference is
 * whether the randomness behind the types is fresh or pinned.
 */
interface QuizContentFactory {
    /**
     * Each call may use rng freely; its result depends only on rng's sequence.
     */
    fun generate(rng: Random): QuizContent
    /**
     * Must rebuild the same options and correct ids from the types that generate produced, in
     * their order, so saved replays match.
     */
    fun rematerialize(tileTypes: IntArray): QuizContent
}
