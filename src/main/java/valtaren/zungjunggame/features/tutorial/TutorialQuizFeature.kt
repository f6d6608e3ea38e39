/*
 * Registers the quiz overlay route under the key of Route.Overlay("tutorial_quiz"). It supplies a
 * factory that builds a TutorialQuizComponent for the registered route, takes the route's spec
 * from RouteSpecs, and uses TutorialQuizActions to turn actions into intents.
 */
package valtaren.zungjunggame.features.tutorial

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.stack.Route

/** Registers the tutorial quiz overlay route. */
internal object TutorialQuizFeature {
    fun register(
        registry: FeatureRegistry,
        overlay: () -> TutorialQuizOverlay,
    ) {
        val route = Route.Overlay("tutorial_quiz")
        registry.register(
            route.key,
            { registered -> TutorialQuizComponent(registered, overlay) },
            spec = RouteSpecs.specFor(route),
            actions = TutorialQuizActions,
        )
    }
}
