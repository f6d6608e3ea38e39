package valtaren.zungjunggame.app

import valtaren.zungjunggame.session.online.OnlinePlayHost
import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.SessionKind

internal fun shouldRequestOnResume(contextsAreDurable: Boolean): Boolean =
    !contextsAreDurable

/**
 * Only a reason of exactly "new runtime" skips recovery; every other reason recovers.
 */
internal fun shouldRecoverManagedGpuResources(reason: String): Boolean =
    reason != "new runtime"

internal fun shouldSkipPaint(worldWidth: Float, worldHeight: Float): Boolean =
    worldWidth <= 0f || worldHeight <= 0f

internal fun syncOnlineConnect(
    router: Router,
    kind: SessionKind,
    onlineHost: OnlinePlayHost?,
) {
    // Online is still awaiting a connection unless a table view exists and no reconnect is
    // required; a missing host also counts as awaiting.
    val awaitingOnline = kind == SessionKind.Online &&
        !(onlineHost?.tableView != null && !onlineHost.reconnectRequired)
    val key = Route.Modal("online_connect").key
    // The connect card is suppressed while any stacked entry asks for that, not only the top one.
    if (awaitingOnline &&
        router.stack.entries.none { it.spec.suppressesConnectCard }
    ) {
        if (!router.isOpen(key)) {
            router.push(Route.Modal("online_connect"))
        }
    } else if (!awaitingOnline && router.stack.top.route.key == key) {
        router.pop()
    }
}
