package valtaren.zungjunggame.ui.stack

/**
 * route 상태를 담는 DTO입니다.
 *
 * Route에서 변환되며, 다시 Route로 되돌릴 수 있습니다.
 */
data class RouteEntryState(
    val routeKey: String,
    val kind: RouteKind,
    val id: String?,
    val args: Map<String, String> = emptyMap(),
    val componentState: String? = null,
    val policy: LayerPolicy,
)
