/*
 * Converts a Route to a RouteEntryState and back. toEntryState flattens the route into its key
 * string, kind, id and args, and takes the policy and componentState from the caller. toRoute
 * rebuilds the Route from those fields, but it drops componentState and gives Reference an empty
 * StackState.
 */
package valtaren.zungjunggame.ui.stack

fun Route.toEntryState(
    policy: LayerPolicy,
    componentState: String? = null,
): RouteEntryState {
    return RouteEntryState(
        routeKey = key.value,
        kind = when (this) {
            is Route.Screen -> RouteKind.Screen
            is Route.Layer -> RouteKind.Layer
            is Route.Modal -> RouteKind.Modal
            is Route.Overlay -> RouteKind.Overlay
            is Route.Reference -> RouteKind.Reference
            is Route.Tooltip -> RouteKind.Tooltip
        },
        id = idOrNull,
        args = args,
        componentState = componentState,
        policy = policy,
    )
}

fun RouteEntryState.toRoute(): Route? {
    return when (kind) {
        // Yields null when the entry has no id, for every kind except Reference.
        RouteKind.Screen -> id?.let { Route.Screen(it, args) }
        RouteKind.Layer -> id?.let { Route.Layer(it, args, policy) }
        RouteKind.Modal -> id?.let { Route.Modal(it, args) }
        RouteKind.Overlay -> id?.let { Route.Overlay(it, args) }
        RouteKind.Reference -> Route.Reference(StackState.EMPTY)
        RouteKind.Tooltip -> id?.let { Route.Tooltip(it) }
    }
}
