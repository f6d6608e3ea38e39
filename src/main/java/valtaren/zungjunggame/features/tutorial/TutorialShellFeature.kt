/*
 * Registers the tutorial shell as the "tutorial_shell" route layer. The factory builds a
 * TutorialShellComponent and gives it a state port bound to the route key and TutorialShellCodec.
 * The short overload supplies a new OrthographicCamera. When routeUi is omitted, each call creates
 * its own RouteUiState, so the stored state is not shared.
 */
package valtaren.zungjunggame.features.tutorial

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

object TutorialShellFeature {
    /**
     * Named arguments route this call to the full overload despite the different parameter order.
     */
    fun register(registry: FeatureRegistry, routeUi: RouteUiState = RouteUiState(), shell: () -> TutorialShell) =
        register(registry, shell, camera = { OrthographicCamera() }, routeUi = routeUi)

    fun register(
        registry: FeatureRegistry,
        shell: () -> TutorialShell,
        camera: () -> Camera,
        routeUi: RouteUiState = RouteUiState()
    ) {
        val route = Route.Layer("tutorial_shell")
        registry.register(
            routeKey = route.key,
            factory = { r ->
                TutorialShellComponent(
                    route = r,
                    shell = shell,
                    camera = camera,
                    state = routeUi.port(r.key, TutorialShellCodec)
                )
            },
            spec = RouteSpecs.specFor(route),
            actions = TutorialShellActions
        )
    }
}
