/*
 * Registers the modal leaderboard route with the feature registry, pairing a component factory
 * with the route's spec and LeaderboardActions as its action codec.
 */
package valtaren.zungjunggame.features.leaderboard

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/**
 * Registers the leaderboard route.
 *
 * [register] with [overlay] builds the component from the
 * given overlay, render input and camera, with its scroll
 * state kept in [RouteUiState]; the registry-only form uses
 * the component's defaults.
 */
object LeaderboardFeature {
    fun register(registry: FeatureRegistry) {
        val route = Route.Modal("leaderboard")
        registry.register(
            routeKey = route.key,
            factory = {
                LeaderboardComponent(it)
            },
            spec = RouteSpecs.specFor(route),
            actions = LeaderboardActions,
        )
    }

    /**
     * overlay is a factory called each time the registry builds the component, so each component
     * gets the overlay it returns; the scroll port is bound to the route key on every build, so a
     * rebuilt component reads the offset still kept in routeUi.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> LeaderboardOverlay,
        renderInput: () -> LeaderboardRenderInput =
            { LeaderboardRenderInput() },
        camera: () -> Camera = {
            OrthographicCamera()
        },
        routeUi: RouteUiState = RouteUiState(),
    ) {
        val route = Route.Modal("leaderboard")
        registry.register(
            routeKey = route.key,
            factory = {
                LeaderboardComponent(
                    route = it,
                    overlay = overlay(),
                    renderInput = renderInput,
                    camera = camera,
                    state = routeUi.port(
                        it.key,
                        RouteScrollCodec,
                    ),
                )
            },
            spec = RouteSpecs.specFor(route),
            actions = LeaderboardActions,
        )
    }
}
