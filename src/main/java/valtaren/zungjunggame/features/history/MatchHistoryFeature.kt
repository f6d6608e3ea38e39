package valtaren.zungjunggame.features.history

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import valtaren.zungjunggame.runtime.FeatureRegistry
import valtaren.zungjunggame.runtime.RouteSpecs
import valtaren.zungjunggame.ui.RouteScrollCodec
import valtaren.zungjunggame.ui.RouteUiState
import valtaren.zungjunggame.ui.stack.Route

/**
 * 매치 히스토리 피처 = 컴포넌트 + [MatchHistoryActions] 의 결합 → 레지스트리 한 줄.
 */
object MatchHistoryFeature {

    /**
     * 기본값만으로 등록한다. 오버레이·렌더 입력·카메라·라우트 UI 상태를 넘기려면 다른 [register] 오버로드를
     * 쓴다.
     */
    fun register(registry: FeatureRegistry) {
        // This overload leaves the state port at its default, which always reads null. Stored
        // scroll is never available to the component.
        val route = Route.Modal("match_history")
        registry.register(
            route.key,
            factory = { MatchHistoryComponent(it) },
            spec = RouteSpecs.specFor(route),
            actions = MatchHistoryActions,
        )
    }

    /**
     * 세션의 오버레이·렌더 입력·카메라·라우트 UI 상태를 받아 등록한다.
     */
    fun register(
        registry: FeatureRegistry,
        overlay: () -> MatchHistoryOverlay,
        renderInput: () -> MatchHistoryRenderInput = { MatchHistoryRenderInput() },
        /** 그릴 때 쓸 카메라. */
        camera: () -> Camera = { OrthographicCamera() },
        /**
         * 컴포넌트의 스크롤을 저장하는 라우트 UI 상태. 라우트 키와 [RouteScrollCodec] 으로 포트를 만든다.
         */
        routeUi: RouteUiState = RouteUiState(),
    ) {
        // The route must match the one in the other overload so both register under the same key
        // and spec.
        val route = Route.Modal("match_history")
        registry.register(
            route.key,
            factory = { registered ->
                MatchHistoryComponent(
                    route = registered,
                    overlay = overlay(),
                    renderInput = renderInput,
                    camera = camera,
                    state = routeUi.port(registered.key, RouteScrollCodec),
                )
            },
            spec = RouteSpecs.specFor(route),
            actions = MatchHistoryActions,
        )
    }
}
