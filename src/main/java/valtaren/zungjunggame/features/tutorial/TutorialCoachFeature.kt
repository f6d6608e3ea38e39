/*
 * Registers the coach overlay route with a factory that builds a component per route, its route
 * spec and its action handler, all components sharing one overlay supplier.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.stack.Route

object TutorialCoachFeature {
  fun register(registry: FeatureRegistry, overlay: () -> TutorialCoachOverlay) {
    val route = Route.Overlay("tutorial_coach")
    registry.register(route.key, { r -> TutorialCoachComponent(r, overlay) }, RouteSpecs.specFor(route), TutorialCoachActions)
  }
}
