package valtaren.zungjunggame.features.challenges

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/** Registers the Shadow Ranked attempts modal. */
object ShadowRankedAttemptsFeature {
    /**
     * Registers the modal entry with a component built from its defaults.
     * The wider [register] supplies the overlay, render input, camera and
     * [RouteUiState].
     */
    fun register(registry: FeatureRegistry) {
        // This route must match the one in the wider register so both paths use the same key.
        val route = Route.Modal("shadow_ranked_attempts")
        registry.register(
            routeKey = route.key,
            factory = { ShadowRankedAttemptsComponent(it) },
            spec = RouteSpecs.specFor(route),
            actions = ShadowRankedAttemptsActions,
        )
    }

    fun register(
        registry: FeatureRegistry,
        overlay: () -> ShadowRankedAttemptsOverlay,
        renderInput: () -> ShadowRankedAttemptsRenderInput = { ShadowRankedAttemptsRenderInput() },
        camera: () -> Camera = { OrthographicCamera() },
        // Holds the modal's scroll offset, keyed by the route.
        routeUi: RouteUiState = RouteUiState(),
    ) {
        // overlay is a factory, so each built component gets its own overlay and scroll
        // deceleration.
        val route = Route.Modal("shadow_ranked_attempts")
        registry.register(
            routeKey = route.key,
            // The scroll state port is keyed by the registered route.
            factory = {
                ShadowRankedAttemptsComponent(
                    it,
                    overlay = overlay(),
                    renderInput = renderInput,
                    camera = camera,
                    state = routeUi.port(it.key, RouteScrollCodec),
                )
            },
            spec = RouteSpecs.specFor(route),
            actions = ShadowRankedAttemptsActions,
        )
    }
}
