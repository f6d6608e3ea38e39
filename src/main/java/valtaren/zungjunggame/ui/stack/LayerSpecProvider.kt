package valtaren.zungjunggame.ui.stack

/** Names what a Route means as a typed [LayerSpec]. */
interface LayerSpecProvider {
  /**
   * The returned spec decides role, input ownership, and back handling for the route.
   */
  fun specFor(route: Route): LayerSpec
}
