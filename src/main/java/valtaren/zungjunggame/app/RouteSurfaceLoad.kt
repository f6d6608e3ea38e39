/*
 * Runs enter on each absent-to-present change of key in the router's stack, and also checks once
 * at construction.
 */
package valtaren.zungjunggame.app

import valtaren.zungjunggame.ui.stack.RouteKey
import valtaren.zungjunggame.ui.stack.Router
import valtaren.zungjunggame.ui.stack.Stack

/** Calls [enter] when [key] appears in the stack. */
class RouteSurfaceLoad(
    router: Router,
    private val key: RouteKey,
    private val enter: () -> Unit
) {
    private var up = false

    init {
        router.addObserver { sync(it) }
        sync(router.stack)
    }

    private fun sync(stack: Stack) {
        val present = stack.contains(key)
        if (present && !up) enter()
        // Recording absence re-arms the trigger for the next appearance.
        up = present
    }
}
