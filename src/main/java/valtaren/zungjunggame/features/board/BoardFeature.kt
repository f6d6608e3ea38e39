package valtaren.zungjunggame.features.board

import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.render.table.PlayTableView
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.stack.Route

/**
 * The board feature's routes and assembly. The SAME [BoardComponent] renders every layer route and overlay
 * route; each route's behavior comes from its declared spec ([RouteSpecs.specFor]).
 */
object BoardFeature {
    /**
     * Context ids become layer routes and overlay ids become overlay routes; every one gets a
     * BoardComponent.
     */
    private val CONTEXT_IDS = listOf("local_board", "online_table")
    private val OVERLAY_IDS = listOf("tutorial_lesson")

    /**
     * Register every board component route. [table] resolves the live play table; [chrome] is the
     * consumer-supplied draw composition ([BoardChrome]), built fresh per instance. Default: no chrome at all.
     */
    fun register(
        registry: FeatureRegistry,
        table: () -> PlayTableView,
        preferences: StateSlot<UiPreferences>,
        chrome: () -> BoardChrome = { BoardChrome { _, _, _, _ -> } },
    ) {
        // Layers are registered before overlays, in list order.
        for (route in CONTEXT_IDS.map { Route.Layer(it) } + OVERLAY_IDS.map { Route.Overlay(it) }) {
            registry.register(
                routeKey = route.key,
                factory = { BoardComponent(it, table, preferences, chrome = chrome()) },
                spec = RouteSpecs.specFor(route),
                actions = BoardActions,
            )
        }
    }
}
