package valtaren.zungjunggame.features.confirm

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.RouteKey

/**
 * The confirm sheet slice: registers the `Route.Modal("confirm")` component, spec and
 * action mapping with the [FeatureRegistry].
 */
internal object ConfirmFeature {
    /**
     * The default builds a fresh overlay for each sheet.
     */
    fun register(registry: FeatureRegistry) = register(registry) { ConfirmOverlay() }

    /** Registers with an [overlay] provider that creates each sheet's overlay. */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> ConfirmOverlay,
    ) {
        // The factory calls overlay() per route, so sheets never share an overlay instance.
        registry.register(
            routeKey = RouteKey("modal:confirm"),
            factory = { route -> ConfirmComponent(route, overlay()) },
            spec = RouteSpecs.specFor(Route.Modal("confirm")),
            actions = ConfirmActions,
        )
    }
}
