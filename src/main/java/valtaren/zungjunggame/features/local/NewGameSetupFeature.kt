/*
 * Registers the new-game setup modal under the key of Route.Modal("new_game_setup"). Each
 * registration pairs a component factory with that route's spec and NewGameSetupActions. The
 * one-argument overload relies on the component's own defaults. The other overload injects
 * overlay, config and camera suppliers and binds the card state to a per-route port from the given
 * RouteUiState.
 */
package valtaren.zungjunggame.features.local

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.engine.GameConfig
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/** Wires the new-game setup modal feature ([NewGameSetupComponent]). */
object NewGameSetupFeature {
    /** Registers the setup component with its default dependencies. */
    fun register(registry: FeatureRegistry) {
        val route = Route.Modal("new_game_setup")
        registry.register(
            routeKey = route.key,
            factory = { NewGameSetupComponent(it) },
            spec = RouteSpecs.specFor(route),
            actions = NewGameSetupActions,
        )
    }

    /**
     * Registers the setup component. The overlay is built each time the
     * route's component is created.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> NewGameSetupOverlay,
        config: () -> GameConfig = { GameConfig.DEFAULT },
        camera: () -> Camera = { OrthographicCamera() },
        routeUi: RouteUiState = RouteUiState(),
    ) {
        val route = Route.Modal("new_game_setup")
        // The state port uses the created route's key and SetupCardCodec, so the card's draft and
        // scroll are read and written through routeUi rather than kept in the component.
        registry.register(
            routeKey = route.key,
            factory = {
                NewGameSetupComponent(
                    route = it,
                    overlay = overlay(),
                    config = config,
                    camera = camera,
                    state = routeUi.port(it.key, SetupCardCodec),
                )
            },
            spec = RouteSpecs.specFor(route),
            actions = NewGameSetupActions,
        )
    }
}
