package valtaren.zungjunggame.features.auth

import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.stack.Route

/**
 * Alias 모달 wiring.
 *
 * **두 route id 등록**: `first_login_alias` 와 `change_display_name` 가 같은
 * [AliasCardComponent] 를 쓰고, action 매핑만 각각 [FirstLoginAliasActions] /
 * [ChangeDisplayNameActions] 로 다르다. spec 은 [RouteSpecs.specFor] 가 route 별로 정한다.
 */
object AliasCardFeature {

    /**
     * The overlay factory is called once per component creation, so each route gets its own
     * overlay instance when the factory returns fresh ones.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> AliasCardOverlay,
    ) {
        // These ids must match the routeId values in AliasPrompt.Kind, or show and hide target a
        // route with no registered component.
        val firstLoginRoute = Route.Modal("first_login_alias")
        registry.register(
            firstLoginRoute.key,
            { registered -> AliasCardComponent(registered, overlay()) },
            RouteSpecs.specFor(firstLoginRoute),
            FirstLoginAliasActions,
        )

        val changeNameRoute = Route.Modal("change_display_name")
        registry.register(
            changeNameRoute.key,
            { registered -> AliasCardComponent(registered, overlay()) },
            RouteSpecs.specFor(changeNameRoute),
            ChangeDisplayNameActions,
        )
    }
}
