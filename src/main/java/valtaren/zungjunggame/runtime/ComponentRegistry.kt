package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.input.Intent
import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.ComponentAction
import valtaren.zungjunggame.ui.stack.LayerSpec
import valtaren.zungjunggame.ui.stack.Route

/**
 * Resolves a declared [Route] to its live [Component] and to its authored [LayerSpec],
 * and maps actions, outside presses and back presses on a route to router [Intent]s.
 */
interface ComponentRegistry {
    /** A fresh component instance for [route]. */
    fun create(route: Route): Component

    /** The authored [LayerSpec] declaration for [route]. */
    fun specFor(route: Route): LayerSpec

    /**
     * Maps a [ComponentAction] for [route] to the router-facing [Intent] it produces,
     * or `null` when it maps to none.
     */
    fun actionToIntent(
        route: Route,
        action: ComponentAction,
    ): Intent?

    /**
     * The intent for a press **outside** [route]'s own surface. Defaults to `null`
     * (no outside-press mapping).
     */
    fun outsideIntent(route: Route): Intent? = null

    /**
     * The intent for the back action on [route]. Defaults to `null`.
     */
    fun back(route: Route): Intent? = null
}
