package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.render.hint.HintButtonOverlay

/**
 * Per-frame render facts for the hint button, grouped into one object.
 */
data class HintButtonRenderInput(
  val rowRightX: Float = Float.NaN,
  val rowCenterY: Float = Float.NaN,
  val handH: Float = 0f,
  val edgeInsetBottom: Float = 0f,
  val mode: HintButtonOverlay.Mode = HintButtonOverlay.Mode.Idle,
)
