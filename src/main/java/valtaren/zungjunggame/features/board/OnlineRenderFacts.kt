package valtaren.zungjunggame.features.board

/**
 * The online header's render facts as one frame-read boundary value.
 */
data class OnlineRenderFacts(
  val seatScores: IntArray,
  val connected: Boolean = true,
)
