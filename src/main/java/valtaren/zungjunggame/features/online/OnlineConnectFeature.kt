/*
 * Registers the online connect modal route in the feature registry under its route key, together
 * with a component factory, the route's spec and the connect action mapper. One overload uses the
 * component defaults: a fresh overlay for each component, Connecting status, and no latency or
 * presence data. The other takes a supplier or lambda for each of these.
 */
package valtaren.zungjunggame.features.online

import valtaren.zungjunggame.net.PresenceSnapshot
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.stack.Route

/**
 * [OnlineConnectComponent]를 특징 레지스트리에 `online_connect` 모달 경로로 등록한다.
 */
object OnlineConnectFeature {

    fun register(registry: FeatureRegistry) {
        val route = Route.Modal(id = "online_connect")
        registry.register(
            routeKey = route.key,
            factory = { OnlineConnectComponent(it) },
            spec = RouteSpecs.specFor(route),
            actions = OnlineConnectActions,
        )
    }

    /**
     * 오버레이 공급자와 상태·지연·현황 람다를 주입받아 온라인 접속 컴포넌트를 등록한다.
     *
     * [overlay] 는 팩토리가 컴포넌트를 만들 때마다 호출된다.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> OnlineConnectOverlay,
        status: () -> OnlineConnectOverlay.Status = { OnlineConnectOverlay.Status.Connecting },
        latencyMs: () -> Int? = { null },
        snapshot: () -> PresenceSnapshot? = { null },
    ) {
        // The overlay supplier runs once per factory call, but the status, latency and snapshot
        // lambdas are passed through unchanged and shared by every component built.
        val route = Route.Modal(id = "online_connect")
        registry.register(
            routeKey = route.key,
            factory = { OnlineConnectComponent(
                route = it,
                overlay = overlay(),
                status = status,
                latencyMs = latencyMs,
                snapshot = snapshot,
            ) },
            spec = RouteSpecs.specFor(route),
            actions = OnlineConnectActions,
        )
    }
}
