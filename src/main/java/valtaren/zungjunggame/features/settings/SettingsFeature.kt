package valtaren.zungjunggame.features.settings

import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.stack.Route

/**
 * Registers the settings modal route with the registry: a factory building a
 * [SettingsComponent] for the route, the route's spec and [SettingsActions].
 */
object SettingsFeature {
    /**
     * The overlay provider is called once per built component, so each component gets whatever the
     * provider returns.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> SettingsOverlay,
        preferences: StateSlot<UiPreferences>,
        notifications: () -> SettingsNotifications = { SettingsNotifications() },
    ) {
        // The route key is the registry key and also the component's id, since the component takes
        // it from the same route.
        val route = Route.Modal("settings")
        registry.register(
            routeKey = route.key,
            factory = { SettingsComponent(it, preferences, overlay(), notifications = notifications) },
            spec = RouteSpecs.specFor(route),
            actions = SettingsActions,
        )
    }
}
