package valtaren.zungjunggame.chart

/**
 * One instruction the [ChartGestureRecognizer] emits for the host to apply to the
 * [ChartViewport] (see [applying]). Stateless: the recognizer does the tracking and the
 * host just applies the gestures to the viewport in list order.
 */
sealed interface ChartGesture {
  /** Pan horizontally by [dxPixels] content-area pixels. */
  data class Pan(val dxPixels: Float) : ChartGesture

  /**
   * Zoom by [factor] about [anchorFraction] ∈ [0, 1] of the way across the on-screen
   * content span, measured from the content's left edge.
   */
  data class Zoom(val factor: Double, val anchorFraction: Double) : ChartGesture

  /** Wipe any window; show the whole rotation. */
  data object AllTime : ChartGesture
}
