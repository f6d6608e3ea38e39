package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.ui.stack.Route
import valtaren.zungjunggame.ui.stack.RouteKey
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.Stack

/**
 * A thin wrapper over [Router] that opens and closes [Route]s: push on open,
 * pop on close, plus key-based checks and removal.
 */
class RouteController(private val router: Router) {

    /**
     * Read through on every access; the stack is never cached here.
     */
    val stack: Stack get() = router.stack
    val current: Route get() = router.current

    /** Open a [route] as the new top layer. */
    fun push(route: Route) { router.push(route) }

    /** Open a [route] above the current floor. */
    fun pushAboveFloor(route: Route) { router.pushAboveFloor(route) }

    /** Close the top layer. True when it closed. */
    fun pop(): Boolean = router.pop()

    /**
     * Returns the router's result unchanged; what happens when no route with key is open is up to
     * the router.
     */
    fun popTo(key: RouteKey): Boolean = router.popTo(key)

    /** Whether a route with [key] is open. */
    fun isOpen(key: RouteKey): Boolean = router.isOpen(key)

    /** Open [route] only if a route with its key is not already open. */
    fun pushIfAbsent(route: Route) {
        // Only the key is compared, so a route with the same key but different contents is not
        // pushed.
        if (!router.isOpen(route.key)) router.push(route)
    }

    /** Pop the top ONLY if it is the [key] route. True when it closed. */
    fun popIfPresent(key: RouteKey): Boolean =
        // Read the top key in place rather than through `current`.
        router.stack.top.route.key == key && router.pop()

    /** Remove the [key] route. */
    fun remove(key: RouteKey): Boolean = router.remove(key)
}
