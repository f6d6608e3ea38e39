/*
 * Registers the "hint_button" overlay route with a feature registry, pairing a component factory
 * with the route's spec and HintButtonActions. The two overloads differ only in render facts.
 * Without renderInput, the component uses the HintButtonRenderInput defaults: NaN row position,
 * zero sizes and Idle mode.
 */
package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.render.hint.HintButtonOverlay
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteActions
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.stack.Route

/**
 * Registers the hint-button overlay route (`overlay("hint_button")`).
 */
object HintButtonFeature {
  /**
   * Registers the overlay with default render facts.
   */
  fun register(
    registry: FeatureRegistry,
    overlay: () -> HintButtonOverlay,
  ) {
    val route = Route.Overlay("hint_button")
    // The overlay provider is passed through without being called. The widget is therefore built
    // only when the component first measures or draws.
    registry.register(
      routeKey = route.key,
      factory = { nav -> HintButtonComponent(nav, overlay) },
      spec = RouteSpecs.specFor(route),
      actions = HintButtonActions,
    )
  }

  /**
   * The renderInput provider is called on every layout and draw of the created component.
   */
  fun register(
    registry: FeatureRegistry,
    overlay: () -> HintButtonOverlay,
    renderInput: () -> HintButtonRenderInput,
  ) {
    val route = Route.Overlay("hint_button")
    registry.register(
      routeKey = route.key,
      factory = { nav -> HintButtonComponent(nav, overlay, renderInput) },
      spec = RouteSpecs.specFor(route),
      actions = HintButtonActions,
    )
  }
}
