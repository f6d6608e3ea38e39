/*
 * One hand's score row: value, optional winner and discarder seats, deltas, totals, patterns.
 */
package valtaren.zungjunggame.net

data class HandScoreRowWire(
  val handNumber: Int,
  val handValue: Int,
  val winnerSeat: Int? = null,
  val discarderSeat: Int? = null,
  val deltas: List<Int>,
  val runningTotals: List<Int>,
  val patterns: List<ScoreComponentWire> = emptyList(),
)
