/*
 * Immutable per-choice playout summary: sample count, averages, win rate and a terminal-root flag.
 */
package valtaren.zungjunggame.hints

import valtaren.zungjunggame.engine.Choice

data class McHintArmSnapshot(
    val choice: Choice,
    val n: Int,
    val avgDelta: Double,
    val winRate: Double,
    val avgHandValueWon: Double,
    val terminalRoot: Boolean
)
