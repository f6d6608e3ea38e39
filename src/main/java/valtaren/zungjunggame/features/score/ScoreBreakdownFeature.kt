/*
 * Registers the score breakdown overlay with the feature registry under its overlay route key,
 * with the spec from RouteSpecs and ScoreBreakdownActions. The two overloads use the same route
 * and differ only in how the factory builds each ScoreBreakdownComponent.
 */
package valtaren.zungjunggame.features.score

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.persist.UiPreferences
import valtaren.zungjunggame.persist.uiPreferencesKey
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.state.DefaultStateStore
import valtaren.zungjunggame.state.InMemoryStateBackend
import valtaren.zungjunggame.state.StateSlot
import valtaren.zungjunggame.ui.stack.Route

object ScoreBreakdownFeature {
    /**
     * Each built component gets a new in-memory store, so its preferences are not shared with
     * other components.
     */
    fun register(registry: FeatureRegistry) {
        val route = Route.Overlay("score_breakdown")
        registry.register(
            route.key,
            { registered ->
                ScoreBreakdownComponent(
                    registered,
                    StateSlot(DefaultStateStore(InMemoryStateBackend()), uiPreferencesKey),
                )
            },
            RouteSpecs.specFor(route),
            ScoreBreakdownActions
        )
    }

    /**
     * Every component built here shares the given preferences slot, and overlay() runs once each
     * time a component is built.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> ScoreBreakdownOverlay,
        preferences: StateSlot<UiPreferences>,
        camera: () -> Camera = { OrthographicCamera() }
    ) {
        val route = Route.Overlay("score_breakdown")
        registry.register(
            route.key,
            { registered -> ScoreBreakdownComponent(registered, preferences, overlay(), camera) },
            RouteSpecs.specFor(route),
            ScoreBreakdownActions
        )
    }
}
