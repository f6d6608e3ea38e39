/*
 * Registers the modal "score_table" route with a feature registry, wiring ScoreTableActions and a
 * factory that builds a ScoreTableComponent for each built route. The first overload relies on the
 * component's defaults, so the scroll offset has no backing store. The second takes an overlay
 * factory, a camera and a RouteUiState, and keeps the scroll offset there under the route key.
 */
package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.engine.SessionScoreTable
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/** Composition root for the `score_table` branch. */
object ScoreTableFeature {
    /**
     * Registers the score table without scroll memory.
     */
    fun register(
        registry: FeatureRegistry,
        table: () -> SessionScoreTable,
        humanSeat: () -> Int,
    ) {
        val route = Route.Modal("score_table")
        registry.register(
            routeKey = route.key,
            spec = RouteSpecs.specFor(route),
            actions = ScoreTableActions,
            factory = { builtRoute -> ScoreTableComponent(builtRoute, table, humanSeat) },
        )
    }

    /**
     * Same route key as the overload above; the scroll port is keyed by builtRoute.key, so the
     * offset lives in routeUi.
     */
    fun register(
        registry: FeatureRegistry,
        table: () -> SessionScoreTable,
        humanSeat: () -> Int,
        overlay: () -> ScoreTableOverlay,
        camera: () -> Camera = { OrthographicCamera() },
        routeUi: RouteUiState = RouteUiState(),
    ) {
        val route = Route.Modal("score_table")
        // overlay() runs inside the factory, so each built component gets its own overlay
        // instance.
        registry.register(
            routeKey = route.key,
            spec = RouteSpecs.specFor(route),
            actions = ScoreTableActions,
            factory = { builtRoute ->
                ScoreTableComponent(
                    route = builtRoute,
                    table = table,
                    humanSeat = humanSeat,
                    overlay = overlay(),
                    camera = camera,
                    // Keep the row-selector scroll in the route UI state.
                    state = routeUi.port(builtRoute.key, RouteScrollCodec),
                )
            },
        )
    }
}
