/*
 * Registers the away overlay route with a FeatureRegistry, pairing its key with an AwayComponent
 * factory, the route's spec and AwayActions.
 */
package valtaren.zungjunggame.features.away

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.stack.Route

object AwayFeature {

    fun register(registry: FeatureRegistry) {
        // Both overloads build the same "away" route, so they register under one key.
        val route = Route.Overlay("away")
        registry.register(
            routeKey = route.key,
            factory = ::AwayComponent,
            spec = RouteSpecs.specFor(route),
            actions = AwayActions,
        )
    }

    /** Registers with a caller-supplied overlay factory. */
    fun register(registry: FeatureRegistry, overlay: () -> AwayOverlay) {
        val route = Route.Overlay("away")
        // The supplied overlay factory is called each time the registry's factory builds a
        // component.
        registry.register(
            routeKey = route.key,
            factory = { r -> AwayComponent(r, overlay()) },
            spec = RouteSpecs.specFor(route),
            actions = AwayActions,
        )
    }
}
