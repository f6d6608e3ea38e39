/*
 * Holds the candidate index chosen by PlayingEngine.select, defaulting to zero.
 */
package valtaren.zungjunggame.engines

data class EngineDecision(
    val choiceIndex: Int = 0,
)
