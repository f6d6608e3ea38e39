/*
 * Registers a rating_history modal whose factory builds one component per built route, binding its
 * state port to the route key and the codec. The overlay factory is called per build. The history
 * factory is passed on uncalled, and its default is evaluated once per register call.
 */
package valtaren.zungjunggame.features.ratinghistory

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.net.RatingHistoryClient
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/**
 * Registers the `rating_history` route under the [FeatureRegistry] contract;
 * every dependency is a param with a default. The route is a [Route.Modal].
 */
object RatingHistoryFeature {

    fun register(
        registry: FeatureRegistry,
        overlay: () -> RatingHistoryOverlay = { RatingHistoryOverlay() },
        history: () -> RatingHistoryClient = defaultRatingHistory(),
        camera: () -> Camera = { OrthographicCamera() },
        routeUi: RouteUiState = RouteUiState()
    ) {
        val route = Route.Modal("rating_history")
        registry.register(
            route.key,
            { built ->
                RatingHistoryComponent(
                    built, overlay(), history, camera, routeUi.port(built.key, RatingHistoryCodec)
                )
            },
            RouteSpecs.specFor(route),
            RatingHistoryActions
        )
    }
}
