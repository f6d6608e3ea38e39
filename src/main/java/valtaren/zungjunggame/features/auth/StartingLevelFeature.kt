package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.stack.Route

/**
 * Wires the [StartingLevelComponent] + [StartingLevelActions] for the
 * starting-level modal route into the shared [FeatureRegistry].
 *
 * The two-arg form hands the component a per-mount overlay provider.
 */
object StartingLevelFeature {
    /** Registers [StartingLevelComponent] for the starting-level modal route. */
    fun register(registry: FeatureRegistry) {
        // The route key doubles as the registry id and the spec lookup, so both stay in step.
        val route = Route.Modal("starting_level")
        registry.register(
            routeKey = route.key,
            factory = { StartingLevelComponent(it) },
            spec = RouteSpecs.specFor(route),
            actions = StartingLevelActions,
        )
    }

    /**
     * Variant where the component is built per mount with the overlay
     * returned by [overlay].
     */
    fun register(registry: FeatureRegistry, overlay: () -> StartingLevelOverlay) {
        // The same route id is registered in both forms; registering both targets one id.
        val route = Route.Modal("starting_level")
        registry.register(
            routeKey = route.key,
            factory = { StartingLevelComponent(route = it, overlay = overlay()) },
            spec = RouteSpecs.specFor(route),
            actions = StartingLevelActions,
        )
    }
}
