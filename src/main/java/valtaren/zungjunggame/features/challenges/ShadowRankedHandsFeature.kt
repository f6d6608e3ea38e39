/*
 * Registers the shadow_ranked_hands modal route with the feature registry, pairing its key with a
 * component factory, its route spec and ShadowRankedHandsActions. The two overloads differ only in
 * the factory they pass.
 */
package valtaren.zungjunggame.features.challenges

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/**
 * Registers the ranked-hands shadow modal route with its component factory and actions.
 */
object ShadowRankedHandsFeature {
    /**
     * Components built here use every default, including a state port that reads null.
     */
    fun register(registry: FeatureRegistry) {
        val route = Route.Modal("shadow_ranked_hands")
        registry.register(
            route.key,
            { registered -> ShadowRankedHandsComponent(registered) },
            RouteSpecs.specFor(route),
            ShadowRankedHandsActions,
        )
    }

    /**
     * overlay() runs inside the factory, so each component built gets its own overlay from the
     * supplier. Its scroll port comes from routeUi, keyed by the registered route's key and using
     * RouteScrollCodec.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> ShadowRankedHandsOverlay,
        renderInput: () -> ShadowRankedHandsRenderInput = { ShadowRankedHandsRenderInput() },
        camera: () -> Camera = { OrthographicCamera() },
        routeUi: RouteUiState = RouteUiState(),
    ) {
        val route = Route.Modal("shadow_ranked_hands")
        registry.register(
            route.key,
            { registered -> ShadowRankedHandsComponent(registered, overlay(), renderInput, camera, state = routeUi.port(registered.key, RouteScrollCodec)) },
            RouteSpecs.specFor(route),
            ShadowRankedHandsActions,
        )
    }
}
