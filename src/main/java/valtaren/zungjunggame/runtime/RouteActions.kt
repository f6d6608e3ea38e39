package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.Route

/**
 * The generic route<->intent bridge: maps an action on a route to the
 * controller's [Intent].
 *
 * Outside-dismiss and back gestures have their own hooks; they default to
 * null ("not handled").
 */
fun interface RouteActions {
    /** The [Intent] an [action] on [route] means, or null if it has none. */
    fun toIntent(route: Route, action: ComponentAction): Intent?

    /** The dismiss Intent for a press outside; null = none. */
    fun outside(): Intent? = null

    /**
     * The back dismissal Intent for [route]. null = not handled.
     */
    fun back(route: Route): Intent? = null
}
