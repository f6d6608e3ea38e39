/*
 * Registers the reference browser route with the FeatureRegistry, using the key and spec of a
 * Route.Reference built from empty stack state. Both overloads register the same key, spec and
 * actions. The first passes only the overlay supplier to each component. The second also passes a
 * camera supplier, a canGoBack supplier and a navigation port from routeUi that persists state
 * through ReferenceNavCodec.
 */
package valtaren.zungjunggame.features.reference

import com.badlogic.gdx.graphics.Camera

import valtaren.zungjunggame.persist.ReferenceNavCodec
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.StackState

/**
 * 도면 브라우저 라우트를 등록한다.
 */
object ReferenceFeature {

    fun register(
        registry: FeatureRegistry,
        overlay: () -> ReferenceBrowserOverlay,
    ) {
        // The prototype exists only to supply the route key and spec; each created component
        // receives the actual route.
        val prototype = Route.Reference(StackState.EMPTY)
        registry.register(
            routeKey = prototype.key,
            factory = { route -> ReferenceBrowserComponent(route, overlay) as Component },
            spec = RouteSpecs.specFor(prototype),
            actions = ReferenceActions,
        )
    }

    fun register(
        registry: FeatureRegistry,
        overlay: () -> ReferenceBrowserOverlay,
        camera: () -> Camera,
        routeUi: RouteUiState = RouteUiState(),
        canGoBack: () -> Boolean = { false },
    ) {
        val prototype = Route.Reference(StackState.EMPTY)
        // The port is requested inside the factory, so each component gets one keyed by its own
        // route's key.
        registry.register(
            routeKey = prototype.key,
            factory = { route ->
                val navPort = routeUi.port(route.key, ReferenceNavCodec)
                ReferenceBrowserComponent(route, overlay, camera, navPort, canGoBack) as Component
            },
            spec = RouteSpecs.specFor(prototype),
            actions = ReferenceActions,
        )
    }
}
