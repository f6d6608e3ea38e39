package valtaren.zungjunggame.ui.stack

/** How a layer shows up in place. */
data class LayerPolicy(
  val presentation: Presentation,
  val persists: Boolean,
)
