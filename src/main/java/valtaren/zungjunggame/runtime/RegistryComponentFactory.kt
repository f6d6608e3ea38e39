/*
 * Adapts the component registry to the stack's ComponentFactory interface.
 */
package valtaren.zungjunggame.runtime

import valtaren.zungjunggame.ui.Component
import valtaren.zungjunggame.ui.stack.ComponentFactory
import valtaren.zungjunggame.ui.stack.Route

/**
 * [ComponentFactory] that creates components via the [ComponentRegistry].
 */
class RegistryComponentFactory(private val registry: ComponentRegistry) : ComponentFactory {
    /**
     * Adds no caching or fallback; each route is passed straight to the registry.
     */
    override fun create(route: Route): Component = registry.create(route)
}
