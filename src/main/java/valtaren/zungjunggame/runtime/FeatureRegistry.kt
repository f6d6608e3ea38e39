package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.RouteUiActions
import valtaren.zungjunggame.ui.stack.LayerSpec
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.RouteKey

/**
 * A [ComponentRegistry] built declaratively: one [register] call per feature route,
 * supplied with its component factory, its authored [LayerSpec], and its
 * [RouteActions]. The direct-action→router mapping comes from the route's [RouteActions].
 */
class FeatureRegistry : ComponentRegistry {
    /**
     * Keeps the three registered parts together, so a route's factory, spec and actions always
     * come from the same register call.
     */
    private class Entry(
        val factory: (Route) -> Component,
        val spec: LayerSpec,
        val actions: RouteActions,
    )

    private val entries = mutableMapOf<RouteKey, Entry>()

    /**
     * Registers [routeKey]'s [factory], authored [spec], and [actions]. Registering
     * the same key twice fails.
     */
    fun register(
        routeKey: RouteKey,
        factory: (Route) -> Component,
        spec: LayerSpec,
        actions: RouteActions,
    ) {
        /**
         * A second registration would silently replace the first route's factory and spec, so a
         * duplicate fails here instead.
         */
        require(routeKey !in entries) { "Route already registered: $routeKey" }
        entries[routeKey] = Entry(factory, spec, actions)
    }

    /** Builds the component for a declared [route] with its registered factory. */
    override fun create(route: Route): Component = entryFor(route).factory(route)

    /** The declared [route]'s authored [LayerSpec]. */
    override fun specFor(route: Route): LayerSpec = entryFor(route).spec

    /**
     * Maps a [ComponentAction] from the declared [route] to its router [Intent], or
     * `null` for none. Dispatches on [ComponentAction.id]; anything other than a
     * route-UI write goes to the route's [RouteActions].
     */
    override fun actionToIntent(
        route: Route,
        action: ComponentAction,
    ): Intent? {
        // A route-UI write becomes a WriteRouteUi intent, remembered when the
        // route's spec remembers state.
        if (action.id == "routeUi.write") {
            // A write whose value cannot be read falls through to the route's own actions rather
            // than being dropped.
            val spec = RouteUiActions.valueOf(action)
            if (spec != null) {
                // This reads entries directly instead of through entryFor, so an unregistered
                // route gives remembers = false here. It still fails at the call below if the
                // write does not parse.
                val rememberedRoute = entries[route.key]?.spec?.remembersState == true
                return Intent.WriteRouteUi(route.key.value, spec, remember = rememberedRoute)
            }
        }
        // Every other action goes to the route's own mapping, and an unregistered route fails
        // here.
        return entryFor(route).actions.toIntent(route, action)
    }

    /** The outside-press [Intent] for [route]. */
    override fun outsideIntent(route: Route): Intent? = entryFor(route).actions.outside()

    /** The back-action [Intent] for [route]. */
    override fun back(route: Route): Intent? = entryFor(route).actions.back(route)

    /**
     * A route that was never registered is a wiring fault, so it fails loudly instead of yielding
     * a default.
     */
    private fun entryFor(route: Route): Entry =
        requireNotNull(entries[route.key]) { "No registered feature for route: ${route.key}" }
}
