package valtaren.zungjunggame.ui.stack

import valtaren.zungjunggame.ui.Component

/**
 * Resolves a [Route] to a [Component].
 */
fun interface ComponentFactory {
  /**
   * Called with any route a stack layer needs; the result is the component drawn for that route.
   */
  fun create(route: Route): Component
}
