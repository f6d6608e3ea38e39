package valtaren.zungjunggame.features.settings

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/**
 * The language picker's registration - a Modal route on the {@link FeatureRegistry}, wired to
 * {@link LanguagePickerComponent} and dispatched through {@link LanguagePickerActions}.
 */
object LanguagePickerFeature {

    /** Registers the language picker with a default component (no stored scroll state). */
    fun register(registry: FeatureRegistry) {
        // Both overloads must use this same key so either registration resolves to the one route.
        val feature = Route.Modal("language_picker")
        registry.register(
            feature.key,
            { route -> LanguagePickerComponent(route) },
            RouteSpecs.specFor(feature),
            LanguagePickerActions,
        )
    }

    /** Registers the language picker building a fresh overlay from [overlay] for each component,
     *  rendering through [camera] and keeping its scroll offset in [routeUi]. */
    fun register(registry: FeatureRegistry, overlay: () -> LanguagePickerOverlay, camera: () -> Camera = { OrthographicCamera() }, routeUi: RouteUiState = RouteUiState()) {
        // Kept identical to the default overload's key; the two registrations replace each other.
        val feature = Route.Modal("language_picker")
        registry.register(
            feature.key,
            { route ->
                LanguagePickerComponent(route, overlay(), camera, state = routeUi.port(route.key, RouteScrollCodec))
            },
            RouteSpecs.specFor(feature),
            LanguagePickerActions,
        )
    }
}
