package valtaren.zungjunggame.ui.stack

import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.Scope

/**
 * 활성 route의 Component, LayerSpec, UI Scope를 보관합니다.
 */
class RouteInstance internal constructor(
    val route: Route,
    val component: Component,
    val spec: LayerSpec,
    val scope: Scope = Scope.root("entry:${route.key.value}"),
)
