package valtaren.zungjunggame.features.menu

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/** Registers the in-game menu under its three routes (Modal / Screen / Layer), so one component
 *  drives all three presentations. */
object GameMenuFeature {

    /**
     * Uses a fresh overlay per component and default render inputs, camera and route UI state.
     */
    fun register(registry: FeatureRegistry) {
        register(registry, { GameMenuOverlay() })
    }

    /** Overload that takes the overlay factory and render inputs; each created component gets its
     *  own overlay instance. */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> GameMenuOverlay,
        renderInput: (Route) -> GameMenuRenderInput = { GameMenuRenderInput() },
        camera: () -> Camera = { OrthographicCamera() },
        routeUi: RouteUiState = RouteUiState(),
    ) {
        // Each route gets its own component, overlay and state port keyed by the route key, so the
        // three presentations never share scroll or drawer state while sharing one render-input
        // source, camera factory and route UI store.
        listOf(
            Route.Modal("game_menu"),
            Route.Screen("root_menu"),
            Route.Layer("local_menu"),
        ).forEach { route ->
            registry.register(route.key, factory = { registered ->
                    GameMenuComponent(
                        route = registered,
                        overlay = overlay(),
                        renderInput = renderInput,
                        camera = camera,
                        state = routeUi.port(
                            key = registered.key,
                            codec = GameMenuCardCodec,
                        ),
                    )
            }, spec = RouteSpecs.specFor(route), actions = GameMenuActions)
        }
    }
}
