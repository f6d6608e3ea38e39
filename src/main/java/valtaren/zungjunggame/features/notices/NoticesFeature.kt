/*
 * Registers two modal routes served by the same component class: a notices list and a compact
 * notice popup. Both share the same actions and camera. Only the list route gets a scroll state
 * port from the shared route UI state, so the popup never reads a stored scroll position.
 */
package valtaren.zungjunggame.features.notices

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

object NoticesFeature {
    /**
     * Default wiring: a regular list overlay, a compact popup overlay and default render inputs.
     */
    fun register(registry: FeatureRegistry) {
        register(
            registry,
            listOverlay = { NoticesOverlay() },
            listInput = { NoticesRenderInput() },
            popupOverlay = { NoticesOverlay(compact = true) },
            popupInput = { NoticesRenderInput() },
        )
    }

    /**
     * Each overlay factory runs once per created component, so every component gets its own
     * overlay. The input suppliers and the camera are passed through unchanged and called on each
     * draw.
     */
    fun register(
        registry: FeatureRegistry,
        listOverlay: () -> NoticesOverlay,
        listInput: () -> NoticesRenderInput = { NoticesRenderInput() },
        popupOverlay: () -> NoticesOverlay,
        popupInput: () -> NoticesRenderInput = { NoticesRenderInput() },
        camera: () -> Camera = { OrthographicCamera() },
        routeUi: RouteUiState = RouteUiState(),
    ) {
        val route = Route.Modal("notices")
        // The port is keyed by the created route's key, so each list route instance keeps its own
        // scroll position.
        registry.register(
            routeKey = route.key,
            factory = { r ->
                NoticesComponent(
                    route = r,
                    overlay = listOverlay(),
                    renderInput = listInput,
                    camera = camera,
                    state = routeUi.port(r.key, RouteScrollCodec),
                )
            },
            spec = RouteSpecs.specFor(route),
            actions = NoticesActions,
        )
        val popupRoute = Route.Modal("notice_popup")
        registry.register(
            routeKey = popupRoute.key,
            factory = { r ->
                NoticesComponent(
                    route = r,
                    overlay = popupOverlay(),
                    renderInput = popupInput,
                    camera = camera,
                )
            },
            spec = RouteSpecs.specFor(popupRoute),
            actions = NoticesActions,
        )
    }
}
