package valtaren.zungjunggame.features.online.hub

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/**
 * Registers the Online Hub layer route: the [Route] key, its component and the shared
 * [OnlineHubActions] reducer.
 */
object OnlineHubFeature {
    /** Registers the route with a default component. */
    fun register(registry: FeatureRegistry) {
        // The same layer key string is used in both register overloads; changing one alone would
        // register two different routes.
        val key = Route.Layer("online_hub")
        registry.register(
            routeKey = key.key,
            factory = ::defaultComponent,
            spec = RouteSpecs.specFor(key),
            actions = OnlineHubActions,
        )
    }

    /**
     * This component keeps no persisted state: its StatePort always reads null, so every frame
     * uses the default hub state and writes never come back.
     */
    private fun defaultComponent(route: Route): Component = OnlineHubComponent(route = route)

    private fun defaultView() = OnlineHubView()

    private fun defaultShadowView() = ShadowRankedView()

    private fun defaultCamera(): Camera = OrthographicCamera()

    /**
     * Registers the route with a component built from the given providers, its state kept in
     * [routeUi] under the route's key.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> OnlineHubOverlay,
        view: () -> OnlineHubView = ::defaultView,
        shadowView: () -> ShadowRankedView = ::defaultShadowView,
        camera: () -> Camera = ::defaultCamera,
        routeUi: RouteUiState = RouteUiState(),
    ) {
        val key = Route.Layer("online_hub")
        registry.register(
            routeKey = key.key,
            factory = { route ->
                OnlineHubComponent(route, overlay(), view, shadowView, camera, routeUi.port(route.key, OnlineHubCodec))
            },
            spec = RouteSpecs.specFor(key),
            actions = OnlineHubActions,
        )
    }
}
